/*
 * Edits one health profile (name, date of birth, gender and a "set as me" switch) and then creates
 * or updates it in an SCEHealthProfileList that is reloaded on every resume and saved through the
 * host. onCreateView binds the views and wires the base handlers. onResume picks new-profile or
 * existing-profile mode from healthProfileId and the loaded list, then fills the fields. For
 * complete profiles it calls addLiveListeners, so each edit writes straight into healthProfile and
 * marks unsaved changes. The newChanges flag, changed only through setNewChanges, dims or restores
 * the save button and puts the back action and the doctors and medications screens behind a
 * discard dialog. The gender buttons use CompositeOnClickListener so live handlers can run after
 * the selection handler.
 */
package com.velvetro.ccframework.fragment

import android.app.Activity
import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.util.CCNumberUtil
import java.text.DateFormatSymbols
import java.util.Calendar

open class CCFragProfile : CCBaseFragment() {
    /**
     * Id of the profile to show; onResume treats null as a new profile. It is set from outside
     * through setHealthProfileId and again after each save, so the next onResume finds the stored
     * entry.
     */
    internal var healthProfileId: String? = null
    /**
     * Profile that the live listeners write into, assigned in onResume from the loaded list; when
     * it is non-null, save takes the update path instead of creating a profile.
     */
    internal var healthProfile: SCEHealthProfile? = null
    /**
     * Replaced by a freshly loaded list on every onResume, so a save always works on the list as
     * last read from storage.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    /**
     * Takes focus when the keyboard action fires, which pulls focus off the name field.
     */
    private var parent: LinearLayout? = null
    protected var btnSave: LinearLayout? = null
    protected var btnCancel: LinearLayout? = null
    protected var btnCancelIcon: TextView? = null
    protected var btnRemoveProfile: LinearLayout? = null
    protected var btnRemoveProfileIcon: TextView? = null
    protected var btnPrivacyPolicy: LinearLayout? = null
    protected var btnPrivacyPolicyIcon: TextView? = null
    protected var btnDoctorsDentists: RelativeLayout? = null
    protected var btnDoctorsDentistsDisclosure: TextView? = null
    protected var btnMedsAllergies: RelativeLayout? = null
    protected var btnMedsAllergiesDisclosure: TextView? = null
    protected var msgBottom: TextView? = null
    protected var btnSaveIcon: TextView? = null
    protected var maleBtn: TextView? = null
    protected var femaleBtn: TextView? = null
    protected var anyBtn: TextView? = null
    protected var calendarIcon: TextView? = null
    protected var setAsMe: Switch? = null
    protected var dateOfBirthLabel: TextView? = null
    protected var dateOfBirth: TextView? = null
    protected var dateOfBirthGroup: RelativeLayout? = null
    protected var nameEdit: EditText? = null
    protected var nameEditLabel: TextView? = null
    protected var nameGroup: RelativeLayout? = null
    protected var nameWarning: TextView? = null
    protected var dateOfBirthWarning: TextView? = null
    protected var genderWarning: TextView? = null
    protected var privacyPolicyUrl: String? = null
    /**
     * Selected birth date. mMonth is zero-based like Calendar.MONTH, and all three start at
     * today's date; they seed the picker and are passed to formatAndSetBirthdate on save.
     */
    protected var mYear = 0
    protected var mMonth = 0
    protected var mDay = 0
    protected var strMonth: String? = null
    /**
     * Set only by the date picker callback or by fillFieldsWithProfileData for complete profiles,
     * so the hint showing today's date does not count as an entry.
     */
    protected var hasEnteredDateOfBirth = false
    protected var hasEnteredGender = false
    /**
     * Last gender chosen with the segmented buttons; save copies it into the profile, and the live
     * gender listeners copy it into healthProfile.
     */
    internal var workingGender: SCEHealthProfile.GenderType? = null
    /**
     * Unsaved-edits flag; change it only through setNewChanges so the save button state stays in
     * step.
     */
    private var newChanges = false
    protected var sectionRowBtns: LinearLayout? = null
    internal var btnAlertDiscard: TextView? = null
    internal var btnAlertCancel: TextView? = null
    /**
     * Each composite gets its segmentedSelect handler registered first in onCreateView, so
     * handlers added later by addLiveListeners read a workingGender that is already updated.
     */
    internal var compositeListenerMale: CompositeOnClickListener? = null
    internal var compositeListenerFemale: CompositeOnClickListener? = null
    internal var compositeListenerAny: CompositeOnClickListener? = null
    /**
     * Binds every view and wires every handler only when ccHost is non-null; without a host the
     * inflated layout is returned with nothing wired and no title set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.ac_frag_profile, container, false)
        val ccHost: CCHostActivity? = this.ccHost
        if (ccHost != null) {
            title = ccHost.getString(R.string.title_new_profile)
            privacyPolicyUrl = ccHost.ccAppConfig?.privacy_policy_url
            parent = view.findViewById(R.id.cells) as LinearLayout?
            nameEdit = view.findViewById(R.id.name_edit) as EditText?
            nameEditLabel = view.findViewById(R.id.name_edit_label) as TextView?
            nameGroup = view.findViewById(R.id.name) as RelativeLayout?
            dateOfBirthGroup = view.findViewById(R.id.date_of_birth) as RelativeLayout?
            dateOfBirth = view.findViewById(R.id.date_of_birth_edit) as TextView?
            dateOfBirthLabel = view.findViewById(R.id.date_of_birth_label) as TextView?
            calendarIcon = view.findViewById(R.id.icon_calendar) as TextView?
            maleBtn = view.findViewById(R.id.male_button) as TextView?
            femaleBtn = view.findViewById(R.id.female_button) as TextView?
            anyBtn = view.findViewById(R.id.any_button) as TextView?
            setAsMe = view.findViewById(R.id.set_primary_edit) as Switch?
            nameWarning = view.findViewById(R.id.name_warning) as TextView?
            dateOfBirthWarning = view.findViewById(R.id.date_of_birth_warning) as TextView?
            genderWarning = view.findViewById(R.id.gender_warning) as TextView?
            btnSave = view.findViewById(R.id.btn_save) as LinearLayout?
            btnSaveIcon = view.findViewById(R.id.btn_save_icon) as TextView?
            btnPrivacyPolicy = view.findViewById(R.id.btn_privacy_policy) as LinearLayout?
            btnPrivacyPolicyIcon = view.findViewById(R.id.btn_privacy_policy_icon) as TextView?
            btnCancel = view.findViewById(R.id.btn_cancel) as LinearLayout?
            btnCancelIcon = view.findViewById(R.id.btn_cancel_icon) as TextView?
            btnRemoveProfile = view.findViewById(R.id.btn_remove_profile) as LinearLayout?
            btnRemoveProfileIcon = view.findViewById(R.id.btn_remove_profile_icon) as TextView?
            sectionRowBtns = view.findViewById(R.id.section_row_buttons) as LinearLayout?
            btnDoctorsDentists = view.findViewById(R.id.doctors_and_dentists) as RelativeLayout?
            btnDoctorsDentistsDisclosure = view.findViewById(R.id.doctors_and_dentists_disclosure) as TextView?
            btnMedsAllergies = view.findViewById(R.id.meds_and_allergies) as RelativeLayout?
            btnMedsAllergiesDisclosure = view.findViewById(R.id.meds_and_allergies_disclosure) as TextView?
            msgBottom = view.findViewById(R.id.msg_bottom) as TextView?
            nameGroup?.setOnClickListener { focusNameField() }
            // Shows the text cursor only while the name field has focus.
            nameEdit?.setOnFocusChangeListener(MyFocusChangeListener())
            // Moves focus away and hides the keyboard on any editor action; returning false leaves
            // the default handling in place.
            nameEdit?.setOnEditorActionListener(TextView.OnEditorActionListener { textView, i, keyEvent ->
                parent?.requestFocus()
                val acHost: ACHostActivity? = this.acHost
                if (acHost != null) {
                    acHost.hideKeyboard(acHost, nameEdit)
                }
                false
            })
            calendarIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            calendarIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-calendar")
            // get current date
            val currentDate: Calendar = Calendar.getInstance()
            // Seeds the date from today. With mMonth 2, the hint reads the third short month name,
            // then the day and year, in the form "Mon D, YYYY".
            mYear = currentDate.get(Calendar.YEAR)
            mMonth = currentDate.get(Calendar.MONTH)
            strMonth = getMonth(mMonth)
            mDay = currentDate.get(Calendar.DAY_OF_MONTH)
            dateOfBirth?.hint = "$strMonth $mDay, $mYear"
            // Opens the picker at the stored date and stores the pick with the month zero-based.
            // For complete profiles, addLiveListeners replaces this handler with one that also
            // updates healthProfile.
            dateOfBirthGroup?.setOnClickListener {
                val dialog = DatePickerDialog(ccHost, { view, year, month, dayOfMonth ->
                    dateOfBirth?.text = "${getMonth(month)} $dayOfMonth, $year"
                    mMonth = month
                    mDay = dayOfMonth
                    mYear = year
                    hasEnteredDateOfBirth = true
                }, mYear, mMonth, mDay)
                // Capping the picker at the current time rules out future birth dates.
                dialog.datePicker.maxDate = System.currentTimeMillis()
                dialog.show()
            }

            // The selection handler only updates the buttons and workingGender; it never touches
            // healthProfile.
            compositeListenerMale = CompositeOnClickListener()
            compositeListenerMale?.registerListener {
                segmentedSelectMale()
            }
            maleBtn?.setOnClickListener(compositeListenerMale)

            compositeListenerFemale = CompositeOnClickListener()
            compositeListenerFemale?.registerListener {
                segmentedSelectFemale()
            }
            femaleBtn?.setOnClickListener(compositeListenerFemale)

            compositeListenerAny = CompositeOnClickListener()
            compositeListenerAny?.registerListener {
                segmentedSelectAny()
            }
            anyBtn?.setOnClickListener(compositeListenerAny)

            btnSaveIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnSaveIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME,"fa-chevron-circle-right")
            btnSave?.setOnClickListener {
                // Saving needs a non-blank name, a picked date and a chosen gender; if any is
                // missing, only the warning labels change.
                if (hasEnteredName() == true &&
                        hasEnteredDateOfBirth() == true &&
                        hasEnteredGender() == true) {
                    // create information
                    if (healthProfile != null) {
                        // The update path copies the name from nameEdit, as for a new profile.
                        healthProfile?.let {
                            it.name = nameEdit?.text.toString()
                            // The update path first logs an analytics event, then rewrites every
                            // field from the form and marks the profile complete.
                            firebaseEvent("update_profile",
                                        "field" to ccHost.getString(R.string.analytics_event_value_name_gender_birthdate))
                            it.formatAndSetBirthdate(mYear, mMonth, mDay)
                            // isSelf follows the switch in both directions, so saving with the
                            // switch off clears an earlier self flag.
                            if (setAsMe?.isChecked() == true) {
                                it.isSelf = true
                            }
                            else {
                                it.isSelf = false
                            }
                            it.gender = workingGender
                            it.isComplete = true
                            // The id is kept so the onResume that runs after save can find this
                            // profile in the reloaded list.
                            healthProfileId = it.id
                            healthProfileList?.updateHealthProfile(it)
                            // Clearing the flag here also dims the save button until the next live
                            // edit.
                            setNewChanges(false)
                            Toast.makeText(ccHost,ccHost.getString(R.string.toast_profile_updated),Toast.LENGTH_SHORT).show()
                        }
                    }
                    else {
                        firebaseEvent("create_profile",
                                "from_module" to ccHost.getString(R.string.analytics_event_value_profiles))
                        val profile: SCEHealthProfile = SCEHealthProfile()
                        // A new profile gets a generated id, which is copied into healthProfileId.
                        // Because the profile is saved as complete, the onResume below reopens it
                        // in existing-profile mode.
                        profile.id = CCNumberUtil.generateId()
                        healthProfileId = profile.id
                        profile.name = nameEdit?.text.toString()
                        profile.formatAndSetBirthdate(mYear, mMonth, mDay)
                        if (setAsMe?.isChecked() == true) {
                            profile.isSelf = true
                        }
                        else {
                            profile.isSelf = false
                        }
                        profile.gender = workingGender
                        profile.isComplete = true
                        healthProfileList?.addHealthProfile(profile)
                        setNewChanges(false)
                    }
                    // Persists the list, then runs onResume directly to reload it. After a create,
                    // healthProfile is still null, so onResume takes its lookup branch, shows
                    // existing mode, adds live listeners and assigns healthProfile.
                    healthProfileList?.save(ccHost)
                    onResume()
                }
                else {
                    // Each warning is set on its own, so only the failing fields are flagged and
                    // earlier warnings clear once their field is filled.
                    if (hasEnteredName() == false) {
                        nameWarning?.visibility = View.VISIBLE
                    }
                    else {
                        nameWarning?.visibility = View.GONE
                    }
                    if (hasEnteredDateOfBirth() == false) {
                        dateOfBirthWarning?.visibility = View.VISIBLE
                    }
                    else {
                        dateOfBirthWarning?.visibility = View.GONE
                    }
                    if (hasEnteredGender() == false) {
                        genderWarning?.visibility = View.VISIBLE
                    }
                    else {
                        genderWarning?.visibility = View.GONE
                    }
                }
            }
            btnPrivacyPolicyIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnPrivacyPolicyIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME,"fa-info-circle")
            btnPrivacyPolicy?.setOnClickListener {
                // Opens the configured privacy URL through the host's URL action; the value comes
                // from ccAppConfig and may be null.
                val action = ACOpenURLAction(ccHost)
                action.url = privacyPolicyUrl
                action.execute()
            }

            btnCancelIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnCancelIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME,"fa-times")
            btnCancel?.setOnClickListener {
                // Cancel goes through the host's back handling, not the left nav action, so it
                // shows no discard check.
                ccHost.onBackPressed()
            }

            btnRemoveProfileIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnRemoveProfileIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME,"fa-user-times")

            btnRemoveProfile?.setOnClickListener {
                // Removal needs confirmation, and the remove button acts only when both
                // healthProfile and the list exist. It then removes the profile, saves and goes
                // back; otherwise the dialog just closes.
                val dialog = MaterialDialog(ccHost)
                        .title(R.string.alert_remove_confirm_profile_title)
                        .message(R.string.alert_remove_confirm_profile_message)
                        .positiveButton(R.string.alert_btn_remove, click = {
                            firebaseEvent("remove_profile")
                            healthProfile?.let { healthProfile ->
                                if (healthProfileList != null) {
                                    healthProfileList?.removeHealthProfile(healthProfile)
                                    healthProfileList?.save(ccHost)
                                    ccHost.onBackPressed()
                                }
                            }
                        })
                        .negativeButton(R.string.alert_btn_cancel, click = { it.dismiss() })
                dialog.show()
            }
            // open CCFragDoctorsSpecialists on btnDoctorsAndDentists click
            btnDoctorsDentistsDisclosure?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnDoctorsDentistsDisclosure?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME,"fa-angle-right")
            btnDoctorsDentists?.setOnClickListener {
                // With no unsaved changes the doctors screen is pushed at once; otherwise the
                // discard dialog runs the same push only if the user discards. The profile id
                // falls back to "0" when healthProfile is null.
                if (areNewChanges() == false) {
                    val doctorsDentistsFrag = CCFragDoctorsSpecialists()
                    doctorsDentistsFrag.setHealthProfileId(healthProfile?.id ?: "0")
                    ccHost.showFragment(doctorsDentistsFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                }
                else {
                    warnInsteadOfLeaving(object : ACNavBarAction {
                        override fun onAction() {
                            val doctorsDentistsFrag = CCFragDoctorsSpecialists()
                            doctorsDentistsFrag.setHealthProfileId(healthProfile?.id ?: "0")
                            ccHost.showFragment(doctorsDentistsFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        }
                    })
                }
            }
            // open CCFragMedsAllergies on btnMeds&Allergies click
            btnMedsAllergiesDisclosure?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnMedsAllergiesDisclosure?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME,"fa-angle-right")
            btnMedsAllergies?.setOnClickListener {
                // The analytics event is logged before the unsaved-change check, so it is recorded
                // even when the user then cancels the discard dialog.
                firebaseEvent("view_medication_list",
                        "from_module" to ccHost.getString(R.string.analytics_event_value_profiles))
                if (areNewChanges() == false) {
                    val medsAllergiesFrag = CCFragMedsAllergies()
                    // This screen takes healthProfileId rather than healthProfile's id, again with
                    // "0" when it is null.
                    medsAllergiesFrag.setHealthProfileId(healthProfileId ?: "0")
                    ccHost.showFragment(medsAllergiesFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                }
                else {
                    warnInsteadOfLeaving(object : ACNavBarAction {
                        override fun onAction() {
                            val medsAllergiesFrag = CCFragMedsAllergies()
                            medsAllergiesFrag.setHealthProfileId(healthProfileId ?: "0")
                            ccHost.showFragment(medsAllergiesFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        }
                    })
                }
            }

            // In base mode the switch only hides the keyboard; addLiveListeners replaces this
            // listener for complete profiles.
            setAsMe?.setOnCheckedChangeListener { compoundButton, b ->
                val acHost = this.acHost
                if (acHost != null) {
                    acHost.hideKeyboard(acHost, nameEdit)
                }
            }
        }
        return view
    }
    /**
     * Returns the short month name for a zero-based index from the default locale's symbols.
     * Callers pass values from Calendar.MONTH or DatePickerDialog, which are 0 to 11.
     */
    fun getMonth(month: Int): String {
        return DateFormatSymbols().getShortMonths().get(month)
    }

