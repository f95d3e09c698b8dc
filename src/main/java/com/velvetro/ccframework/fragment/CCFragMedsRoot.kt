/*
 * Builds the medications root screen: it inflates the layout, binds its views, wires the buttons
 * for creating a profile, opening the adult and child dosage tables and opening the pharmacy, and
 * lists the saved health profiles. onCreateView loads an SCEHealthProfileList through the host. If
 * the list has entries, it builds a CCProfileListAdapter whose row click opens CCFragMedsAllergies
 * for the tapped profile. reload repeats the load and switches between the list state and the
 * empty state. onResume loads the profiles again and presents the module onboarding overlay while
 * the "ModMDontShow" preference is true.
 */
package com.velvetro.ccframework.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCProfileListAdapter
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.symptomchecker.CCFragDosageTableList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList

/**
 * Every view reference is nullable and filled only inside the ccHost block of onCreateView, so
 * each later access goes through a safe call or a null check.
 */
class CCFragMedsRoot : CCBaseFragment() {

    private var labelListDosageTables: TextView? = null
    private var labelListProfiles: TextView? = null
    private var msgBottom: TextView? = null
    private var iconBtnCreateProfile: TextView? = null
    private var textBtnCreateProfile: TextView? = null

    private var btnCreateProfile: LinearLayout? = null
    private var btnPharmacy: RelativeLayout? = null
    private var btnDosageAdult: RelativeLayout? = null
    private var btnDosageChild: RelativeLayout? = null

    private var disclosureDosageAdult: TextView? = null
    private var disclosureDosageChild: TextView? = null
    private var disclosurePharmacy: TextView? = null

    private var listProfiles: RecyclerView? = null
    private var groupListProfiles: LinearLayout? = null

