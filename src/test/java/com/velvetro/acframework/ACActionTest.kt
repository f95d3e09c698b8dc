package com.velvetro.acframework

import com.velvetro.acframework.data.ACCustomURI
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ACActionTest {
    /**
     * An empty anonymous subclass is enough as the host for every action the tests build.
     */
    private val host = object : ACHostActivity() {}

    @Test
    fun jsonActionBecomesItsSubclassWithItsFields() {
        val generic = ACAction(host)
        // The "type" key chooses the subclass; the other keys end up as fields of that subclass.
        generic.fromJSON(JSONObject("""{"type":"showView","view":"ACMustache","mode":"present","title":"About","template":"about"}"""))

        val action = generic.subclassAction as ACShowViewAction
        assertEquals("ACMustache", action.view)
        assertEquals("present", action.mode)
        assertEquals("About", action.title)
        assertEquals("about", action.template)

        // A "sendEmail" type gives an ACSendEmailAction, and its toRecipients field is filled from
        // the JSON.
        val mail = ACAction(host).apply { fromJSON(JSONObject("""{"type":"sendEmail","subject":"Hi","toRecipients":"a@b.example"}""")) }
        assertTrue(mail.getSubclassAction() is ACSendEmailAction)
        assertEquals("a@b.example", (mail.getSubclassAction() as ACSendEmailAction).toRecipients)
    }

    @Test
    fun urlActionBecomesItsSubclassAndAQuerylessUrlStaysGeneric() {
        // The URL host is read as the type and the query parameters as fields, so "dial" with
        // phone=5551234 gives an ACDialAction whose phone is "5551234".
        val generic = ACAction(host).apply { fromURLString("acaction://dial?phone=5551234") }
        assertEquals("5551234", (generic.subclassAction as ACDialAction).phone)

        // With no query the type is still taken from the host, but subclassAction is the generic
        // action itself and execute returns false.
        val bare = ACAction(host).apply { fromURLString("acaction://nothing") }
        assertEquals("nothing", bare.type)
        assertSame(bare, bare.subclassAction)
        assertFalse(bare.subclassAction.execute())
    }

    @Test
    fun customUriParsesProtocolActionAndDecodedParams() {
        // "A%20B" decodes to "A B", and a key with an empty value is not counted, so three keys
        // give a paramCount of 2.
        val uri = ACCustomURI("velvetro:applink?googleplayid=com.example.app&name=A%20B&empty=")
        assertTrue(uri.isVelveTroURI)
        assertTrue(uri.isAction("applink"))
        assertEquals("com.example.app", uri.getParam("googleplayid"))
        assertEquals("A B", uri.getParam("name"))
        assertFalse(uri.hasParam("empty"))
        assertEquals(2, uri.paramCount)

        // The "//" after the colon is not part of the action, and "tel" is not a velvetro URI.
        val slashed = ACCustomURI("tel://5551234")
        assertEquals("tel", slashed.protocol)
        assertEquals("5551234", slashed.action)
        assertFalse(slashed.isVelveTroURI)

        // a slash in the query leaves the single ':' separator as it is
        assertEquals("applink", ACCustomURI("velvetro:applink?url=https%3A%2F%2Fx.example/a").action)

        // A string without ':' has no protocol, and the failure shows up in err instead of as an
        // exception.
        val broken = ACCustomURI("no-protocol")
        assertNull(broken.protocol)
        assertTrue(broken.err.isNotEmpty())
    }
}