    /**
     * The name is always copied, but the switch, gender and date are filled only for complete
     * profiles. A null gender shows as ANY. This calls the segmentedSelect methods directly, not
     * the composite listeners, so filling never marks changes.
     */
    protected fun fillFieldsWithProfileData(profile: SCEHealthProfile) {
        nameEdit?.setText(profile.name)
        if (profile.isComplete == true) {
            setAsMe?.setChecked(profile.isSelf)
            segmentedSelect(profile.gender ?: SCEHealthProfile.GenderType.ANY)
            dateOfBirth?.text = "${getMonth(profile.month)} ${profile.day}, ${profile.year}"
            mYear = profile.year
            mDay = profile.day
            mMonth = profile.month
            hasEnteredDateOfBirth = true
        }
    }

    protected fun focusNameField() {
        // Focuses the name field and asks for the soft keyboard; bound to taps on the whole name
        // row.
        nameEdit?.requestFocus()
        showKeyboard()
    }

    protected fun segmentedSelect(gender: SCEHealthProfile.GenderType) {
        // Routes a stored gender to the matching selection method so the button state and
        // workingGender change together.
        when(gender) {
            SCEHealthProfile.GenderType.MALE -> segmentedSelectMale()
            SCEHealthProfile.GenderType.FEMALE -> segmentedSelectFemale()
            SCEHealthProfile.GenderType.ANY -> segmentedSelectAny()
        }
    }

