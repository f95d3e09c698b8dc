package info.selfcare.northpointpeds

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Test helpers that run the app as a device would: the installed package carries a signing
 * certificate (src/test/resources/signing-cert.der), and HostActivity is started and its looper run.
 */
object AppHost {

    fun installSigningCertificate() {
        val app = RuntimeEnvironment.getApplication()
        val cert = AppHost::class.java.getResourceAsStream("/signing-cert.der")!!.readBytes()
        val signingInfo = ReflectionHelpers.callConstructor(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf(Signature(cert)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
    }

    fun startHost(): ActivityController<HostActivity> {
        installSigningCertificate()
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [get] gives a value, for up to 30 s. */
    fun <T> waitFor(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The visible texts of a view tree, one line a view, indented by depth. */
    fun dump(v: View, depth: Int = 0, out: StringBuilder = StringBuilder()): String {
        if (v.visibility != View.VISIBLE) return out.toString()
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { " \"$it\"" } ?: ""
        out.append("  ".repeat(depth)).append(v.javaClass.simpleName).append(if (id.isEmpty()) "" else " #$id").append(text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, out)
        return out.toString()
    }
}
