/*
 * Checks menu screens built from JSON menus: list, button, image-button and selectable-contact
 * menus, plus a hero list. Each screen is opened from home by tapping its title text and left with
 * back. ContentHost helpers find views by text, tap them and return the next started intent, so
 * every check looks either at shown text or at the intent a row fires. The last two tests rewrite
 * menu JSON through putFile before startHome, then bind a row's holder with the next element's
 * data to show that recycled views drop an icon or picture from their earlier binding.
 */
package info.selfcare.northpointpeds

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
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
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.json.JSONArray
import org.json.JSONObject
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
        // The row is climbed to the direct child of the RecyclerView, so the click lands on the
        // item view itself rather than on text inside it.
        while (callRow.parent !is RecyclerView) callRow = callRow.parent as View
        // a tap while the list is being rebuilt does nothing
        (callRow.parent as RecyclerView).adapter!!.notifyDataSetChanged()
        // The click comes right after notifyDataSetChanged, before any layout pass, so no intent
        // may follow.
        callRow.performClick()
        assertNull(nextIntent(host))
        // Idling lets the rebuild finish, after which the same row dials normally.
        AppHost.idle()
        tap(host, "Call the clinic")
        assertEquals("tel:5550100", nextIntent(host)?.dataString)
        back(host)

        // button menu
        tap(host, "Find a Doctor")
        assertShows(host, "Providers", "Clinics and hospitals of the last search")
        tap(host, "How the finder works")
        // The button opens a web page, and page() reads the webview's content.
        assertTrue(page(host, R.id.webview).contains("Search for a provider by name"))
        // One back leaves the web page and one leaves the menu.
        back(host); back(host)

        // image-button menu: a row is the clinic's picture
        tap(host, "Our Locations")
        val list = host.findViewById<RecyclerView>(R.id.list)
        // The row at adapter position 1 must have a drawable in its image view; tapping it opens
        // that clinic's details.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertNotNull(row.findViewById<ImageView>(R.id.row_img_btn_img).drawable)
        row.performClick(); AppHost.idle()
        assertShows(host, "Main Street Clinic", "Mon-Fri 8am-6pm, Sat 9am-1pm")
        back(host); back(host)

        // selectable-contact menu: the clinics with a star, a tap opens the clinic as "my" clinic
        tap(host, "Select as my Clinic")
        assertEquals("Choose Your Clinic", title(host))
        // The outline star marks clinics as not yet chosen.
        assertShows(host, host.getIcon(2001, "ion-md-star-outline"))
        tap(host, "Riverside Clinic")
        // The clinic's details show its address and offer the select button.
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

    @Test
    fun heroListRowsShowOnlyTheirOwnIconInItsColour() {
        // One cell has an icon with a colour string and one has none. The second cell is used to
        // check reuse.
        putFile("config/fragment/services.json", """{"title": "Our services", "cells": [
            {"layout": {"title": "Newborn care", "icon": {"name": "fa-child", "font": "fontawesome", "color": "7f3366cc"}}},
            {"layout": {"title": "Closed on holidays"}}]}""")
        val host = startHome()
        tap(host, "Contact Us")
        tap(host, "Our services")
        val list = host.supportFragmentManager.findFragmentById(R.id.content_frame)!!.requireView().findViewById<ListView>(R.id.list)
        val row = list.adapter.getView(0, null, list)
        // The colour "7f3366cc" comes out as 0xff3366cc: the leading byte is replaced by full
        // opacity.
        assertEquals(0xff3366cc.toInt(), row.findViewById<TextView>(R.id.fa_image).currentTextColor)
        // the row reused for the cell without an icon shows none
        val reused = list.adapter.getView(1, row, list)
        // Either GONE or INVISIBLE passes; only a visible leftover icon fails.
        assertNotEquals(View.VISIBLE, reused.findViewById<View>(R.id.fa_image).visibility)
    }

    @Test
    fun aRowBoundAgainShowsOnlyItsOwnPictureAndIcon() {
        // a tile, a button row and an image row with a picture, each followed by one with no picture or icon
        fun menu(id: Int, edit: (JSONArray) -> Unit) = putFile("cc/en-US/menu/$id.json",
            JSONObject(ContentHost.app.assets.open("cc/en-US/menu/$id.json").reader().readText())
                .apply { edit(getJSONArray("sections").getJSONObject(0).getJSONArray("elements")) }.toString())
        val picture = JSONObject("""{"iid": 301, "ext": "png"}""")
        // In menus 1 and 3, element 0 gains a picture and element 1 loses its icon. In menu 4,
        // element 1 loses its picture.
        menu(1) { it.getJSONObject(0).put("bg_img_def", picture); it.getJSONObject(1).remove("icon") }
        menu(3) { it.getJSONObject(0).put("bg_img_def", picture); it.getJSONObject(1).remove("icon") }
        menu(4) { it.getJSONObject(1).remove("bg_img_def") }
        val host = startHome("ModSCDontShow" to false)

        // the holder of the pictured row bound to the next row, as scrolling reuses it
        @Suppress("UNCHECKED_CAST")
        fun reused(list: RecyclerView, pos: Int): View = list.findViewHolderForAdapterPosition(pos)!!
            .also { (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(it, pos + 1) }.itemView
        // The main menu's first tile, rebound with the next tile's data, must hide its image and
        // clear the icon text.
        reused(host.findViewById(R.id.gridview_main_menu), 0).let {
            assertEquals(View.GONE, it.findViewById<View>(R.id.grid_item_icon_img).visibility)
            assertEquals("", it.findViewById<TextView>(R.id.grid_item_icon_text).text.toString())
        }
        tap(host, "Find a Doctor")
        // The button row at position 1, rebound with the next row, must show neither an image nor
        // icon text.
        reused(host.findViewById(R.id.list), 1).let {
            assertEquals(View.GONE, it.findViewById<View>(R.id.row_btn_icon_img).visibility)
            assertEquals("", it.findViewById<TextView>(R.id.row_btn_icon_text).text.toString())
        }
        back(host)
        tap(host, "Our Locations")
        // The image row rebound with the element lacking bg_img_def must end with no drawable.
        assertNull(reused(host.findViewById(R.id.list), 1).findViewById<ImageView>(R.id.row_img_btn_img).drawable)
    }
}