    protected fun segmentedSelectMale() {
        // Hides the keyboard, marks this button selected with the contrast color and resets the
        // other two to the primary color. Colors change only when ccHost exists, but the flags and
        // workingGender are always set.
        val acHost: ACHostActivity? = this.acHost
        if (acHost != null) {
            acHost.hideKeyboard(acHost, nameEdit)
        }
        maleBtn?.isSelected = true
        femaleBtn?.isSelected = false
        anyBtn?.isSelected = false
        val ccHost = this.ccHost
        if (ccHost != null) {
            maleBtn?.setTextColor(ContextCompat.getColor(ccHost,R.color.primaryContrast))
            femaleBtn?.setTextColor(ContextCompat.getColor(ccHost,R.color.primary))
            anyBtn?.setTextColor(ContextCompat.getColor(ccHost,R.color.primary))
        }
        hasEnteredGender = true
        workingGender = SCEHealthProfile.GenderType.MALE
    }

    protected fun segmentedSelectFemale() {
        // Same steps as segmentedSelectMale with the female button as the selected one.
        val acHost: ACHostActivity? = this.acHost
        if (acHost != null) {
            acHost.hideKeyboard(acHost, nameEdit)
        }
        femaleBtn?.isSelected = true
        maleBtn?.isSelected = false
        anyBtn?.isSelected = false
        val ccHost = this.ccHost
        if (ccHost != null) {
            femaleBtn?.setTextColor(ContextCompat.getColor(ccHost,R.color.primaryContrast))
            maleBtn?.setTextColor(ContextCompat.getColor(ccHost,R.color.primary))
            anyBtn?.setTextColor(ContextCompat.getColor(ccHost,R.color.primary))
        }
        hasEnteredGender = true
        workingGender = SCEHealthProfile.GenderType.FEMALE
    }

