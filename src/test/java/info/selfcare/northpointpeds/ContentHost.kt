package info.selfcare.northpointpeds

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Helpers for the tests of the shipped content: start the app at home, find and tap what it shows. */
object ContentHost {

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** A later run: the disclaimer was accepted and the first launch is over, so HostActivity opens home. */
    fun startHome(vararg prefs: Pair<String, Boolean>): HostActivity {
        val edit = app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
            .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false)
        prefs.forEach { edit.putBoolean(it.first, it.second) }
        edit.commit()
        return AppHost.startHost().get()
    }

    /** A file of the app's own sandbox, which wins over the asset of the same path. */
    fun putFile(path: String, text: String) {
        File(app.filesDir, path).apply { parentFile?.mkdirs() }.writeText(text)
    }

    fun root(host: HostActivity): View = host.findViewById(com.velvetro.acframework.R.id.activity)

    fun title(host: HostActivity): String =
        host.findViewById<TextView>(com.velvetro.acframework.R.id.center_nav).text.toString()

    /** The shown TextViews whose text is [text], the latest added last. */
    fun find(v: View, text: String, out: MutableList<TextView> = mutableListOf()): MutableList<TextView> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.toString() == text) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text, out)
        return out
    }

    /** Taps the latest shown view with [text] (through its first clickable ancestor) and runs the main looper. */
    fun tap(host: HostActivity, text: String) = tapIn(root(host), text)

    fun tapIn(root: View, text: String) {
        var v: View? = find(root, text).lastOrNull()
        assertNotNull("\"$text\" is not shown in:\n" + AppHost.dump(root), v)
        while (v != null && !v.hasOnClickListeners()) {
            val list = v.parent as? AdapterView<*>
            if (list != null) {
                val pos = list.getPositionForView(v)
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos))
                return AppHost.idle()
            }
            v = v.parent as? View
        }
        v!!.performClick()
        AppHost.idle()
    }

    fun tapId(host: HostActivity, id: Int) {
        host.findViewById<View>(id).performClick()
        AppHost.idle()
    }

    fun shows(host: HostActivity, text: String) = find(root(host), text).isNotEmpty()

    fun assertShows(host: HostActivity, vararg texts: String) = texts.forEach {
        assertTrue("\"$it\" is not shown in:\n" + AppHost.dump(root(host)), shows(host, it))
    }

    fun nextIntent(host: HostActivity): Intent? = shadowOf(host).nextStartedActivity

    /** The data the latest shown web view of the screen was loaded with. */
    fun page(host: HostActivity, id: Int): String =
        shadowOf(webView(host, id)).lastLoadDataWithBaseURL?.data ?: ""

    fun webView(host: HostActivity, id: Int): WebView {
        val views = mutableListOf<WebView>()
        fun collect(v: View) {
            if (v is WebView && v.id == id && v.isShown) views.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(root(host))
        return views.last()
    }

    /** Follows a link of a shown page as a tap on it would. */
    fun followLink(host: HostActivity, id: Int, url: String) {
        val web = webView(host, id)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
        AppHost.idle()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun back(host: HostActivity) {
        host.onBackPressed()
        AppHost.idle()
    }
}
