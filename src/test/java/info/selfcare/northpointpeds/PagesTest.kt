/*
 * Drives the app through the ContentHost helpers on a host sized by the class's screen qualifier.
 * Each step opens a page from the Contact Us menu and checks the HTML of its web view. It then
 * either follows a link and inspects the intent the host started next, or goes back so the next
 * tap starts from the Contact Us list again. The steps depend on their order: each back returns to
 * the menu the next tap expects, and the last content link ends on the home title.
 */
package info.selfcare.northpointpeds

import android.content.Intent
import info.selfcare.northpointpeds.ContentHost.back
import info.selfcare.northpointpeds.ContentHost.followLink
import info.selfcare.northpointpeds.ContentHost.nextIntent
import info.selfcare.northpointpeds.ContentHost.page
import info.selfcare.northpointpeds.ContentHost.startHome
import info.selfcare.northpointpeds.ContentHost.tap
import info.selfcare.northpointpeds.ContentHost.title
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 6: the CCAPI web page in master.mustache, the ACMustache page and the special topic page, and their links. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class PagesTest {

    @Test
    fun pagesRenderAndTheirLinksAct() {
        val host = startHome()
        tap(host, "Contact Us")
        tap(host, "About this app")
        assertTrue(page(host, R.id.webview).contains("<h2>About this app</h2>"))
        // A tel link is not loaded in the web view; the test expects the host to hand it on as an
        // intent whose data string is the link unchanged.
        followLink(host, R.id.webview, "tel:911")
        assertEquals("tel:911", nextIntent(host)?.dataString)
        back(host)

        tap(host, "Disclaimer")
        assertTrue(page(host, R.id.webview).contains("It is not medical advice"))
        back(host)

        tap(host, "Office hours")
        assertEquals("Office hours", title(host))
        val html = page(host, R.id.webview)
        // The office hours page must hold both its text and a style rule for h2; only the rule's
        // prefix is checked, so its colour value is left open.
        assertTrue(html.contains("Riverside Clinic: Mon-Fri 8am-8pm.") && html.contains("h2 { color: #"))
        followLink(host, R.id.webview, "mailto:office@northpointpeds.example")
        // A mailto link arrives wrapped: the started intent carries the mail intent in
        // EXTRA_INTENT, and either missing level fails the test through the non-null assertions.
        val mail = nextIntent(host)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.dataString!!.startsWith("mailto:office@northpointpeds.example"))
        // An acaction link is split into an action name and query parameters; the query value
        // turns into the geo search, with + decoded to a space.
        followLink(host, R.id.webview, "acaction://ccShowMap?query=Northpoint+Pediatrics&item=map")
        assertEquals("geo:0,0?q=Northpoint Pediatrics", nextIntent(host)?.data.toString())
        // an empty segment and a bare flag are skipped
        followLink(host, R.id.webview, "acaction://ccShowMap?query=Northpoint+Pediatrics&&item=map&fromList")
        assertEquals("geo:0,0?q=Northpoint Pediatrics", nextIntent(host)?.data.toString())
        // A contentlink to mainMenu replaces the page with the home menu, whose title is the app's
        // name.
        followLink(host, R.id.webview, "contentlink://mainMenu")
        assertEquals("Northpoint Pediatrics", title(host))
    }
}