    protected fun segmentedSelectAny() {
        // Same steps as segmentedSelectMale with the any button as the selected one.
        val acHost: ACHostActivity? = this.acHost
        if (acHost != null) {
            acHost.hideKeyboard(acHost, nameEdit)
        }
        anyBtn?.isSelected = true
        maleBtn?.isSelected = false
        femaleBtn?.isSelected = false
        val ccHost = this.ccHost
        if (ccHost != null) {
            anyBtn?.setTextColor(ContextCompat.getColor(ccHost,R.color.primaryContrast))
            maleBtn?.setTextColor(ContextCompat.getColor(ccHost,R.color.primary))
            femaleBtn?.setTextColor(ContextCompat.getColor(ccHost,R.color.primary))
        }
        hasEnteredGender = true
        workingGender = SCEHealthProfile.GenderType.ANY
    }

    protected fun showKeyboard() {
        // The safe cast leaves imm null when there is no host, and the keyboard request is then
        // skipped.
        val imm = ccHost?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(nameEdit,0)
    }

    // show views when in "new profile mode"
    fun showViewsForNewProfile() {
        // New-profile mode hides profile removal, the row of sub-screen buttons and the bottom
        // message, and shows cancel instead.
        btnRemoveProfile?.setVisibility(View.GONE)
        sectionRowBtns?.setVisibility(View.GONE)
        msgBottom?.setVisibility(View.GONE)
        btnCancel?.setVisibility(View.VISIBLE)
    }

