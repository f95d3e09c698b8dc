package info.selfcare.northpointpeds.sc

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.R as AR
import info.selfcare.northpointpeds.AppHost
import info.selfcare.northpointpeds.HostActivity
import org.junit.Assert.assertNotNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Drives the symptom-checker screens of a started HostActivity the way a user does. */
class ScUi(val host: HostActivity) {

    companion object {
        /** Starts HostActivity with the disclaimer accepted; onboarding overlays are off unless asked for. */
        fun start(onboarding: Boolean = false, appJson: String? = null): ScUi {
            val app = RuntimeEnvironment.getApplication()
            val prefs = app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false)
            if (!onboarding) prefs.putBoolean("ModSCDontShow", false).putBoolean("ModSBDontShow", false)
                .putBoolean("ModPDontShow", false).putBoolean("ModMedsDontShow", false)
            prefs.commit()
            // A downloaded cc/app.json in filesDir wins over the shipped one, as after an app update.
            appJson?.let { app.filesDir.resolve("cc").apply { mkdirs() }.resolve("app.json").writeText(it) }
            return ScUi(AppHost.startHost().get())
        }
    }

    fun open(view: String, title: String = view) {
        ACShowViewAction(host).apply { this.view = view; this.title = title; mode = "push" }.execute()
        AppHost.idle()
    }

    private fun all(v: View = host.window.decorView): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    fun shown(): List<View> = all().filter { it.isShown }
    fun texts(v: View = host.window.decorView): List<String> =
        all(v).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
    /** The texts of the shown list's rows, without their disclosure glyphs. */
    fun rows(): List<String> = texts(id("list")).filter { it != "›" && it != "⚠" }
    fun id(name: String): View = shown().last { it.id == host.resources.getIdentifier(name, "id", host.packageName) }

    /** The shown TextView with this text; list rows are scrolled into view when needed. */
    fun text(t: String): TextView {
        shown().filterIsInstance<TextView>().lastOrNull { it.text.toString() == t }?.let { return it }
        for (list in shown().filterIsInstance<RecyclerView>()) for (i in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(i); AppHost.idle()
            shown().filterIsInstance<TextView>().lastOrNull { it.text.toString() == t }?.let { return it }
        }
        throw AssertionError("no \"$t\" in ${texts()}")
    }

    fun tap(v: View) {
        var x: View? = v
        while (x != null && !x.hasOnClickListeners()) {
            val p = x.parent
            // A row of a list or grid: its item click, as a tap gives.
            if (p is AdapterView<*>) { p.performItemClick(x, p.getPositionForView(x), 0); AppHost.idle(); return }
            x = p as? View
        }
        assertNotNull("nothing to tap at $v", x); x!!.performClick(); AppHost.idle()
    }
    fun tap(t: String) = tap(text(t))
    fun tapId(name: String) = tap(id(name))
    fun back() { host.onBackPressed(); AppHost.idle() }
    fun rightNav() { host.findViewById<View>(AR.id.right_nav).performClick(); AppHost.idle() }

    fun top(): Fragment = host.supportFragmentManager.fragments.last()
    fun web(): WebView = shown().filterIsInstance<WebView>().last()
    fun page(): String = shadowOf(web()).lastLoadDataWithBaseURL.data
    /** A link tapped in the shown web page. */
    fun link(url: String) { val w = web(); shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, url); AppHost.idle() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun started(): Intent? = shadowOf(host).nextStartedActivity
    fun typing(text: String) { (id("edit") as TextView).text = text; AppHost.idle() }
}
