package info.selfcare.northpointpeds

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import info.selfcare.northpointpeds.ContentHost.back
import info.selfcare.northpointpeds.ContentHost.nextIntent
import info.selfcare.northpointpeds.ContentHost.page
import info.selfcare.northpointpeds.ContentHost.putFile
import info.selfcare.northpointpeds.ContentHost.assertShows
import info.selfcare.northpointpeds.ContentHost.shows
import info.selfcare.northpointpeds.ContentHost.startHome
import info.selfcare.northpointpeds.ContentHost.tap
import info.selfcare.northpointpeds.ContentHost.tapId
import info.selfcare.northpointpeds.ContentHost.title
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 4: the menus of menu/<id>.json and the symptom instructions list; a tap runs the element's action. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class MenusTest {

    @Test
    fun menusShowTheirSectionsAndRunTheTappedAction() {
        val host = startHome("ModSCDontShow" to false)

        // list menu: section headers, rows and a footer
        tap(host, "Contact Us")
        assertShows(host, "Call or write", "In an emergency, call 911.")
        var callRow: View = ContentHost.find(ContentHost.root(host), "Call the clinic").last()
        while (callRow.parent !is RecyclerView) callRow = callRow.parent as View
        // a tap while the list is being rebuilt does nothing
        (callRow.parent as RecyclerView).adapter!!.notifyDataSetChanged()
        callRow.performClick()
        assertNull(nextIntent(host))
        AppHost.idle()
        tap(host, "Call the clinic")
        assertEquals("tel:5550100", nextIntent(host)?.dataString)
        back(host)

        // button menu
        tap(host, "Find a Doctor")
        assertShows(host, "Providers", "Clinics and hospitals of the last search")
        tap(host, "How the finder works")
        assertTrue(page(host, R.id.webview).contains("Search for a provider by name"))
        back(host); back(host)

        // image-button menu: a row is the clinic's picture
        tap(host, "Our Locations")
        val list = host.findViewById<RecyclerView>(R.id.list)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertNotNull(row.findViewById<ImageView>(R.id.row_img_btn_img).drawable)
        row.performClick(); AppHost.idle()
        assertShows(host, "Main Street Clinic", "Mon-Fri 8am-6pm, Sat 9am-1pm")
        back(host); back(host)

        // selectable-contact menu: the clinics with a star, a tap opens the clinic as "my" clinic
        tap(host, "Select as my Clinic")
        assertEquals("Choose Your Clinic", title(host))
        assertShows(host, host.getIcon(2001, "ion-md-star-outline"))
        tap(host, "Riverside Clinic")
        assertShows(host, "20 River Road", "Select as my Clinic")
        back(host); back(host)

        // a hero list screen from config/fragment/, whose cells act
        tap(host, "Contact Us")
        tap(host, "Our services")
        assertShows(host, "Our services", "Newborn care")
        tap(host, "Book a visit")
        assertEquals("tel:5550100", nextIntent(host)?.dataString)
        back(host); back(host)

        // the symptom instructions list of the symptom checker
        putFile("sc/en-US/supplementaltablepeds.json", """{"titles": [{"id": "317", "title": "About this advice"}]}""")
        tap(host, "Symptom Checker")
        tapId(host, R.id.btn_symptoms_instructions)
        tap(host, "About this advice")
        assertTrue(page(host, R.id.webview).contains("It is not medical advice"))
    }
}
