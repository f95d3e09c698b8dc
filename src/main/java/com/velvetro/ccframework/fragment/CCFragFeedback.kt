/*
 * Shows a feedback form with name, phone, email and feedback fields, and on Send turns them into
 * an email handed to ACSendEmailAction. onCreateView finds every view, attaches the phone
 * formatter and the Done-key handling, then sets the title, icons and both button listeners from
 * the host. Each field is read through getTextFromEdittext, which returns null for an empty or
 * absent field, so optional lines are left out of the message. extraRecipient is the one value set
 * from outside, and it is read only when Send is tapped.
 */
package com.velvetro.ccframework.fragment

import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.ccframework.R

class CCFragFeedback : CCBaseFragment() {
    var extraRecipient: String? = null
    protected var nameEdit: EditText? = null
    protected var nameEditLabel: TextView? = null
    protected var phoneEdit: EditText? = null
    protected var phoneEditLabel: TextView? = null
    protected var emailEdit: EditText? = null
    protected var emailEditLabel: TextView? = null
    protected var feedbackEdit: EditText? = null
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var btnSendFeedback: LinearLayout? = null
    private var iconBtnSendFeedback: TextView? = null
    private var parent: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        // Inflate the feedback form layout.
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.ac_frag_feedback, container, false)
        // Each lookup uses a nullable cast, so an id missing from the layout leaves its field null
        // instead of throwing, and later code checks each field before using it.
        nameEdit = rootView.findViewById<View>(R.id.name_edit) as EditText?
        nameEditLabel = rootView.findViewById<View>(R.id.name_edit_label) as TextView?
        phoneEdit = rootView.findViewById<View>(R.id.phone_edit) as EditText?
        phoneEditLabel = rootView.findViewById<View>(R.id.phone_edit_label) as TextView?
        emailEdit = rootView.findViewById<View>(R.id.email_edit) as EditText?
        emailEditLabel = rootView.findViewById<View>(R.id.email_edit_label) as TextView?
        feedbackEdit = rootView.findViewById<View>(R.id.feedback_edit) as EditText?
        btnMainMenu = rootView.findViewById<View>(R.id.btn_main_menu) as LinearLayout?
        iconBtnMainMenu = rootView.findViewById<View>(R.id.btn_main_menu_icon) as TextView?
        btnSendFeedback = rootView.findViewById<View>(R.id.btn_send) as LinearLayout?
        iconBtnSendFeedback = rootView.findViewById<View>(R.id.btn_send_icon) as TextView?
        parent = rootView.findViewById<View>(R.id.cells) as LinearLayout?
        if (phoneEdit != null) {
            // The watcher reformats the digits as a phone number while the user types.
            phoneEdit!!.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        }
        // Copying the field to a local val lets the listener below use it as non-null without
        // further checks.
        val feedbackEdit = this.feedbackEdit
        if (feedbackEdit != null) {
            feedbackEdit.imeOptions = EditorInfo.IME_ACTION_DONE
            // Setting only the raw input type to plain text, with no multi-line flag, lets the
            // keyboard offer Done while the view keeps the look set in the layout.
            feedbackEdit.setRawInputType(InputType.TYPE_CLASS_TEXT)
            // The cursor is shown only while this field has focus.
            feedbackEdit.onFocusChangeListener = MyFocusChangeListener()
            // "Done" moves focus away from the field and hides the keyboard
            feedbackEdit.setOnEditorActionListener { v, actionId, event ->
                if (parent != null) {
                    parent!!.requestFocus()
                }
                val host = acHost
                if (host != null) {
                    host.hideKeyboard(host, feedbackEdit)
                }
                // Returning false marks the action as not consumed, so the editor's default
                // handling still runs after focus moves and the keyboard hides.
                false
            }
        }
        // When ccHost is null here, the title, the icons and both click listeners are never set,
        // and the buttons do nothing.
        val host = ccHost
        if (host != null) {
            title = host.getString(R.string.title_feedback)
            if (iconBtnMainMenu != null) {
                iconBtnMainMenu!!.setTypeface(host.typefaceManager?.getTypefaceSafe("fontawesome"))
            }
            if (iconBtnMainMenu != null) {
                iconBtnMainMenu!!.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")
            }
            btnMainMenu?.setOnClickListener { host.popToRoot() }
            if (iconBtnSendFeedback != null) {
                iconBtnSendFeedback!!.setTypeface(host.typefaceManager?.getTypefaceSafe("fontawesome"))
            }
            if (iconBtnSendFeedback != null) {
                iconBtnSendFeedback!!.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-paper-plane")
            }
            btnSendFeedback?.setOnClickListener {
                // validations first
                val feedback = getTextFromEdittext(this.feedbackEdit)
                // Feedback is the only required field; empty text comes back as null here, so a
                // toast is shown and nothing is sent.
                if (feedback == null) {
                    Toast.makeText(host, host.getString(R.string.toast_please_some_feedback), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                firebaseEvent("send_feedback")
                // create the action
                val emailAction = ACSendEmailAction(host)
                val feedbackName = getTextFromEdittext(nameEdit)
                val feedbackPhone = getTextFromEdittext(phoneEdit)
                val feedbackEmail = getTextFromEdittext(emailEdit)
                val feedbackText = getTextFromEdittext(this.feedbackEdit)
                // Each optional field adds a labelled line followed by two HTML breaks. For
                // example, name "Sam" with empty phone and email and feedback "Hi" gives "Name:
                // Sam<br/><br/>Feedback: Hi".
                var message = if (feedbackName != null) "Name: $feedbackName<br/><br/>" else ""
                message += if (feedbackPhone != null) "Phone: $feedbackPhone<br/><br/>" else ""
                message += if (feedbackEmail != null) "Email: $feedbackEmail<br/><br/>" else ""
                message += "Feedback: $feedbackText"
                // send it
                val appName = host.getString(R.string.app_name)
                var emailSubject = ""
                try {
                    // The subject is the app name, the installed version name and "Feedback", for
                    // example "App 1.2 Feedback". If the package lookup fails, the version is
                    // dropped.
                    val pInfo = host.getPackageManager().getPackageInfo(host.getPackageName(), 0)
                    emailSubject = appName + " " + pInfo.versionName + " Feedback"
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.e(TAG, "unable to get version name")
                    emailSubject = "$appName Feedback"
                }
                val recipient = extraRecipient
                // The recipient is read when Send is tapped, so extraRecipient must be set before
                // then. Null or empty adds no To address.
                if (!recipient.isNullOrEmpty()) {
                    emailAction.addToRecipient(recipient)
                }
                emailAction.subject = emailSubject
                emailAction.message = message
                emailAction.execute()
            }
        }
        return rootView
    }

    private fun getTextFromEdittext(editText: EditText?): String? {
        var editTextString: String? = null
        // A null view, null text or empty text makes this comparison true, so the method returns
        // null. Text with only spaces is not empty and is returned as it is.
        if (editText?.text?.isEmpty() != false) {
            return null
        }
        if (editText?.text != null) {
            editTextString = editText.text.toString()
        }
        return editTextString
    }

    override fun onStart() {
        super.onStart()
        // The screen view is logged on every start, using the analytics name from resources. When
        // there is no host, null is passed.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_feedback))
    }

    private inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v is EditText) {
                v.isCursorVisible = hasFocus
            }
        }
    }

    companion object {

        /**
         * Used as the log tag when the version name cannot be read.
         */
        private const val TAG = "CCFragFeedback"
        const val VIEW_NAME = "CCFeedback"
    }
}