    // show views when in "existing profile mode"
    fun showViewsForExistingProfile() {
        // Existing-profile mode reverses the new-profile visibility, clears the warnings, sets the
        // title and clears newChanges, which dims the save button.
        btnRemoveProfile?.setVisibility(View.VISIBLE)
        sectionRowBtns?.setVisibility(View.VISIBLE)
        msgBottom?.setVisibility(View.VISIBLE)
        btnCancel?.setVisibility(View.GONE)
        hideAllWarningLabels()
        ccHost?.setTitle(getString(R.string.title_health_profile))
        setNewChanges(false)
    }

    protected fun addLiveListeners() {
        // Makes each edit write straight into healthProfile and enable save. The date handler and
        // switch listener replace the earlier ones, while the gender handlers are appended to the
        // composites, so every call adds one more gender handler to each.
        nameEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Edits count only while the name has a non-space character, so clearing the field
                // neither updates the profile name nor marks changes.
                if (hasEnteredName() == true) {
                    healthProfile?.name = s.toString()
                    setNewChanges(true)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        ccHost?.let { host ->
            dateOfBirthGroup?.setOnClickListener {
                val dialog = DatePickerDialog(host, { view, year, month, dayOfMonth ->
                    dateOfBirth?.text = "${getMonth(month)} $dayOfMonth, $year"
                    mMonth = month
                    mDay = dayOfMonth
                    mYear = year
                    hasEnteredDateOfBirth = true
                    // Besides the fields, the live date handler writes the birth date into
                    // healthProfile and marks the change.
                    healthProfile?.formatAndSetBirthdate(mYear, mMonth, mDay)
                    setNewChanges(true)
                }, mYear, mMonth, mDay)
                dialog.datePicker.maxDate = System.currentTimeMillis()
                dialog.show()
            }
        }
        // Runs after segmentedSelectMale in the same composite, so workingGender already holds
        // MALE when it is copied.
        compositeListenerMale?.registerListener {
            healthProfile?.gender = workingGender
            setNewChanges(true)
        }
        compositeListenerFemale?.registerListener {
            healthProfile?.gender = workingGender
            setNewChanges(true)
        }
        compositeListenerAny?.registerListener {
            healthProfile?.gender = workingGender
            setNewChanges(true)
        }

        // Replaces the base switch listener; the new isSelf value goes into healthProfile at once.
        setAsMe?.setOnCheckedChangeListener { compoundButton, isChecked ->
            val acHost: ACHostActivity? = this.acHost
            if (acHost != null) {
                acHost.hideKeyboard(acHost, nameEdit)
            }
            healthProfile?.isSelf = isChecked
            setNewChanges(true)
        }
    }

    protected fun hasEnteredName(): Boolean {
        // Returns true as soon as any character other than ' ' is found; "  a" gives true at index
        // 2 and "   " gives false. Only the plain space is treated as blank, so tabs count as
        // content.
        return if (nameEdit?.text.isNullOrEmpty() == false) {
            val itemName: String = nameEdit?.text.toString()
            // check if string contains only spaces!
            val nameLength: Int = itemName.length
            var count = 0
            // The outer empty check already ensures a positive length; this guard keeps the
            // do-while from reading index 0 of an empty string.
            if (nameLength > 0) {
                do {
                    val c: Char = itemName.get(count++)
                    if (c != ' ') return true
                } while (count < nameLength)
            }
            false
        } else {
            false
        }
    }

    protected fun hasEnteredDateOfBirth(): Boolean {
        // True once a date was picked or filled from a complete profile; it is never reset back to
        // false.
        return hasEnteredDateOfBirth
    }

    protected fun hasEnteredGender(): Boolean {
        // True once any gender button was selected or filled; it is never reset back to false.
        return hasEnteredGender
    }

    protected fun hideAllWarningLabels() {
        // Hides all three warnings; called when switching to existing-profile mode.
        nameWarning?.visibility = View.GONE
        dateOfBirthWarning?.visibility = View.GONE
        genderWarning?.visibility = View.GONE
    }

    fun setHealthProfileId(healthProfileId: String) {
        // Set before the fragment is shown so onResume knows which profile to load; a null id
        // means a new profile.
        this.healthProfileId = healthProfileId
    }

    override fun onPause() {
        super.onPause()
        val ccHost = this.ccHost
        if (ccHost != null) {
            // While paused, the left nav action becomes a plain back with no discard check;
            // onResume puts the checked version back.
            ccHost.setLeftNavAction(object : ACNavBarAction {
                override fun onAction() {
                    ccHost?.onBackPressed()
                }
            })
        }
    }

    /**
     * Reloads the list and chooses the mode: a null id gives new mode with the fields untouched; a
     * stored complete profile gives existing mode with live listeners; a missing or incomplete one
     * gives new mode with only the name filled.
     */
    override fun onResume() {
        super.onResume()
        val ccHost = this.ccHost
        if (ccHost != null) {
            healthProfileList = SCEHealthProfileList()
            healthProfileList?.load(ccHost)
            if (healthProfileId == null) {
                Log.i(TAG, "healthProfileId == null, setting as new")
                showViewsForNewProfile()
                firebaseScreenView(ccHost.getString(R.string.analytics_screen_create_profile))
            }
            else {
                firebaseScreenView(ccHost.getString(R.string.analytics_screen_health_profile))
                val currentProfile: SCEHealthProfile? = healthProfile
                val hpFromListWithId: SCEHealthProfile? = healthProfileList?.getHealthProfile(healthProfileId)
                // If the in-memory profile matches the stored one exactly, it is reused and not
                // replaced, and the form is refilled from it.
                if (hpFromListWithId != null && currentProfile != null && currentProfile.isExactMatch(hpFromListWithId)) {
                    msgBottom?.text = ccHost.getFlexibleString(R.array.with_context_store_doctors, currentProfile)
                    showViewsForExistingProfile()
                    fillFieldsWithProfileData(currentProfile)
                    addLiveListeners()
                    setNewChanges(false)
                }
                else {
                    // When no exact match exists, the stored entry is looked up again. An
                    // incomplete one keeps new-profile mode, but assigning it to healthProfile
                    // below makes its save use the update path.
                    val profile = healthProfileList?.getHealthProfile(healthProfileId)
                    if (profile == null || !profile.isComplete) {
                        Log.i(TAG, "healthProfileId != null and isComplete == false, setting as new")
                        showViewsForNewProfile()
                        if (profile != null) {
                            fillFieldsWithProfileData(profile)
                        }
                    }
                    else {
                        Log.i(TAG, "healthProfileId != null and isComplete == true, setting as existing")
                        msgBottom?.text = ccHost.getFlexibleString(R.array.with_context_store_doctors, profile)
                        showViewsForExistingProfile()
                        fillFieldsWithProfileData(profile)
                        addLiveListeners()
                        setNewChanges(false)
                    }
                    // Assigned after the fields and listeners are set up; the listeners read
                    // healthProfile only when an event fires, so they see this value.
                    healthProfile = profile
                }
            }
            // Back from the nav bar asks before leaving when there are unsaved changes, otherwise
            // goes back straight away.
            ccHost.setLeftNavAction(object : ACNavBarAction {
                override fun onAction() {
                    if (areNewChanges() == true) {
                        warnInsteadOfLeaving(object : ACNavBarAction {
                            override fun onAction() {
                                ccHost.onBackPressed()
                            }
                        })
                    }
                    else {
                        ccHost.onBackPressed()
                    }
                }
            })
        }
    }

    // disable save button
    private fun disableSaveBtn() {
        // Half alpha (128 of 255) shows the disabled state, and setClickable(false) blocks taps.
        btnSave?.background?.setAlpha(128)
        btnSave?.setClickable(false)
    }

    // enable save button
    private fun enableSaveBtn() {
        // Full alpha and clickable again; called only from setNewChanges(true).
        btnSave?.background?.setAlpha(255)
        btnSave?.setClickable(true)
    }

    /**
     * Read by the navigation handlers to decide whether to show the discard dialog.
     */
    fun areNewChanges(): Boolean { // returns newChanges state
        Log.i(TAG, "areNewChanges(): $newChanges")
        return newChanges
    }

    /**
     * Updates the button state before storing the flag; with true the save button is restored,
     * with false it is dimmed.
     */
    fun setNewChanges(newChanges: Boolean) { // sets newChanges state
        Log.i(TAG, "setNewChanges: $newChanges")
        if (newChanges == true) {
            enableSaveBtn()
        }
        else {
            disableSaveBtn()
        }
        this.newChanges = newChanges
    }

    /**
     * Hides the keyboard and shows a discard dialog. Discard runs nextAction, and cancel closes
     * the dialog while leaving the unsaved edits in place. Without ccHost no dialog appears and
     * nextAction never runs.
     */
    private fun warnInsteadOfLeaving(nextAction: ACNavBarAction) {
        // get host activity
        val acHost: ACHostActivity? = this.acHost
        if (acHost != null) {
            acHost.hideKeyboard(acHost, nameEdit)
        }
        ccHost?.let {
            val dialog = MaterialDialog(it)
                    .title(R.string.alert_discard_title)
                    .positiveButton(R.string.alert_btn_discard, click = { nextAction.onAction() })
            dialog.negativeButton(R.string.alert_btn_cancel, click = { dialog -> dialog.dismiss() })
                    .show()
        }
    }

    /**
     * Toggles the cursor only for EditText views; other views passed in are ignored.
     */
    protected inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            if (view is EditText) {
                view.isCursorVisible = hasFocus
            }
        }
    }

    /**
     * Calls every registered listener in the order it was registered. Listeners can be added but
     * never removed, so a repeated registration runs again on each click.
     */
    inner class CompositeOnClickListener : View.OnClickListener {
        private val registeredListeners = ArrayList<View.OnClickListener>()
        fun registerListener(listener: View.OnClickListener) {
            registeredListeners.add(listener)
        }

        override fun onClick(view: View) {
            for (listener in registeredListeners) {
                listener.onClick(view)
            }
        }
    }

    companion object {
        /**
         * Tag used for the mode and newChanges log messages.
         */
        private const val TAG = "CCFragProfile"
    }
}
