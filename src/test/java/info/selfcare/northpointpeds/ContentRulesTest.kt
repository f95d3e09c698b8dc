/*
 * Checks how actions and menus behave when content is written into the app's sandbox or left
 * missing. run builds a CCAction from JSON, executes the action it resolves to, runs the looper
 * and returns the execute result. Alerts from the navigation file and from an alert resource show
 * every button, and only the tapped one acts. Missing resources make execute return false and show
 * or start nothing, except a missing list menu, which still opens empty.
 */
package info.selfcare.northpointpeds

import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragListMenu
import info.selfcare.northpointpeds.ContentHost.dialog
import info.selfcare.northpointpeds.ContentHost.nextIntent
import info.selfcare.northpointpeds.ContentHost.putFile
import info.selfcare.northpointpeds.ContentHost.startHome
import info.selfcare.northpointpeds.ContentHost.tapIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the menus and actions rest on, with content that is incomplete or missing. */
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest {

    /**
     * The looper runs after execute, so any dialog or fragment is in place before the caller
     * looks.
     */
    private fun run(host: HostActivity, json: String): Boolean =
        CCAction(host).apply { fromJSON(JSONObject(json)) }.subclassAction.execute().also { AppHost.idle() }

    @Test
    fun alertsShowTheAlertTheirJsonNamesWithEachButtonAndTheTappedOneActs() {
        // Written before the host starts, so this sandbox navigation file wins over the shipped
        // one and cell 0 is this alert.
        putFile("config/navigation.json", """{"cells": [{"layout": {"title": "Closed"}, "action": {"type": "acShowAlert",
            "title": "Closed today", "message": "Both clinics are closed.", "cancel_button_title": "OK",
            "buttons": [{"layout": {"title": "Call the nurse line"}, "action": {"type": "dial", "phone": "5550199"}},
                        {"layout": {"title": "Call the front desk"}, "action": {"type": "dial", "phone": "5550100"}}]}}]}""")
        val host = startHome()
        // Opening navigation position 0 runs the cell's acShowAlert action.
        host.gotoNavigationPos(0); AppHost.idle()
        val window = dialog()!!.window!!.decorView
        assertTrue(ContentHost.find(window, "Both clinics are closed.").isNotEmpty())
        assertTrue(ContentHost.find(window, "Call the front desk").isNotEmpty())
        // Only the tapped button dials, and the dialog closes after it.
        tapIn(window, "Call the nurse line")
        assertEquals("tel:5550199", nextIntent(host)?.dataString)
        assertNull(dialog())

        // ccShowAlert's alert/<id>.json with two buttons
        putFile("cc/en-US/alert/1.json", """{"title": "After hours", "message": "Call us.", "cancel_button_title": "Not now",
            "buttons": [{"title": "Call the nurse line", "type": "dial", "values": [{"name": "phone", "type": "string", "value": "5550101"}]},
                        {"title": "Call the front desk", "type": "dial", "values": [{"name": "phone", "type": "string", "value": "5550100"}]}]}""")
        // ccShowAlert takes the resource id, so it reads alert/1.json. Its buttons carry their
        // action fields as a values list of name, type and value rather than a nested action.
        assertTrue(run(host, """{"type": "ccShowAlert", "resource": "1"}"""))
        assertTrue(ContentHost.find(dialog()!!.window!!.decorView, "Call the front desk").isNotEmpty())
        tapIn(dialog()!!.window!!.decorView, "Call the nurse line")
        assertEquals("tel:5550101", nextIntent(host)?.dataString)
    }

    @Test
    fun missingContentFailsSoft() {
        val host = startHome()
        // A missing alert resource returns false and leaves no dialog showing.
        assertFalse(run(host, """{"type": "ccShowAlert", "resource": "99"}"""))
        assertNull(dialog())
        assertFalse(run(host, """{"type": "ccShowMap", "resource": "99"}"""))
        // A CCWebview with no resource and an unknown view name both return false and start
        // nothing.
        assertFalse(run(host, """{"type": "showView", "view": "CCWebview"}"""))
        assertFalse(run(host, """{"type": "showView", "view": "NoSuchView"}"""))
        assertNull(nextIntent(host))

        // a menu that is not in the content opens an empty list
        assertTrue(run(host, """{"type": "showView", "view": "CCListMenu", "resource": "99"}"""))
        // A missing menu is still pushed. The fragment holds a null menu, and its list counts as 0
        // items even when no adapter is set.
        val shown = host.supportFragmentManager.findFragmentById(R.id.content_frame) as CCFragListMenu
        assertNull(shown.menu)
        assertEquals(0, shown.requireView().findViewById<RecyclerView>(R.id.list).adapter?.itemCount ?: 0)
    }
}
