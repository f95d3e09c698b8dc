/*
 * Checks the settings, notification preferences and feedback screens against content written to
 * filesDir before each test. The setup writes a minimal app definition, locale list, version, app
 * config and a notifications menu whose entries carry a topic and an optional shouldSubscribe
 * default. Tests open screens through UserSteps and read status labels and the intents that taps
 * start. Permissions and notification state are changed through Robolectric shadows before the
 * test returns to the screen. The topic test also resets Firebase, so the topic queue it reads
 * from shared preferences belongs to this test's app.
 */
package info.selfcare.northpointpeds

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.ListView
import android.widget.Switch
import com.google.firebase.FirebaseApp
import com.velvetro.ccframework.R
import info.selfcare.northpointpeds.UserSteps.Companion.app
import info.selfcare.northpointpeds.UserSteps.Companion.putFile
import info.selfcare.northpointpeds.UserSteps.Companion.readJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /** The app's content as the test needs it (in filesDir, which wins over the shipped assets). */
    @Before
    fun content() {
        putFile("cc/app.json", """{"name":"Northpoint Peds","age_range":"p","support_email":"feedback@northpointpeds.example","languages":[{"lang":"en-US","active":true}]}""")
        putFile("cc/locales_shipped.json", """{"supported_locales":[{"ccapi_locale":"en-US","scapi_locale":"en-US"}]}""")
        // notifications_menu points to menu 90, written next, which the notification preferences
        // screen lists.
        putFile("cc/en-US/ver.json", """{"status":"70_RELEASED","notifications_menu":90}""")
        putFile("cc/en-US/appConfig.json", """{"privacy_policy_url":"https://northpointpeds.example/privacy"}""")
        // Clinic news defaults to subscribed through shouldSubscribe; flu shots has no default and
        // starts off.
        putFile("cc/en-US/menu/90.json", """{"iid":90,"sections":[{"hdr_title":"Clinic updates","elements":[
            {"title":"Clinic news","values":[{"name":"topic","value":"clinic_news"},{"name":"shouldSubscribe","value":"true"}]},
            {"title":"Flu shot reminders","values":[{"name":"topic","value":"flu_shots"}]}]}]}""")
    }

    @Test
    fun settingsShowTheStatusesAndLinkToTheSystemSettings() {
        val user = UserSteps.start().open("CCSettings", "Settings")
        // Statuses before any change: notifications show as allowed, contacts and location as not
        // granted.
        assertEquals(user.host.getString(R.string.permissions_allow), user.text(R.id.notifications_status_label))
        assertEquals(user.host.getString(R.string.permissions_not_granted), user.text(R.id.contacts_status_label))
        assertEquals(user.host.getString(R.string.permissions_not_granted), user.text(R.id.location_status_label))
        // The app name comes from app.json, followed by the version label and the app's version.
        assertEquals("Northpoint Peds\n${user.host.getString(R.string.stringbuilder_version)} 5.0.3", user.text(R.id.msg_app_info))

        user.tap(R.id.notifications)
        // Each row opens a system settings screen; nextStartedActivity consumes the intent, so
        // each check sees only its own tap.
        var started = shadowOf(user.host).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started.action)
        assertEquals(app.packageName, started.getStringExtra("android.provider.extra.APP_PACKAGE"))
        for (row in listOf(R.id.contacts, R.id.location)) {
            user.tap(row)
            started = shadowOf(user.host).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
            assertEquals("package:${app.packageName}", started.dataString)
        }
        user.tap(R.id.btn_privacy_policy)
        assertEquals("https://northpointpeds.example/privacy", shadowOf(user.host).nextStartedActivity.dataString)

        // changed in the system settings, shown on return
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Pausing and resuming makes the screen read the statuses again, now changed.
        user.leaveAndReturn()
        assertEquals(user.host.getString(R.string.permissions_deny), user.text(R.id.notifications_status_label))
        assertEquals(user.host.getString(R.string.permissions_read_only), user.text(R.id.contacts_status_label))
        assertEquals(user.host.getString(R.string.permissions_granted), user.text(R.id.location_status_label))

        user.tap(R.id.notification_prefs)
        assertTrue(user.shows("Clinic news"))
    }

    /**
     * Searches only the rows the list currently has as child views, matching the switch by its
     * text.
     */
    private fun UserSteps.switch(title: String) = screen.findViewById<ListView>(R.id.list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<Switch?>(R.id.switch_widget) }.first { it?.text == title }!!
    }

    /** The topic operations Firebase Messaging queued ("S!topic" subscribe, "U!topic" unsubscribe). */
    private fun queuedTopics(expected: String): String {
        // Polls the Firebase Messaging preferences for up to ten seconds, since the operation is
        // queued after the click returns; if expected never shows up, the last queue read is
        // returned and the caller's assertion fails.
        val deadline = System.currentTimeMillis() + 10_000
        var queue = ""
        while (System.currentTimeMillis() < deadline) {
            queue = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "") ?: ""
            if (queue.contains(expected)) break
            Thread.sleep(50)
        }
        return queue
    }

    @Test
    fun topicSwitchesAreKeptAndSubscribedWhenTheScreenIsLeft() {
        // Firebase and its topic store bound to this test's app, not to one an earlier test left behind
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        val user = UserSteps.start().open("CCSettings", "Settings").tap(R.id.notification_prefs)
        assertTrue(user.shows("Clinic updates"))
        assertTrue(user.switch("Clinic news").isChecked)
        assertFalse(user.switch("Flu shot reminders").isChecked)

        // Switching flu shots on and leaving the screen saves both topics and queues a subscribe
        // for flu_shots.
        user.switch("Flu shot reminders").performClick()
        user.back()
        val prefs = readJson("notificationPrefs.json")
        assertTrue(prefs.getBoolean("clinic_news"))
        assertTrue(prefs.getBoolean("flu_shots"))
        assertTrue(queuedTopics("S!flu_shots").contains("S!flu_shots"))

        user.tap(R.id.notification_prefs)
        assertTrue(user.switch("Flu shot reminders").isChecked)
        // Turning clinic news off stores false and queues an unsubscribe.
        user.switch("Clinic news").performClick()
        user.back()
        assertFalse(readJson("notificationPrefs.json").getBoolean("clinic_news"))
        assertTrue(queuedTopics("U!clinic_news").contains("U!clinic_news"))
    }

    @Test
    fun feedbackIsMailedToTheSupportAddress() {
        val user = UserSteps.start().open("CCFeedback", "Feedback")
        user.tap(R.id.btn_send)
        // Sending with every field empty shows a toast and starts nothing.
        assertEquals(user.host.getString(R.string.toast_please_some_feedback), user.toast)
        assertNull(shadowOf(user.host).nextStartedActivity)

        user.type(R.id.name_edit, "Kim").type(R.id.email_edit, "kim@example.org").type(R.id.feedback_edit, "The pharmacy list is handy.")
        user.tap(R.id.btn_send)
        // The mail goes out through a chooser that wraps a SENDTO intent.
        val chooser = shadowOf(user.host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Once decoded, the mailto URI holds the support address from app.json, a subject of app
        // name, version and Feedback, and a body that joins the three fields with blank lines.
        assertEquals("mailto:feedback@northpointpeds.example?subject=Northpoint Peds 5.0.3 Feedback" +
            "&body=Name: Kim\n\nEmail: kim@example.org\n\nFeedback: The pharmacy list is handy.", android.net.Uri.decode(mail.dataString))
    }
}
