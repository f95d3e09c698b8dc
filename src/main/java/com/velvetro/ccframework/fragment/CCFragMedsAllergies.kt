/*
 * Shows one health profile's medication list and an allergies text field, and saves edited
 * allergies when the screen pauses. onCreateView finds the views and, when a host is present,
 * builds the adapter and button actions. onResume then reloads the profile list through the host
 * and picks the profile by healthProfileId. It fills the title, the prompt, the allergies field
 * and the medication rows, and records the loaded allergies value. onPause compares the field with
 * that recorded value and, if they differ ignoring case, writes the text into the profile and
 * saves the whole list. Tapping a row or the add button pushes a CCFragMedEdit screen that carries
 * the profile id and, for a row, the medication id.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCMedAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication

class CCFragMedsAllergies : CCBaseFragment() {

    /**
     * Must be set through setHealthProfileId before the screen resumes; while it is null, onResume
     * loads the list but fills nothing.
     */
    internal var healthProfileId: String? = null
    private var msgTop: TextView? = null
    private var iconBtnAddMed: TextView? = null
    private var iconBtnMainMenu: TextView? = null
    private var listMeds: RecyclerView? = null
    private var btnAddMed: LinearLayout? = null
    private var btnMainMenu: LinearLayout? = null
    private var adapter: CCMedAdapter? = null
    internal var healthProfileList: SCEHealthProfileList? = null
    internal var healthProfile: SCEHealthProfile? = null
    private var editAllergies: EditText? = null
    private var parent: LinearLayout? = null
    /**
     * Snapshot taken in onResume; onPause compares the field against it to decide whether to save.
     */
    private var allergiesValueOnResume: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.ac_frag_meds_allergies, container, false)

        msgTop = view.findViewById(R.id.msg_top) as TextView?

        iconBtnAddMed = view.findViewById(R.id.btn_add_med_icon) as TextView?
        iconBtnMainMenu = view.findViewById(R.id.btn_main_menu_icon) as TextView?

        listMeds = view.findViewById(R.id.list_meds) as RecyclerView?

        btnAddMed = view.findViewById(R.id.btn_add_med) as LinearLayout?
        btnMainMenu = view.findViewById(R.id.btn_main_menu) as LinearLayout?

        editAllergies = view.findViewById(R.id.edit_allergies) as EditText?
        parent = view.findViewById(R.id.section_input) as LinearLayout?
        editAllergies?.let { editAllergies ->
            editAllergies.imeOptions = EditorInfo.IME_ACTION_DONE
            editAllergies.setRawInputType(InputType.TYPE_CLASS_TEXT)
            editAllergies.onFocusChangeListener = MyFocusChangeListener()
            // Returning false leaves the editor action unconsumed by this listener.
            editAllergies.setOnEditorActionListener { _, _, _ ->
                // Move focus away from the field and close the keyboard
                parent?.requestFocus()
                acHost?.let { it.hideKeyboard(it, editAllergies) }
                false
            }
        }

        //inject host dependency
        ccHost?.let { ccHost ->
            adapter = CCMedAdapter(inflater, ccHost) { row: CCRowData ->
                val med = row.getObject() as SCEMedication?
                val medId = med?.id
                val fragment = CCFragMedEdit()
                // A missing profile id or medication id is passed on as "0".
                fragment.setHealthProfileId(healthProfileId ?: "0")
                fragment.setMedId(medId ?: "0")
                ccHost.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
            iconBtnAddMed?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnAddMed?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-plus")

            iconBtnMainMenu?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnMainMenu?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")

            btnAddMed?.setOnClickListener {
                val fragment = CCFragMedEdit()
                fragment.setHealthProfileId(healthProfileId ?: "0")
                // Unlike a row tap, no medication id is set here, so the edit screen receives only
                // the profile id.
                ccHost.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }

            btnMainMenu?.setOnClickListener { ccHost.popToRoot() }
        }


        return view
    }

    @Suppress("unused")
    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    override fun onResume() {
        super.onResume()

        // Without a host, nothing is reloaded and the views keep whatever they showed before.
        val ccHost = ccHost ?: return

        // A fresh list is loaded on every resume, so changes saved while this screen was hidden
        // show up on return.
        healthProfileList = SCEHealthProfileList()
        healthProfileList?.load(ccHost)

        if (null == healthProfileId) {
            Log.e(TAG, "onResume():: healthProfileId == null")
        } else {
            Log.i(TAG, "onResume():: healthProfileId != null")
            healthProfile = healthProfileList?.getHealthProfile(healthProfileId)
            msgTop?.text = if (null == healthProfile) null else ccHost.getFlexibleString(R.array.with_context_start_recording_meds_allergies, healthProfile!!)
            title = healthProfile?.name ?: ""
            ccHost.setTitle(title)

            // If the stored allergies are null, the snapshot is null and the field is left as it
            // was; shouldSave then treats null as "".
            allergiesValueOnResume = healthProfile?.allergies

            if (null != healthProfile?.allergies) {

                editAllergies?.setText(healthProfile?.allergies)
            }
            if (null != healthProfile?.medications) {
                Log.i(TAG, "onResume():: healthProfile.getMedications() != null")
                healthProfile?.medications?.let { medications ->
                    val rows = ArrayList<CCRowData>(medications.size)
                    // Each row is labelled with the medication name ("" when null) and keyed by
                    // the hash of its id (0 when the id is null).
                    for (m in 0..medications.size - 1) {
                        val value = CCRowData(medications[m].name ?: "", medications[m].id?.hashCode() ?: 0)
                        value.setObject(medications[m])
                        rows.add(value)
                    }
                    adapter?.setRowValues(rows)
                    // The adapter is reattached with the rebuilt rows on every resume.
                    listMeds?.adapter = adapter
                }
            } else {
                Log.e(TAG, "healthProfile.medications was null")
            }

        }

    }


    // Allergies are saved only when the text changed, ignoring case
    private fun shouldSave(originalAllergies: String?, allergiesEdit: EditText?): Boolean {
        // Worked case: stored "Peanuts" and typed "peanuts" count as equal, so nothing is saved;
        // typing "Peanuts, dust" returns true.
        return !(allergiesEdit?.text.toString().equals(originalAllergies ?: "", ignoreCase = true))
    }

    override fun onPause() {
        super.onPause()
        val ccHost = ccHost
        // Saving needs a host, a profile found during onResume, and changed text.
        if (ccHost != null && healthProfile != null && shouldSave(allergiesValueOnResume, editAllergies)) {
            firebaseEvent("update_meds", "type" to ccHost.getString(R.string.analytics_event_value_save), "field" to ccHost.getString(R.string.analytics_event_value_allergies))
            healthProfile?.allergies = editAllergies?.text.toString()
            // The edited profile is put back into the list, and the whole list is then persisted
            // through the host.
            healthProfile?.let { healthProfileList?.updateHealthProfile(it) }
            healthProfileList?.save(ccHost)
        }
    }


    override fun onStart() {
        super.onStart()
        // A screen view event is logged each time the fragment starts, not only on first creation.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_medication_and_allergy_list))
    }

    companion object {

        private val TAG = "CCFragMedsAllergies"
    }


    private inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v is EditText) {
                // The cursor shows only while focused, so it disappears once the Done action moves
                // focus to the parent layout.
                v.isCursorVisible = hasFocus
            }

        }
    }
}
