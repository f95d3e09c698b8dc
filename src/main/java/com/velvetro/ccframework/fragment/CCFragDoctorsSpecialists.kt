/*
 * Shows one stored health profile's primary care doctor and dentist and lets the user fill, call
 * or clear each slot. onCreateView only binds views and icons. onResume calls
 * refreshProvidersState, which reloads the profile list, finds the profile by healthProfileId, and
 * sets each row's label, colour and click listener. buildOnClickListener makes those listeners:
 * each opens a two-button dialog whose actions depend on whether the slot was filled when the
 * listener was built. Every change is written back through updateHealthProfile and save, then
 * refreshProvidersState rebuilds the rows, so setHealthProfileId must be called before the
 * fragment resumes.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

class CCFragDoctorsSpecialists : CCBaseFragment() {
    private var msgTop: TextView? = null
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var disclosureBtnDoctor: TextView? = null
    private var disclosureBtnDentist: TextView? = null
    private var doctorName: TextView? = null
    private var dentistName: TextView? = null
    private var btnDoctor: RelativeLayout? = null
    private var btnDentist: RelativeLayout? = null

    /**
     * These dialog views are reassigned each time a row is tapped, so they only ever refer to the
     * most recently opened dialog.
     */
    internal var dialogTitle: TextView? = null
    internal var btn1Icon: TextView? = null
    internal var btn1Text: TextView? = null
    internal var btn1: LinearLayout? = null
    internal var btn2Icon: TextView? = null
    internal var btn2Text: TextView? = null
    internal var btn2: LinearLayout? = null

    internal var fontAwesome: Typeface? = null
    internal var ionicons: Typeface? = null
    internal var healthProfileId: String? = null
    /**
     * Replaced by a freshly loaded instance on every refresh; the dialog handlers change this
     * instance and save it back.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    internal var healthProfile: SCEHealthProfile? = null
    internal var providerDoctor: SCEProvider? = null
    internal var providerDentist: SCEProvider? = null

    /**
     * Views are bound only when ccHost is non-null; otherwise every field stays null and the later
     * safe calls do nothing. The two provider rows get no click listener here, because
     * refreshProvidersState sets them from onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)

        val view = inflater.inflate(R.layout.ac_frag_doctors_specialists, container, false)
        ccHost?.let {ac ->
            title = ac.getString(R.string.title_doctors)
            msgTop = view.findViewById(R.id.msg_top)

            btnDoctor = view.findViewById(R.id.btn_doctor)
            btnDentist = view.findViewById(R.id.btn_dentist)

            doctorName = view.findViewById(R.id.doctor_name)
            dentistName = view.findViewById(R.id.dentist_name)
            btnMainMenu = view.findViewById(R.id.btn_main_menu)
            disclosureBtnDoctor = view.findViewById(R.id.doctor_disclosure)
            disclosureBtnDentist = view.findViewById(R.id.dentist_disclosure)
            iconBtnMainMenu = view.findViewById(R.id.btn_main_menu_icon)
            iconBtnMainMenu?.typeface = ac.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnMainMenu?.text = ac.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")
            disclosureBtnDoctor?.typeface = ac.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureBtnDoctor?.text = ac.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            disclosureBtnDentist?.typeface = ac.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureBtnDentist?.text = ac.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            btnMainMenu?.setOnClickListener { ac.popToRoot() }
        }

        return view
    }

    /**
     * The stored id is used for the lookup in refreshProvidersState and is handed on to
     * CCFragCreateProvider.
     */
    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    /**
     * isOccupied is fixed when the listener is built. This stays correct because
     * refreshProvidersState builds new listeners after every change. Each tap inflates and shows a
     * new dialog.
     */
    private fun buildOnClickListener(dialogContents: DialogContents, isOccupied: Boolean, providerType: SCEProvider.ProviderType): View.OnClickListener {

        return View.OnClickListener {
            val dialogBuilder = AlertDialog.Builder(ccHost, R.style.dialog)
            ccHost?.let {ac ->
                val inflater = ac.layoutInflater
                val popupView = inflater.inflate(R.layout.ac_dialog, null)
                popupView?.let { pv ->
                    dialogBuilder.setView(pv)

                    val dialog = dialogBuilder.create()
                    dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
                    dialog.window?.setGravity(Gravity.CENTER)

                    dialogTitle = pv.findViewById(R.id.title)
                    dialogTitle?.text = dialogContents.title
                    btn1Icon = pv.findViewById(R.id.btn1_icon)
                    btn1Icon?.typeface = ac.typefaceManager?.getTypefaceSafe("ionicons")
                    btn1Icon?.text = ac.getIcon(ACHostActivity.ICONSET_IONICONS, dialogContents.btn1Icon)
                    btn1Text = pv.findViewById(R.id.btn1_text)
                    btn1Text?.text = dialogContents.btn1Text
                    btn1 = pv.findViewById(R.id.btn1)
                    btn1?.setOnClickListener {
                        // For an empty slot, the first button picks an existing contact. The
                        // dialog is dismissed only inside the callback, after the provider has
                        // been saved.
                        if (!isOccupied) {
                            ac.tryGetContacts(object : CCHostActivity.OnContactDataRetrieved {
                                override fun dataRetrieved(name: String, phones: List<String>) {
                                    // Any exception is printed and swallowed, which leaves the
                                    // dialog open and the stored profile unchanged unless save had
                                    // already run.
                                    try {
                                        var provider = SCEProvider()
                                        provider.type = providerType
                                        provider.name = name
                                        // Only the first number is kept. A contact with no numbers
                                        // is stored with an empty phone.
                                        provider.phone = if (phones.isNotEmpty()) phones[0] else ""
                                        // If no profile matched healthProfileId, nothing is added,
                                        // but the list is still saved.
                                        healthProfile?.addProvider(provider)
                                        healthProfile?.let {
                                            healthProfileList?.updateHealthProfile(it)
                                        }
                                        healthProfileList?.save(ac)
                                        dialog.dismiss()
                                        // PRIMARYCARE maps to the doctor value and every other
                                        // type maps to the dentist value. The same mapping is used
                                        // at the dial event below.
                                        firebaseEvent("update_profile", "field" to ac.getString(if (providerType == SCEProvider.ProviderType.PRIMARYCARE) R.string.analytics_event_value_doctor else R.string.analytics_event_value_dentist))
                                        // Reloads from storage, so the row now shows the saved
                                        // name and gets a listener for the filled state.
                                        refreshProvidersState()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                        }
                        else {
                            // For a filled slot, the first button dials the provider.
                            firebaseEvent("connect_from_profile", "specialist" to ac.getString(if (providerType == SCEProvider.ProviderType.PRIMARYCARE) R.string.analytics_event_value_doctor else R.string.analytics_event_value_dentist))
                            val action = ACDialAction(ac)
                            // The phone is looked up again from the current profile rather than
                            // from the provider the row showed.
                            action.phone = healthProfile?.getProvider(providerType)?.phone
                            action.execute()
                            dialog.dismiss()
                        }
                    }
                    btn2Icon = pv.findViewById(R.id.btn2_icon)
                    btn2Icon?.typeface = ac.typefaceManager?.getTypefaceSafe("ionicons")
                    btn2Icon?.text = ac.getIcon(ACHostActivity.ICONSET_IONICONS, dialogContents.btn2Icon)
                    btn2Text = pv.findViewById(R.id.btn2_text)
                    btn2Text?.text = dialogContents.btn2Text
                    btn2 = pv.findViewById(R.id.btn2)
                    btn2?.setOnClickListener {
                        // The dialog is hidden before either branch runs, so it is not on screen
                        // behind the pushed fragment or after a removal.
                        dialog.hide()
                        if (!isOccupied) {

                            // For an empty slot, the second button pushes the creation screen for
                            // the same profile id (an empty string if none was set) and provider
                            // type. Its result appears here when this fragment resumes and
                            // refreshes.
                            var fragment = CCFragCreateProvider()
                            fragment.setHealthProfileId(healthProfileId ?: "")
                            fragment.providerType = providerType
                            ac.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        }
                        else {
                            // For a filled slot, the second button removes the provider of this
                            // type, saves, and redraws. No analytics event is sent for this.
                            var provider = healthProfile?.getProvider(providerType)
                            provider?.let { healthProfile?.removeProvider(it) }
                            healthProfile?.let {
                                healthProfileList?.updateHealthProfile(it)
                            }
                            healthProfileList?.save(ac)
                            refreshProvidersState()
                        }
                    }

                    dialog.show()
                }
            }        }
    }

    /**
     * Loads a new list each time instead of reusing the old one, so anything saved since the last
     * load is picked up.
     */
    fun refreshProvidersState() {
        ccHost?.let { ac ->
            healthProfileList = SCEHealthProfileList()
            healthProfileList?.load(ac)
            healthProfile = healthProfileList?.getHealthProfile(healthProfileId)
            providerDoctor = healthProfile?.getProvider(SCEProvider.ProviderType.PRIMARYCARE)
            providerDentist = healthProfile?.getProvider(SCEProvider.ProviderType.DENTIST)

            val colorPrimaryText = ContextCompat.getColor(ac, R.color.primaryText)
            val colorGrayedout = ContextCompat.getColor(ac, R.color.grayedout)
            // A filled row shows the name in the primary colour and offers a call button and a
            // remove button. An empty row shows a grey prompt and offers picking a contact or
            // creating one.
            if (providerDoctor != null) {
                doctorName?.text = providerDoctor?.name
                doctorName?.setTextColor(colorPrimaryText)
                // The first button's label is the call string with the provider name appended.
                btnDoctor?.setOnClickListener(buildOnClickListener(DialogContents(ac.getString(R.string.dialog_call_or_select_doctor), "ion-md-call", "ion-md-remove-circle", ac.getString(R.string.stringbuilder_call) + providerDoctor?.name, ac.getString(R.string.dialog_remove_doctor)), true, SCEProvider.ProviderType.PRIMARYCARE))
            }
            else  {
                doctorName?.text = ac.getString(R.string.label_select_contact)
                doctorName?.setTextColor(colorGrayedout)
                btnDoctor?.setOnClickListener(buildOnClickListener(DialogContents(ac.getString(R.string.dialog_select_doctor), "ion-md-contact", "ion-md-add-circle", ac.getString(R.string.dialog_select_from_contacts), ac.getString(R.string.dialog_create_contact)), false, SCEProvider.ProviderType.PRIMARYCARE))
            }
            if (providerDentist != null) {
                dentistName?.text = providerDentist?.name
                dentistName?.setTextColor(colorPrimaryText)
                // The dentist row reuses the doctor row's title and remove strings; only the
                // provider type differs.
                btnDentist?.setOnClickListener(buildOnClickListener(DialogContents(ac.getString(R.string.dialog_call_or_select_doctor), "ion-md-call", "ion-md-remove-circle", ac.getString(R.string.stringbuilder_call) + providerDentist?.name, ac.getString(R.string.dialog_remove_doctor)), true, SCEProvider.ProviderType.DENTIST))
            }
            else {
                dentistName?.text = ac.getString(R.string.label_select_contact)
                dentistName?.setTextColor(colorGrayedout)
                btnDentist?.setOnClickListener(buildOnClickListener(DialogContents(ac.getString(R.string.dialog_select_doctor), "ion-md-contact", "ion-md-add-circle", ac.getString(R.string.dialog_select_from_contacts), ac.getString(R.string.dialog_create_contact)), false, SCEProvider.ProviderType.DENTIST))
            }
        }
    }

    /**
     * Refresh runs first so healthProfile is current before the message is built. If no profile is
     * found, msgTop keeps whatever text it had.
     */
    override fun onResume() {
        super.onResume()

        refreshProvidersState()

        healthProfile?.let { healthProfile ->
            msgTop?.text = ccHost?.getFlexibleString(R.array.with_context_store_doctors, healthProfile)
        }
    }

    override fun onStart() {
        super.onStart()

        // Logged on every start, including when the user returns from a pushed fragment.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_doctors_and_dentists))
    }

    /**
     * Constructor order is title, both icon names, then both labels. Call sites therefore pass the
     * two icons in the second and third positions.
     */
    private inner class DialogContents(var title: String, var btn1Icon: String, var btn2Icon: String, var btn1Text: String, var btn2Text: String)
}
