/*
 * Lets the user enter or edit one pharmacy contact, a name and a phone number, which are read from
 * and saved through the host activity. onCreateView inflates the shared contact layout, caches its
 * widgets, sets the icon glyphs and wires the listeners. onResume then sets the tagline and hints
 * and fills the fields from any stored pharmacy, so they show stored data each time the screen
 * comes back. The save button checks both fields with hasEnteredSomething, logs an analytics
 * event, hands a new SCEPharmacy to the host and goes back; otherwise it shows a toast.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEPharmacy

class CCFragCreatePharmacy : CCBaseFragment() {

    private var parent: LinearLayout? = null
    private var msgTop: TextView? = null

    private var iconBtnSaveContact: TextView? = null
    private var iconBtnCancel: TextView? = null

    private var groupName: RelativeLayout? = null
    private var groupPhone: RelativeLayout? = null

    private var btnSaveContact: LinearLayout? = null
    private var btnCancel: LinearLayout? = null

    private var nameEdit: EditText? = null
    private var phoneEdit: EditText? = null

    /**
     * Holds the pharmacy read from the host in onResume; after a successful save it is replaced by
     * the newly built object.
     */
    internal var pharmacy: SCEPharmacy? = null

//*****************************************************************************/
// class section
//*****************************************************************************/

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // api requires this call
        super.onCreateView(inflater, container, savedInstanceState)

        // load layout
        val view = inflater.inflate(R.layout.ac_frag_contact_create, container, false)

        // sanity tests
        val host = ccHost ?: return view

        // Everything from here on needs the host; if ccHost was null the bare inflated view was
        // already returned, with all widget fields still null and no listeners attached.
        val title = host.getString(R.string.title_create_contact)
        this.title = title

        // widgets
        parent = view.findViewById(R.id.section_input)
        msgTop = view.findViewById(R.id.msg_top)

        iconBtnSaveContact = view.findViewById(R.id.btn_save_contact_icon)
        iconBtnCancel = view.findViewById(R.id.btn_cancel_icon)

        groupName = view.findViewById(R.id.group_name)
        groupPhone = view.findViewById(R.id.group_phone)

        btnSaveContact = view.findViewById(R.id.btn_save_contact)
        btnCancel = view.findViewById(R.id.btn_cancel)

        nameEdit = view.findViewById(R.id.edit_name)
        phoneEdit = view.findViewById(R.id.edit_phone)

        // icons
        if (iconBtnSaveContact != null) {
            // The font and the glyph are set under separate null checks; the glyph text is looked
            // up in the FontAwesome icon set and goes with the font applied here.
            iconBtnSaveContact!!.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
        }
        if (iconBtnSaveContact != null) {
            iconBtnSaveContact!!.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-circle-right")
        }

        if (iconBtnCancel != null) {
            iconBtnCancel!!.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
        }
        if (iconBtnCancel != null) {
            iconBtnCancel!!.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-times")
        }

        // setup listeners
        val phone = phoneEdit
        if (phone != null) {
            // The formatter rewrites the digits as they are typed, so the saved phone string keeps
            // any separators it inserted.
            phone.addTextChangedListener(PhoneNumberFormattingTextWatcher())
            phone.onFocusChangeListener = MyFocusChangeListener()

            // On any editor action, such as Done, focus moves to the input section and the
            // keyboard is hidden; returning false leaves the action unconsumed, so default
            // handling still runs.
            phone.setOnEditorActionListener { v, actionId, event ->
                parent?.requestFocus()
                host.hideKeyboard(host, phone)
                false
            }
        }

        // setup/wireup button click events
        if (btnSaveContact != null) {
            btnSaveContact!!.setOnClickListener {
                // sanity tests
                var saved = false
                val nameEditOrNull = nameEdit
                val phoneEditOrNull = phoneEdit

                // make sure name is present
                if (nameEditOrNull != null && hasEnteredSomething(nameEditOrNull)) {

                    // make sure phone number is present
                    if (phoneEditOrNull != null && hasEnteredSomething(phoneEditOrNull)) {
                        firebaseEvent(
                                "update_meds",
                                Pair ("type", host.getString(R.string.analytics_event_value_save)),
                                Pair ("field", host.getString(R.string.analytics_event_value_pharmacy)))

                        // update pharmacy
                        val p = SCEPharmacy()
                        // Text is stored exactly as typed, with no trimming, so leading or
                        // trailing spaces and formatter punctuation are kept.
                        p.name = nameEditOrNull.text.toString()
                        p.phone = phoneEditOrNull.text.toString()
                        host.savePharmacy(p)

                        // now end task
                        host.onBackPressed()
                        pharmacy = p
                        saved = true
                    }
                }

                if (!saved) {
                    toast(host.getString(R.string.toast_please_enter_valid_name_number))
                }
            }
        }

        if (btnCancel != null) {
            btnCancel!!.setOnClickListener {
                host.onBackPressed()
            }
        }

        // final result
        return view
    }

    /**
     * Returns true as soon as it finds a character other than the space ' '; for example "  "
     * gives false, and " a" gives true at index 1. Only the plain space counts as blank, so a
     * field holding only a tab counts as filled.
     */
    private fun hasEnteredSomething(editText: EditText): Boolean {
        if (editText.text == null) return false
        if (editText.text.toString() == "") return false

        // check for spaces
        val name = editText.text.toString()
        val count = name.length
        if (count > 0) {
            var i = 0
            do {
                if (name[i++] != ' ') return true
            } while (i < count)
            return false
        }

        return false
    }

    override fun onResume() {
        super.onResume()

        // sanity test
        val host = ccHost ?: return

        // tagline
        if (msgTop != null) {
            // The tagline is set on every resume, not in onCreateView, so it is applied again each
            // time the screen returns.
            msgTop!!.text = host.getString(R.string.tagline_create_pharmacy)
        }

        // read in pharmacy
        pharmacy = host.getPharmacy()

        // update widgets
        nameEdit?.hint = host.getString(R.string.label_pharmacy_name)
        phoneEdit?.hint = host.getString(R.string.hint_phone_number)

        // load pharmacy
        if (pharmacy != null) {
            // The fields are refilled on every resume from the pharmacy just read from the host,
            // so text typed before leaving is replaced by the stored values; when there is no
            // stored pharmacy the fields keep whatever they already hold.
            nameEdit?.setText(pharmacy?.name)
            phoneEdit?.setText(pharmacy?.phone)
        }
    }

    override fun onStart() {
        super.onStart()

        // The screen view is logged on every start; if ccHost is null the name passed is null.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_pharmacy_create_contact))
    }

    /**
     * Shows the cursor only while the EditText has focus and ignores other view types; it is
     * attached only to the phone field.
     */
    private inner class MyFocusChangeListener : View.OnFocusChangeListener {

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            when ( v ) {
                is EditText -> {
                    v.isCursorVisible = hasFocus
                }
            }
        }
    }
}
