/*
 * A modal screen for creating or editing a health profile, built on CCFragProfile, whose view
 * fields, date state and profile list it fills in and reads. onCreateView inflates the layout,
 * binds each view into those inherited fields and wires the icons, date picker, gender buttons and
 * navigation rows. onResume installs the save handler. That handler validates the form, creates or
 * updates an SCEHealthProfile, saves the list, logs an analytics event, reloads returnToFrag and
 * pops back. The date picker writes mYear, mMonth and mDay, and save reads them, so both share
 * that state. returnToFrag must be set before onStart for the caller-specific analytics to fire.
 */
package com.velvetro.ccframework.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProfileSelect
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.util.CCNumberUtil

import java.util.Calendar

class CCFragProfileModal : CCFragProfile() {

    /**
     * Close icon in the top bar, drawn as a FontAwesome glyph, that navigates back.
     */
    private var rightNav: TextView? = null
    private var btnSaveText: TextView? = null
    /**
     * Container of the form cells; it takes focus after the name editor's action so the name field
     * loses focus.
     */
    private var parent: LinearLayout? = null

    /**
     * The fragment that is reloaded after a successful save; its type also picks the analytics
     * labels. When it is null, nothing is reloaded and only the generic screen view is logged.
     */
    var returnToFrag: ACBaseFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.ac_frag_profile_modal, container, false)

        // Everything is bound only when ccHost exists; otherwise the bare inflated view is
        // returned with no listeners attached.
        ccHost?.let { ccHost ->
            privacyPolicyUrl = ccHost.ccAppConfig?.privacy_policy_url

            parent = rootView?.findViewById(R.id.cells)
            nameEdit = rootView?.findViewById(R.id.name_edit)
            nameEditLabel = rootView?.findViewById(R.id.name_edit_label)
            nameGroup = rootView?.findViewById(R.id.name)
            dateOfBirthGroup = rootView?.findViewById(R.id.date_of_birth)
            dateOfBirth = rootView?.findViewById(R.id.date_of_birth_edit)
            dateOfBirthLabel = rootView?.findViewById(R.id.date_of_birth_label)
            calendarIcon = rootView?.findViewById(R.id.icon_calendar)

            maleBtn = rootView?.findViewById(R.id.male_button)
            femaleBtn = rootView?.findViewById(R.id.female_button)
            anyBtn = rootView?.findViewById(R.id.any_button)

            setAsMe = rootView?.findViewById(R.id.set_primary_edit)

            nameWarning = rootView?.findViewById(R.id.name_warning)
            dateOfBirthWarning = rootView?.findViewById(R.id.date_of_birth_warning)
            genderWarning = rootView?.findViewById(R.id.gender_warning)

            btnSave = rootView?.findViewById(R.id.btn_save)
            btnSaveText = rootView?.findViewById(R.id.btn_save_text)
            btnSaveIcon = rootView?.findViewById(R.id.btn_save_icon)
            btnPrivacyPolicy = rootView?.findViewById(R.id.btn_privacy_policy)
            btnPrivacyPolicyIcon = rootView?.findViewById(R.id.btn_privacy_policy_icon)
            btnCancel = rootView?.findViewById(R.id.btn_cancel)
            btnCancelIcon = rootView?.findViewById(R.id.btn_cancel_icon)
            btnRemoveProfile = rootView?.findViewById(R.id.btn_remove_profile)
            btnRemoveProfileIcon = rootView?.findViewById(R.id.btn_remove_profile_icon)

            sectionRowBtns = rootView?.findViewById(R.id.section_row_buttons)
            btnDoctorsDentists = rootView?.findViewById(R.id.doctors_and_dentists)
            btnDoctorsDentistsDisclosure = rootView?.findViewById(R.id.doctors_and_dentists_disclosure)
            btnMedsAllergies = rootView?.findViewById(R.id.meds_and_allergies)
            btnMedsAllergiesDisclosure = rootView?.findViewById(R.id.meds_and_allergies_disclosure)

            msgBottom = rootView?.findViewById(R.id.msg_bottom)

            rightNav = rootView?.findViewById(R.id.right_nav)
            // Icons are text glyphs, so each icon view first gets the FontAwesome typeface and
            // then the glyph string from ccHost.getIcon.
            rightNav?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            rightNav?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-times")
            rightNav?.setOnClickListener({
                ccHost.onBackPressed()
            })

            nameGroup?.setOnClickListener({
                focusNameField()
            })

            nameEdit?.onFocusChangeListener = MyFocusChangeListener()

            // Returning false leaves the editor action unconsumed, so the default handling still
            // runs after focus moves and the keyboard hides.
            nameEdit?.setOnEditorActionListener { _, _, _ ->
                //Hiding the keyboard after the editor action
                parent?.requestFocus()
                acHost?.let { it.hideKeyboard(it, nameEdit) }
                false
            }

            calendarIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            calendarIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-calendar")

            // Today's date seeds the hint and the picker's starting date; mMonth is the zero-based
            // Calendar month, the same scale DatePickerDialog reports.
            val calendar = Calendar.getInstance()

            mYear = calendar.get(Calendar.YEAR)
            mMonth = calendar.get(Calendar.MONTH)
            strMonth = getMonth(mMonth)
            mDay = calendar.get(Calendar.DAY_OF_MONTH)
            dateOfBirth?.hint = "$strMonth $mDay, $mYear"

            dateOfBirthGroup?.setOnClickListener({
                // The picker opens on the last chosen date, or today on first use. Its callback
                // updates the visible text, the three date fields read at save, and the flag that
                // marks the date as entered.
                val dpd = DatePickerDialog(ccHost, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    dateOfBirth?.text = "${getMonth(monthOfYear)} $dayOfMonth, $year"
                    mMonth = monthOfYear
                    mDay = dayOfMonth
                    mYear = year

                    hasEnteredDateOfBirth = true
                }, mYear, mMonth, mDay)

                // Capping the picker at the current time keeps a birth date from lying in the
                // future.
                dpd.datePicker.maxDate = System.currentTimeMillis()
                dpd.show()
            })

            // Each gender button gets its own composite listener, kept in an inherited field so
            // the same instance stays reachable after setup; the registered handler selects that
            // segment.
            compositeListenerMale = CompositeOnClickListener()
            compositeListenerMale?.registerListener({
                segmentedSelectMale()
            })

            maleBtn?.setOnClickListener(compositeListenerMale)

            compositeListenerFemale = CompositeOnClickListener()
            compositeListenerFemale?.registerListener({
                segmentedSelectFemale()
            })

            femaleBtn?.setOnClickListener(compositeListenerFemale)

            compositeListenerAny = CompositeOnClickListener()
            compositeListenerAny?.registerListener({
                segmentedSelectAny()
            })

            anyBtn?.setOnClickListener(compositeListenerAny)

            // In this modal the save button reads as a continue action.
            btnSaveText?.text = ccHost.getString(R.string.btn_continue)

            btnSaveIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnSaveIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-circle-right")

            btnPrivacyPolicyIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnPrivacyPolicyIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-info-circle")

            // Opens the privacy policy URL taken from the app config; that URL is null when the
            // config lacks it.
            btnPrivacyPolicy?.setOnClickListener({
                val openUrl = ACOpenURLAction(ccHost)
                openUrl.url = privacyPolicyUrl
                openUrl.execute()
            })

            btnCancelIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnCancelIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-times")

            btnCancel?.setOnClickListener({
                ccHost.onBackPressed()
            })

            btnRemoveProfileIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnRemoveProfileIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-user-times")

            // Removal works only while editing an existing profile. The list is saved at once and
            // the screen closes; with no loaded profile the click does nothing.
            btnRemoveProfile?.setOnClickListener({
                healthProfile?.let {
                    healthProfileList?.removeHealthProfile(it)
                    healthProfileList?.save(ccHost)
                    ccHost.onBackPressed()
                }
            })

            btnDoctorsDentistsDisclosure?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnDoctorsDentistsDisclosure?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            btnDoctorsDentists?.setOnClickListener({
                val frag = CCFragDoctorsSpecialists()
                // The doctors screen takes the id from the loaded profile, while the meds screen
                // reads the healthProfileId field; both fall back to "0" when no id is available.
                frag.healthProfileId = healthProfile?.id ?: "0"
                ccHost.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            })

            btnMedsAllergiesDisclosure?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnMedsAllergiesDisclosure?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            btnMedsAllergies?.setOnClickListener({
                val frag = CCFragMedsAllergies()
                frag.healthProfileId = healthProfileId ?: "0"
                ccHost.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            })

            // Toggling the checkbox only dismisses the keyboard; its checked state is read just
            // when saving.
            setAsMe?.setOnCheckedChangeListener { _, _ ->
                acHost?.let { it.hideKeyboard(it, nameEdit) }
            }
        }

        return rootView
    }

    /**
     * The save handler is set on every resume, and each time it replaces the previous listener on
     * the button.
     */
    override fun onResume() {
        super.onResume()

        btnSave?.setOnClickListener({
            // Saving needs a name, a date and a gender. If any is missing, the else branch shows
            // warnings instead.
            if (hasEnteredName() && hasEnteredDateOfBirth() && hasEnteredGender()) {
                var isNew = false
                var profile = healthProfile

                // Only a new profile gets a generated id; new and existing profiles take the typed
                // name.
                if (profile == null) {
                    isNew = true

                    profile = SCEHealthProfile()
                    // A new profile gets a generated id before it is added, so the id field and
                    // the list entry agree.
                    profile.id = CCNumberUtil.generateId()
                    setHealthProfileId(profile.id ?: "0")
                }
                profile.name = nameEdit?.text.toString()

                // The birth date is built from the picker state, with the month still zero-based
                // as Calendar and the picker supply it.
                profile.formatAndSetBirthdate(mYear, mMonth, mDay)
                // A missing checkbox counts as unchecked, so the profile is then not marked as
                // self.
                profile.isSelf = setAsMe?.isChecked ?: false
                profile.gender = workingGender
                profile.isComplete = true

                setHealthProfileId(profile.id ?: "0")

                // New profiles are appended to the list and existing ones replaced through the
                // update call.
                if (isNew) {
                    healthProfileList?.addHealthProfile(profile)
                } else {
                    healthProfileList?.updateHealthProfile(profile)
                }

                // The list is saved only when a host context exists to save with.
                ccHost?.let {
                    healthProfileList?.save(it)
                }

                // The create_profile event carries a from_module label chosen by the caller type;
                // callers of any other type log no event.
                if (returnToFrag is CCFragProfileSelect) {
                    val params = arrayOf(Pair<String, String?>("from_module", ccHost?.getString(R
                            .string.analytics_event_value_symptoms)))
                    firebaseEvent("create_profile", *params)
                } else if (returnToFrag is CCFragMedsRoot) {
                    val params = arrayOf(Pair<String, String?>("from_module", ccHost?.getString(R
                            .string.analytics_event_value_meds)))
                    firebaseEvent("create_profile", *params)
                }

                // The caller reloads before the back navigation, so the screen it returns to
                // already shows the saved profile.
                returnToFrag?.reload()
                ccHost?.onBackPressed()
            } else {
                // Each warning is set on its own, so a field fixed since the last attempt has its
                // warning hidden while others stay shown.
                if (!hasEnteredName()) {
                    nameWarning?.visibility = View.VISIBLE
                } else {
                    nameWarning?.visibility = View.GONE
                }

                if (!hasEnteredDateOfBirth()) {
                    dateOfBirthWarning?.visibility = View.VISIBLE
                } else {
                    dateOfBirthWarning?.visibility = View.GONE
                }

                if (!hasEnteredGender()) {
                    genderWarning?.visibility = View.VISIBLE
                } else {
                    genderWarning?.visibility = View.GONE
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // The what_to_do screen view is always logged, and a create-profile screen view is added
        // for the two known caller types.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_what_to_do))
        if (returnToFrag is CCFragProfileSelect) {
            firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptoms_create_profile))
        } else if (returnToFrag is CCFragMedsRoot) {
            firebaseScreenView(ccHost?.getString(R.string.analytics_screen_meds_create_profile))
        }
    }

    companion object {
        private const val TAG = "CCFragProfileModal"
    }
}