    /**
     * Replaced by a fresh, freshly loaded instance in onCreateView, reload and onResume; it is
     * internal, so other classes in the module can read it.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    /**
     * Stays null after onCreateView when no profiles exist; reload always assigns a new instance.
     */
    internal var adapter: CCProfileListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.ac_frag_meds_root, container, false)

        // Without a host, none of the views are bound or wired and the raw inflated layout is
        // returned.
        ccHost?.let { root ->

            val title = root.getString(R.string.title_meds)
            this.title = title

            // Uses the same onboarding file and preference key that onResume checks, so the right
            // nav button and the automatic overlay show the same content.
            root.setRightNavToModOnboarding("medsModuleOnboarding.json", "ModMDontShow")

            this.labelListDosageTables = view.findViewById(R.id.label_list_dosage_tables) as TextView?
            this.labelListProfiles = view.findViewById(R.id.label_list_profiles) as TextView?
            this.msgBottom = view.findViewById(R.id.msg_bottom) as TextView?
            this.iconBtnCreateProfile = view.findViewById(R.id.btn_create_profile_icon) as TextView?
            this.textBtnCreateProfile = view.findViewById(R.id.btn_create_profile_text) as TextView?

            this.listProfiles = view.findViewById(R.id.list) as RecyclerView?
            this.groupListProfiles = view.findViewById(R.id.group_list) as LinearLayout?

            this.btnCreateProfile = view.findViewById(R.id.btn_create_profile) as LinearLayout?
            this.btnDosageAdult = view.findViewById(R.id.dosage_adult) as RelativeLayout?
            this.btnDosageChild = view.findViewById(R.id.dosage_child) as RelativeLayout?
            this.disclosureDosageAdult = view.findViewById(R.id.dosage_adult_disclosure) as TextView?
            this.disclosureDosageChild = view.findViewById(R.id.dosage_child_disclosure) as TextView?

            this.btnPharmacy = view.findViewById(R.id.pharmacy) as RelativeLayout?
            this.disclosurePharmacy = view.findViewById(R.id.pharmacy_disclosure) as TextView?

            if (this.iconBtnCreateProfile != null) {
                // The fontawesome typeface is applied before the text is set, so the icon string
                // returned by getIcon renders as a glyph.
                this.iconBtnCreateProfile!!.setTypeface(root.typefaceManager?.getTypefaceSafe("fontawesome"))
            }
            this.iconBtnCreateProfile?.setText(root.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-user-plus"))
            this.btnCreateProfile?.setOnClickListener {
                val transactionConfig = ACTransactionConfig(
                    NavMode.PRESENT_OVERLAY,
                    com.velvetro.acframework.R.animator.frag_slide_up,
                    com.velvetro.acframework.R.animator.dont_move,
                    com.velvetro.acframework.R.animator.dont_move,
                    com.velvetro.acframework.R.animator.frag_slide_out_down
                )
                val frag = CCFragProfileModal()
                // Hands the modal a reference back to this fragment before it is shown.
                frag.returnToFrag = this
                root.showFragment(frag, transactionConfig)
            }

            if (this.disclosureDosageAdult != null) {
                this.disclosureDosageAdult!!.setTypeface(root.typefaceManager?.getTypefaceSafe("fontawesome"))
            }
            this.disclosureDosageAdult?.setText(root.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right"))
            if (this.disclosureDosageChild != null) {
                this.disclosureDosageChild!!.setTypeface(root.typefaceManager?.getTypefaceSafe("fontawesome"))
            }
            this.disclosureDosageChild?.setText(root.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right"))

            if (this.disclosurePharmacy != null) {
                this.disclosurePharmacy!!.setTypeface(root.typefaceManager?.getTypefaceSafe("fontawesome"))
            }
            this.disclosurePharmacy?.setText(root.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right"))

            // In pediatric mode the adult button keeps the visibility from the layout and gets no
            // click handler; the child button below is wired in both modes.
            if (!root.isPeds) {
                this.btnDosageAdult?.visibility = View.VISIBLE
                this.btnDosageAdult?.setOnClickListener {
                    val transactionConfig = ACTransactionConfig(NavMode.PUSH)
                    val frag = CCFragDosageTableList()
                    frag.setPeds(false)
                    // The right nav is hidden before pushing the table list, so the onboarding
                    // button does not appear on the pushed screen.
                    root.hideRightNav()
                    root.showFragment(frag, transactionConfig)
                }
            }

            this.btnDosageChild?.setOnClickListener {
                val transactionConfig = ACTransactionConfig(NavMode.PUSH)
                val frag = CCFragDosageTableList()
                frag.setPeds(true)
                root.hideRightNav()
                root.showFragment(frag, transactionConfig)
            }

            this.healthProfileList = SCEHealthProfileList()
            this.healthProfileList?.load(root)

            // A null list counts as size 0, so the adapter is created only when at least one
            // profile was loaded.
            if ((this.healthProfileList?.size() ?: 0) > 0) {
                this.adapter = CCProfileListAdapter(inflater, root) { row ->
                    val profile = row.getObject()
                    val profileId = (profile as? SCEHealthProfile)?.id
                    val fragAllergies = CCFragMedsAllergies()
                    // A row whose object is not an SCEHealthProfile, or has no id, opens the
                    // allergies screen with the id "0".
                    fragAllergies.setHealthProfileId(profileId ?: "0")
                    root.hideRightNav()
                    //Firebase event
                    firebaseEvent("view_medication_list",
                        "from_module" to root.getString(R.string.analytics_event_value_meds))
                    root.showFragment(fragAllergies, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                }
                showViewsForExistingProfiles()
            }

            val profiles = healthProfileList?.profiles
            val values = profiles?.mapTo(ArrayList()) { profile ->
                val rowData = CCRowData(profile.name ?: "", profile.id.hashCode())
                rowData.setObject(profile)
                rowData
            } ?: ArrayList<CCRowData>()

            // With no profiles the adapter is still null, so both calls do nothing and the list
            // keeps no adapter.
            adapter?.setRowValues(values)
            listProfiles?.setAdapter(adapter)

            btnPharmacy?.setOnClickListener {
                val transactionConfig = ACTransactionConfig(NavMode.PUSH)
                val frag = CCFragPharmacy()
                root.hideRightNav()
                root.showFragment(frag, transactionConfig)
            }
        }

        return view
    }

    /**
     * Switches the screen from the empty state to the list state; the else branch in reload
     * performs the reverse switch.
     */
    private fun showViewsForExistingProfiles() {
        this.msgBottom?.visibility = View.GONE

        this.groupListProfiles?.visibility = View.VISIBLE

        this.labelListProfiles?.visibility = View.VISIBLE

        if (this.textBtnCreateProfile != null) {
            // If the host is gone by now, the button text is set to null.
            this.textBtnCreateProfile!!.text = ccHost?.getString(R.string.btn_create_another_profile)
        }
    }

    /**
     * Rebuilds the profile list and the adapter from storage and refreshes the title, so the
     * screen shows any profiles added or removed elsewhere.
     */
    override fun reload() {
        try {

            ccHost?.let { root ->
                this.healthProfileList = SCEHealthProfileList()
                this.healthProfileList?.load(root)
                // The host's inflater is used here because the one passed to onCreateView is not
                // kept.
                val inflater = root.layoutInflater
                adapter = CCProfileListAdapter(
                    inflater,
                    root
                ) { row ->
                    val profile = row.getObject()
                    val profileId = (profile as? SCEHealthProfile)?.id
                    val fragAllergies = CCFragMedsAllergies()
                    fragAllergies.setHealthProfileId(profileId ?: "0")
                    root.hideRightNav()
                    //Firebase event
                    firebaseEvent("view_medication_list",
                        "from_module" to root.getString(R.string.analytics_event_value_meds))
                    root.showFragment(fragAllergies, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                }

                // The adapter is rebuilt on every reload, but it is only populated and attached
                // when profiles exist. With none, the list is emptied and the empty state shown.
                if ((healthProfileList?.size() ?: 0) > 0) {
                    showViewsForExistingProfiles()
                    val profiles = healthProfileList?.profiles
                    val values = profiles?.mapTo(ArrayList()) { profile ->
                        val rowData = CCRowData(
                            profile.name ?: "",
                            profile.id.hashCode()
                        )
                        rowData.setObject(profile)
                        rowData
                    } ?: ArrayList<CCRowData>()

                    adapter?.setRowValues(values)
                    listProfiles?.setAdapter(adapter)
                    adapter?.notifyDataSetChanged()
                } else {
                    // Detaching the adapter clears any rows left over from a previous load.
                    listProfiles?.setAdapter(null)
                    msgBottom?.visibility = View.VISIBLE
                    groupListProfiles?.visibility = View.GONE
                    labelListProfiles?.visibility = View.GONE
                    textBtnCreateProfile?.text = root.getString(R.string.btn_create_profile)
                }

                val title = root.getString(R.string.title_meds)
                // The title goes through the host here, while onCreateView assigns this.title.
                root.setTitle(title)
            }
        } catch (e: NullPointerException) {
            // A NullPointerException anywhere in the block is only printed, and the remaining
            // reload steps are skipped.
            e.printStackTrace()
        }
    }

    /**
     * Reloads healthProfileList on every resume and may present the onboarding overlay on top of
     * this screen.
     */
    override fun onResume() {
        super.onResume()

        ccHost?.let { root ->
            this.healthProfileList = SCEHealthProfileList()
            this.healthProfileList?.load(root)

            // Show the module onboarding until the user opts out.
            if(root.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
                    .getBoolean("ModMDontShow", true)) {
                val modal = CCFragModularOnboarding()
                modal.setData("medsModuleOnboarding.json", root)
                // The modal is given the same preference key that is read above.
                modal.setPrefsKey("ModMDontShow")
                root.showFragment(modal, ACTransactionConfig(NavMode.PRESENT_OVERLAY))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Logs a screen view each time the fragment starts; the name is null when no host is
        // attached.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_meds))
    }

    companion object {
        /**
         * Public constant naming this screen, separate from the private log TAG.
         */
        const val VIEW_NAME = "CCMedications"
        private const val TAG = "CCFragMedsRoot"
    }
}
