/*
 * Follows push messages from arrival to display. push builds the Bundle of a Firebase notification
 * message and hands it to FirebaseMessageSvc.onMessageReceived. The app then writes the message to
 * notifications.json in filesDir, raises the left nav badge and shows an alert with "Open now" and
 * "Dismiss". Other tests start HostActivity with a launch intent's extras, read the feed list, and
 * toggle the system notification setting through Robolectric's NotificationManager shadow across
 * stop and resume. They also record analytics events through a shadow of FirebaseAnalytics.
 * laterRunPrefs is called before hosts are built directly rather than through startHome.
 */
package info.selfcare.northpointpeds

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.RemoteMessage
import info.selfcare.northpointpeds.ContentHost.app
import info.selfcare.northpointpeds.ContentHost.assertShows
import info.selfcare.northpointpeds.ContentHost.dialog
import info.selfcare.northpointpeds.ContentHost.find
import info.selfcare.northpointpeds.ContentHost.nextIntent
import info.selfcare.northpointpeds.ContentHost.putFile
import info.selfcare.northpointpeds.ContentHost.startHome
import info.selfcare.northpointpeds.ContentHost.tap
import info.selfcare.northpointpeds.ContentHost.tapId
import info.selfcare.northpointpeds.ContentHost.tapIn
import info.selfcare.northpointpeds.ContentHost.title
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.time.Duration
import com.velvetro.acframework.R as AcR

