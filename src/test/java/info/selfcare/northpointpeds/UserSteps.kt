package info.selfcare.northpointpeds

import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.velvetro.acframework.data.action.ACShowViewAction
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** What a user does on the started app: open a home-menu view, tap, type, answer dialogs. */
class UserSteps(val controller: ActivityController<HostActivity>) {
    val host: HostActivity = controller.get()

    companion object {
        val app: Application get() = RuntimeEnvironment.getApplication()

        /** Writes a file under filesDir (which wins over the assets), e.g. "userdata/profiles.json". */
        fun putFile(path: String, text: String) = File(app.filesDir, path).apply { parentFile!!.mkdirs(); writeText(text) }

        fun readJson(path: String) = JSONObject(File(app.filesDir, path).readText())

        /** Starts the app with the disclaimer accepted and the given "HostActivity" preferences. */
        fun start(vararg prefs: Pair<String, Boolean>): UserSteps {
            val edit = app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false)
            prefs.forEach { edit.putBoolean(it.first, it.second) }
            edit.commit()
            return UserSteps(AppHost.startHost())
        }
    }

    /** Runs a home-menu entry: an ACShowViewAction for that view, pushed. */
    fun open(view: String, title: String = view) = apply {
        ACShowViewAction(host).apply { this.view = view; this.title = title; mode = "push" }.execute()
        AppHost.idle()
    }

    /** The view of the screen on top (overlays included). */
    val screen: View
        get() = host.supportFragmentManager.fragments.last { it.isVisible && it.view != null }.requireView()

    fun text(id: Int): String = screen.findViewById<TextView>(id).text.toString()

    fun visible(id: Int): Boolean = screen.findViewById<View>(id)?.visibility == View.VISIBLE

    fun tap(id: Int, root: View = screen) = apply { root.findViewById<View>(id).performClick(); AppHost.idle() }

    fun type(id: Int, text: String) = apply { screen.findViewById<EditText>(id).setText(text); AppHost.idle() }

    /** Taps the row (the clickable view) that shows the given text. */
    fun tapText(text: String, root: View = screen) = apply {
        var v: View? = find(root) { it is TextView && it.text.toString() == text } ?: error("no \"$text\" in\n" + AppHost.dump(root))
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick(); AppHost.idle()
    }

    fun shows(text: String, root: View = screen) = find(root) { it is TextView && it.isShown && it.text.toString() == text } != null

    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }

    val dialog: Dialog get() = ShadowDialog.getLatestDialog()

    /** Answers the latest MaterialDialog with its positive (or negative) button. */
    fun answer(positive: Boolean) = apply {
        (dialog as MaterialDialog).getActionButton(if (positive) WhichButton.POSITIVE else WhichButton.NEGATIVE).performClick()
        AppHost.idle()
    }

    /** Taps a button of the latest (custom-view) dialog. */
    fun tapInDialog(id: Int) = tap(id, dialog.window!!.decorView)

    /** The user picks one contact in the phone's contact picker that the app started. */
    fun pickContact(name: String, vararg numbers: String) = apply {
        PhoneContacts.name = name; PhoneContacts.numbers = numbers.toList()
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        var request = shadowOf(host).nextStartedActivityForResult
        while (request.intent.action != Intent.ACTION_PICK) request = shadowOf(host).nextStartedActivityForResult
        val picked = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, PhoneContacts.ID)
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        AppHost.idle()
    }

    /** Picks a date in the date picker that the birth-date row opens (month zero-based). */
    fun pickBirthDate(year: Int, month: Int, day: Int) = apply {
        tap(com.velvetro.ccframework.R.id.date_of_birth)
        val picker = dialog as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
    }

    /** The user leaves the app (e.g. for the system settings) and comes back. */
    fun leaveAndReturn() = apply { controller.pause().resume(); AppHost.idle() }

    val toast: String? get() = ShadowToast.getTextOfLatestToast()

    /** The nav bar's back arrow. */
    fun back() = apply { host.findViewById<View>(com.velvetro.ccframework.R.id.left_nav_icon).performClick(); AppHost.idle() }
}

/** The phone's address book as ContactsContract serves it: one contact and its phone rows. */
class PhoneContacts : ContentProvider() {
    companion object {
        const val ID = "7"
        var name = ""
        var numbers = listOf<String>()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        if (uri.pathSegments[0] == "contacts") MatrixCursor(arrayOf("_id", "display_name", "has_phone_number")).apply {
            addRow(arrayOf(ID, name, if (numbers.isEmpty()) "0" else "1"))
        } else MatrixCursor(arrayOf("data1")).apply { if (args?.toList() == listOf(ID)) numbers.forEach { addRow(arrayOf(it)) } }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
