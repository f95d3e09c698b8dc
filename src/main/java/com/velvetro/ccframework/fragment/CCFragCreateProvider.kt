/*
 * Lets the user enter a doctor's or dentist's name and phone number for one health profile and
 * stores it in the saved profile list. Callers set healthProfileId and providerType through the
 * two setters before the fragment starts, because onStart picks the analytics screen from them and
 * onResume picks the tagline and the provider to prefill. Any type other than PRIMARYCARE, null
 * included, takes the dentist branch. onResume reloads the whole SCEHealthProfileList and looks up
 * the profile; the save handler later writes the provider into that same cached profile and list,
 * saves the list and goes back. The layout, icons, phone formatting and blank-field checks match
 * the pharmacy screen.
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
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

class CCFragCreateProvider : CCBaseFragment() {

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
     * Key used in onResume to find the profile in the loaded list; it stays null until
     * setHealthProfileId is called.
     */
    internal var healthProfileId: String? = null
    /**
     * PRIMARYCARE selects the doctor strings; every other value, including null, selects the
     * dentist strings.
     */
    internal var providerType: SCEProvider.ProviderType? = null

    internal var provider: SCEProvider? = null
    internal var healthProfile: SCEHealthProfile? = null
    /**
     * Replaced with a freshly loaded instance on every resume; the save handler changes and saves
     * this same instance.
     */
    internal var healthProfileList: SCEHealthProfileList? = null

//*****************************************************************************/
// class section
//*****************************************************************************/

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // api requires this call
        super.onCreateView(inflater, container, savedInstanceState)

        // sanity tests
        val view = inflater.inflate(R.layout.ac_frag_contact_create, container, false)
        // If ccHost is null the bare view is returned with no widgets cached and no listeners
        // wired.
        val host = ccHost ?: return view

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
            phone.addTextChangedListener(PhoneNumberFormattingTextWatcher())
            phone.onFocusChangeListener = MyFocusChangeListener()

            // Any editor action moves focus to the input section and hides the keyboard; returning
            // false leaves the action unconsumed.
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
                        // The analytics field is the doctor value only for PRIMARYCARE; any other
                        // type, or none, reports dentist.
                        firebaseEvent(
                                "update_profile",
                                Pair ("field",
                                        host.getString(if (providerType === SCEProvider.ProviderType.PRIMARYCARE)
                                            R.string.analytics_event_value_doctor
                                        else
                                            R.string.analytics_event_value_dentist)))

                        // update health profile contacts, pharmacy, etc.
                        provider = SCEProvider()
                        // The new provider takes whatever type was set through setProviderType,
                        // which is null if the setter was never called.
                        provider?.type = providerType
                        if (provider != null) provider!!.name = nameEdit?.text.toString()
                        if (provider != null) provider!!.phone = phoneEdit?.text.toString()

                        // now update health profile chain
                        if (provider != null) {
                            // The provider is added to the profile cached in onResume; if no
                            // profile was found there, this step is skipped, but the list below is
                            // still saved and the screen still closes.
                            healthProfile?.addProvider(provider!!)
                        }
                        // The changed profile is pushed into the list through updateHealthProfile
                        // before the list is saved, so the save writes the list with this profile
                        // included.
                        healthProfile?.let { healthProfileList?.updateHealthProfile(it) }
                        healthProfileList?.save(host)

                        // now end task
                        host.onBackPressed()
                        // Only set when both fields pass, which suppresses the toast below.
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
     * Must be called before onResume, which reads the id to look up the profile.
     */
    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    /**
     * Must be called before onStart and onResume, which both branch on this value.
     */
    fun setProviderType(providerType: SCEProvider.ProviderType) {
        this.providerType = providerType
    }

    /**
     * True once any character other than ' ' appears; for example "   " is false and "  x" is
     * true, so whitespace other than the plain space still counts as input.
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

        // load health profile
        healthProfileList = SCEHealthProfileList()
        // The list is loaded again from host storage on every resume, and the instance from the
        // previous resume is dropped.
        healthProfileList?.load(host)
        healthProfile = healthProfileList?.getHealthProfile(healthProfileId)

        // bail out if health profile is null
        val p = healthProfile ?: return

        // load data
        if (providerType === SCEProvider.ProviderType.PRIMARYCARE) {
            // Reached only when the profile was found; with no profile the tagline stays unset and
            // the fields are not prefilled. The host builds the tagline from a string array
            // together with the profile.
            if (msgTop != null) {
                msgTop!!.text = host.getFlexibleString(R.array.with_context_enter_name_for_doctor, p)
            }
        } else {
            if (msgTop != null) {
                msgTop!!.text = host.getFlexibleString(R.array.with_context_enter_name_for_dentist, p)
            }
        }

        // Fields are prefilled only when a type is set and the profile already holds a provider of
        // that type; otherwise they keep their current text.
        providerType?.let {
            if (p.getProvider(it) != null) {
                nameEdit?.setText(p.getProvider(it)?.name)
                phoneEdit?.setText(p.getProvider(it)?.phone)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The screen name follows the same rule as the save event: doctor for PRIMARYCARE, dentist
        // otherwise; a null ccHost yields a null name.
        val resString =
                if (providerType === SCEProvider.ProviderType.PRIMARYCARE)
                    ccHost?.getString(R.string.analytics_screen_doctor_create_contact)
                else
                   ccHost?.getString(R.string.analytics_screen_dentist_create_contact)
        firebaseScreenView(resString)
    }

    /**
     * Shows the cursor only while the EditText has focus and ignores other views; it is attached
     * to the phone field only.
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