/** Issue 9: push messages, the notification feed, notification settings, the hero list, opt-in/out analytics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class NotificationsTest {

    /** Delivers a push message as Firebase's SDK does: notification part plus data keys. */
    private fun push(title: String, body: String, vararg data: Pair<String, String>) {
        // "gcm.n.e" set to "1" marks the bundle as a notification message, so RemoteMessage
        // exposes the gcm.notification title and body; data pairs go in as plain keys.
        val b = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", title)
            putString("gcm.notification.body", body)
            data.forEach { putString(it.first, it.second) }
        }
        // A fresh service instance handles each message. Idling then runs the work it posted, such
        // as the alert and the file write.
        Robolectric.buildService(FirebaseMessageSvc::class.java).create().get().onMessageReceived(RemoteMessage(b))
        AppHost.idle()
    }

    /**
     * An empty string means the badge is hidden, not that it shows empty text.
     */
    private fun badge(host: HostActivity) =
        host.findViewById<TextView>(AcR.id.left_badge).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /**
     * Gives which alert buttons are shown, or null when no dialog is open.
     */
    private fun alertTexts() = dialog()?.let { d -> listOf("Open now", "Dismiss").filter { find(d.window!!.decorView, it).isNotEmpty() } }

    private fun stored(host: HostActivity) = File(host.filesDir, "notifications.json").readText()

    /**
     * commit writes synchronously, so the host built next already sees the disclaimer accepted and
     * the first launch past.
     */
    private fun laterRunPrefs() = app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
        .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()

    @Test
    fun messageWhileOpenIsStoredAlertedAndBadgedOnHome() {
        val host = startHome()
        // Home's left button is the inbox glyph, which opens the feed.
        assertEquals(host.getIcon(2000, "fa-inbox"), host.findViewById<TextView>(AcR.id.left_nav_icon).text.toString())
        assertEquals("", badge(host))

        push("Flu clinic", "Walk in on Saturday", "action" to "acaction://dial?phone=5550100")
        val alert = dialog()!!
        assertShowsIn(alert.window!!.decorView, "Flu clinic", "Walk in on Saturday", "Open now", "Dismiss")
        assertEquals("1", badge(host))
        assertTrue(stored(host).contains("Walk in on Saturday"))
        tapIn(alert.window!!.decorView, "Open now")
        // Open now runs the message's dial action and closes the alert.
        assertEquals("tel:5550100", nextIntent(host)?.dataString)
        assertNull(dialog())

        // the same message again is neither stored nor shown
        push("Flu clinic", "Walk in on Saturday", "action" to "acaction://dial?phone=5550100")
        assertNull(dialog())
        // The repeat is matched against the stored list, which keeps one entry.
        assertEquals(1, host.notificationList.size)

        // another one opens its url, and its alert closes by itself
        push("Office news", "New hours from June", "url" to "https://northpointpeds.example/hours")
        assertEquals("2", badge(host))
        tapIn(dialog()!!.window!!.decorView, "Open now")
        assertEquals("https://northpointpeds.example/hours", nextIntent(host)?.dataString)
        push("Holiday", "Closed on Monday")
        // A message with neither url nor action offers only Dismiss.
        assertEquals(listOf("Dismiss"), alertTexts())
        // Moving the main looper's clock 4100 ms ahead lets the alert's self-close run, so that
        // delay must be at most 4.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100))
        assertNull(dialog())
        // Three distinct unviewed messages are stored, so the badge reads 3.
        assertEquals("3", badge(host))
    }

    @Test
    fun messageThatOpenedTheAppIsProcessedOnceAndNewIntentsToo() {
        laterRunPrefs()
        AppHost.installSigningCertificate()
        // the intent LaunchActivity passes on from a tapped system notification (its data keys)
        val launch = Intent(app, HostActivity::class.java).putExtra("title", "Clinic news").putExtra("message", "We moved")
            .putExtra("url", "https://northpointpeds.example/news")
        // The title, message and url extras are treated as a notification when the activity is set
        // up.
        val controller = Robolectric.buildActivity(HostActivity::class.java, launch).setup()
        AppHost.idle()
        val host = controller.get()
        assertShowsIn(dialog()!!.window!!.decorView, "Clinic news", "We moved", "Open now")
        assertEquals("1", badge(host))

        // back from the background: the launch intent is not processed again
        dialog()!!.dismiss()
        // A full stop-and-restart keeps the same intent. It must not raise a second alert or add a
        // second entry.
        controller.pause().stop().restart().start().resume(); AppHost.idle()
        assertNull(dialog())
        assertEquals(1, host.notificationList.size)

        // newIntent delivers a further message. It goes to the head of the list and raises the
        // badge to 2.
        controller.newIntent(Intent(app, HostActivity::class.java).putExtra("title", "Flu shots").putExtra("message", "Book now"))
        AppHost.idle()
        assertShowsIn(dialog()!!.window!!.decorView, "Flu shots", "Book now")
        assertEquals("Flu shots", host.notificationList[0].title)
        assertEquals("2", badge(host))
    }

    @Test
    fun feedShowsNewestFirstRunsATapAndMarksAllRead() {
        // Dates relative to now keep the age labels stable: 5 minutes, 3 hours and 3 days. Only
        // the 3-day-old entry is already viewed.
        val now = System.currentTimeMillis()
        putFile("notifications.json", """{"list": [
            {"title": "Office news", "message": "New hours from June", "url": "https://northpointpeds.example/hours", "date": ${now - 3 * 3600_000L}, "viewed": false},
            {"title": "Flu clinic", "message": "Walk in on Saturday", "data_icon": "fa-calendar", "action": "acaction://dial?phone=5550100", "date": ${now - 5 * 60_000L}, "viewed": false},
            {"title": "Welcome", "message": "Thanks for installing", "date": ${now - 3 * 86400_000L}, "viewed": true}]}""")
        val host = startHome()
        assertEquals("2", badge(host))

        tapId(host, AcR.id.left_nav_icon)
        assertEquals("Notifications", title(host))
        val list = host.findViewById<ListView>(AcR.id.list)
        val row = { i: Int, id: Int -> list.getChildAt(i).findViewById<TextView>(id).text.toString() }
        // The rows are ordered newest first regardless of file order: 5 minutes, then 3 hours,
        // then 3 days.
        assertEquals(listOf("Flu clinic", "Office news", "Welcome"), (0..2).map { row(it, AcR.id.title) })
        assertEquals("Walk in on Saturday", row(0, AcR.id.text))
        assertEquals(listOf("5 minutes ago", "3 hours ago"), (0..1).map { row(it, AcR.id.time) })
        // The first row uses its data_icon. The second has none and gets the envelope glyph.
        assertEquals(host.getIcon(2000, "fa-calendar"), row(0, AcR.id.icon))
        assertEquals(host.getIcon(2000, "fa-envelope"), row(1, AcR.id.icon))
        // Opening the feed marks every entry viewed and rewrites the file with no false flag left.
        assertEquals(0, host.notificationList.getUnviewedSize())
        assertFalse(stored(host).contains("\"viewed\":false"))

        tap(host, "Flu clinic")
        assertEquals("tel:5550100", nextIntent(host)?.dataString)
        tap(host, "Office news")
        assertEquals("https://northpointpeds.example/hours", nextIntent(host)?.dataString)
        ContentHost.back(host)
        assertEquals("", badge(host))
    }

    @Test
    fun notificationSettingsSwitchFollowsTheSystemSettingAndHeroListShowsItsImage() {
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The system setting is turned off before start, so the switch begins unchecked.
        nm.setNotificationsEnabled(false)
        laterRunPrefs()
        val controller = AppHost.startHost()
        val host = controller.get()
        tap(host, "Contact Us")
        tap(host, "Notification settings")
        assertFalse((find(ContentHost.root(host), "Important notices").last() as Switch).isChecked)
        // Taps the switch, expects the app-notification-settings intent for this package, stops
        // the activity, optionally flips the system setting, resumes, and returns the switch
        // state. This shows the switch is re-read on resume.
        val awayInSettings = { enable: Boolean? ->
            tapIn(ContentHost.root(host), "Important notices")
            val settings = nextIntent(host)!!
            assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
            assertEquals(host.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
            controller.pause().stop()
            enable?.let { nm.setNotificationsEnabled(it) }
            controller.restart().start().resume(); AppHost.idle()
            (find(ContentHost.root(host), "Important notices").last() as Switch).isChecked
        }
        // back from the system settings, the switch shows the setting as it is now
        assertFalse(awayInSettings(null))
        assertTrue(awayInSettings(true))

        ContentHost.back(host)
        tap(host, "Our services")
        // The services hero list shows its image in the hero view.
        assertNotNull(host.findViewById<ImageView>(AcR.id.hero).drawable)
        assertShows(host, "Our services", "Newborn care")
    }

    /** Records the events the app hands to Firebase Analytics (the SDK's own pipeline is asynchronous). */
    @Implements(FirebaseAnalytics::class)
    class RecordingAnalytics {
        /**
         * Replaces FirebaseAnalytics.logEvent and keeps only events starting with
         * "notifications_". A from_module param is appended after a colon, giving for example
         * "notifications_opt_in:Settings".
         */
        @Implementation
        fun logEvent(name: String, params: Bundle?) {
            if (name.startsWith("notifications_")) events.add(name + (params?.getString("from_module")?.let { ":$it" } ?: ""))
        }

        /**
         * The list lives in the companion, so it is shared by every instance of the shadow.
         */
        companion object { val events = mutableListOf<String>() }
    }

    @Test
    @Config(shadows = [RecordingAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
    fun optInAndOptOutAreReportedWhenTheSettingChangedWhileAway() {
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        laterRunPrefs()
        val controller = AppHost.startHost()
        // Does the same stop and resume as above with an optional change to the setting, returning
        // a snapshot of the events so far.
        val away = { enabled: Boolean? ->
            controller.pause().stop()
            enabled?.let { nm.setNotificationsEnabled(it) }
            controller.restart().start().resume(); AppHost.idle()
            RecordingAnalytics.events.toList()
        }
        // Disabling while away logs opt_out, an unchanged setting logs nothing new, and enabling
        // logs opt_in with the Settings module.
        assertEquals(listOf("notifications_opt_out"), away(false))
        assertEquals(listOf("notifications_opt_out"), away(null))
        assertEquals(listOf("notifications_opt_out", "notifications_opt_in:Settings"), away(true))
    }

    @Test
    fun emptyMessagesAreDroppedUrlWinsAndTheListOutlivesARestart() {
        val host = startHome()
        // a data-only message has no title or text: nothing is stored or shown
        val data = RemoteMessage.Builder("sender@fcm.googleapis.com").addData("url", "https://northpointpeds.example").build()
        Robolectric.buildService(FirebaseMessageSvc::class.java).create().get().onMessageReceived(data)
        AppHost.idle()
        assertNull(dialog())
        assertEquals(0, host.notificationList.size)

        // with both a url and an action, "Open now" opens the url; the feed does the same
        push("Clinic news", "We moved", "url" to "https://northpointpeds.example/news", "action" to "acaction://dial?phone=5550100")
        tapIn(dialog()!!.window!!.decorView, "Open now")
        assertEquals("https://northpointpeds.example/news", nextIntent(host)?.dataString)

        // the next run reads the stored list: the badge counts it and a repeat is still not stored
        val later = startHome()
        assertEquals("1", badge(later))
        push("Clinic news", "We moved", "url" to "https://northpointpeds.example/news", "action" to "acaction://dial?phone=5550100")
        assertEquals(1, later.notificationList.size)
        tapId(later, AcR.id.left_nav_icon)
        tap(later, "Clinic news")
        assertEquals("https://northpointpeds.example/news", nextIntent(later)?.dataString)
    }

    /**
     * On failure, the message includes a dump of the searched view tree.
     */
    private fun assertShowsIn(root: View, vararg texts: String) = texts.forEach {
        assertTrue("\"$it\" is not shown in:\n" + AppHost.dump(root), find(root, it).isNotEmpty())
    }
}
