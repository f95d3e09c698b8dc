package info.selfcare.northpointpeds

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/** Helpers for the provider and facility finder screens, run against the stand-in server. */
object CfHost {

    fun startServer(data: File = File("stubs/server-data")): StandInServer = StandInServer(data).start()

    /** A copy of the server data with [extra] more providers and facilities, far from the others, to page through. */
    fun bigData(dir: File, extra: Int = 30): File {
        File("stubs/server-data").copyRecursively(dir)
        val group = File(dir, "cf/northpoint")
        val providers = JSONArray(File(group, "providers.json").readText())
        val facilities = JSONArray(File(group, "facilities.json").readText())
        for (i in 1..extra) {
            providers.put(JSONObject().put("id", 100 + i).put("title", "Zed Provider $i, MD").put("subtitle", "Pediatrics")
                .put("specialties", JSONArray().put("PED")).put("insurances", JSONArray().put(1)).put("offices", JSONArray().put(100 + i)))
            facilities.put(JSONObject().put("id", 100 + i).put("type", "office").put("title", "Zed Office $i")
                .put("city", "Northpoint").put("state", "IL").put("latitude", "45.0").put("longitude", "-90.0").put("wait_time", "1 hour"))
        }
        File(group, "providers.json").writeText(providers.toString())
        File(group, "facilities.json").writeText(facilities.toString())
        return dir
    }


    /** Waits until the screen shows [text]. */
    fun waitShown(host: HostActivity, text: String) =
        AppHost.waitFor("\"$text\" in:\n" + AppHost.dump(ContentHost.root(host))) { ContentHost.shows(host, text).takeIf { it } }

    /** Grants the location permissions and gives the device a last known GPS fix. */
    fun locateAt(lat: Double, lon: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
    }

    /** The shown view of the dialog fragment with this tag. */
    fun dialogView(host: HostActivity, tag: String): View {
        val d = host.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
        assertNotNull("no dialog $tag", d)
        return d!!.requireView()
    }

    /** Taps the row of a shown RecyclerView that shows [text], with a touch as a finger would (down, up). */
    fun tapRow(host: HostActivity, text: String) {
        val tv = AppHost.waitFor("row \"$text\" in:\n" + AppHost.dump(ContentHost.root(host))) { ContentHost.find(ContentHost.root(host), text).lastOrNull() }
        var row: View = tv
        while (row.parent !is RecyclerView) row = row.parent as View
        val rv = row.parent as RecyclerView
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0))
        AppHost.idle()
    }

    /** The texts of the rows of the shown RecyclerView [id]. */
    fun rowTexts(host: HostActivity, id: Int): List<String> {
        val out = mutableListOf<String>()
        fun collect(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        val rvs = mutableListOf<RecyclerView>()
        fun find(v: View) {
            if (v is RecyclerView && v.id == id && v.isShown) rvs.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(ContentHost.root(host))
        collect(rvs.last())
        return out
    }
}

/** The last shown view with this id. */
fun <T : View> HostActivity.shown(id: Int): T {
    val out = mutableListOf<View>()
    fun collect(v: View) {
        if (v.id == id && v.isShown) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
    }
    collect(window.decorView)
    assertNotNull("no shown view ${resources.getResourceEntryName(id)} in:\n" + AppHost.dump(window.decorView), out.lastOrNull())
    @Suppress("UNCHECKED_CAST")
    return out.last() as T
}

fun HostActivity.tapShown(id: Int) {
    shown<View>(id).performClick()
    AppHost.idle()
}

/** Stands in for the device's contacts provider: keeps what each insert of a batch wrote. */
class ContactsRecorder : android.content.ContentProvider() {
    val rows = mutableListOf<android.content.ContentValues>()
    override fun onCreate() = true
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri {
        rows.add(android.content.ContentValues(values))
        return android.content.ContentUris.withAppendedId(uri, rows.size.toLong())
    }
    override fun query(uri: android.net.Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: android.net.Uri, s: String?, a: Array<String>?) = 0
    override fun getType(uri: android.net.Uri): String? = null

    /** The data rows as "mime type: value", the raw contact rows left out. */
    fun data(): List<String> = rows.filter { it.containsKey("mimetype") }.map { r ->
        r.getAsString("mimetype").substringAfterLast('/') + ": " + (r.getAsString("data1") ?: "")
    }

    companion object {
        fun register(): ContactsRecorder = ContactsRecorder().also {
            org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, it)
        }
    }
}
