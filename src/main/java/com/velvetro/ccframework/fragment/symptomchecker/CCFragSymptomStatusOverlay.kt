/*
 * Shows an overlay with the current encounter's profile name, age and gender and a three-segment
 * progress indicator for the step it is on. It also has buttons to dismiss, pick another profile
 * or return to the root screen. onCreateView binds every view and reads the encounter from the
 * host. It then calls setProgress with the encounter's current step before filling in the profile
 * text, so the view fields must be bound before setProgress can change anything. The name, age and
 * gender getters turn a possibly missing encounter or profile into display text, and an analytics
 * event records the step label each time the view is created.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom

class CCFragSymptomStatusOverlay : CCBaseFragment() {

    private var iconFace: TextView? = null
    private var txtStepNumber: TextView? = null
    private var iconDismiss: TextView? = null
    private var txtUserIdentity: TextView? = null
    private var txtUserAge: TextView? = null
    private var txtUserGender: TextView? = null
    private var txtRecommendation: TextView? = null
    private var iconBtnSelect: TextView? = null
    private var iconBtnDismiss: TextView? = null
    private var iconBtnMainMenu: TextView? = null
    /**
     * Three bars filled in order by setProgress. The steps only ever set the filled color, so
     * nothing here clears a bar once it is filled.
     */
    private var progressBar1: View? = null
    private var progressBar2: View? = null
    private var progressBar3: View? = null
    internal var btnMainMenu: LinearLayout? = null
    internal var btnDismiss: LinearLayout? = null
    internal var btnSelect: LinearLayout? = null
    /**
     * Read from the host in onCreateView and null until then, which the getters and setProgress
     * tolerate through safe calls.
     */
    private var encounter: SCEEncounter? = null
    /**
     * Set only in step 3 of setProgress, to the first selected symptom or to null when none is
     * selected.
     */
    private var symptom: SCESymptom? = null

    /**
     * With no name on the encounter, or no encounter at all, shows the no-profile label. When
     * there is no host to resolve that label, it shows the literal "NO PROFILE".
     */
    private val nameFromEncounter: String
        get() {
            return if (encounter?.name == null) {
                ccHost?.getString(R.string.label_no_profile_selected) ?: "NO PROFILE"
            } else {
                encounter?.name ?: ""
            }
        }

    /**
     * A named profile shows its formatted age. Otherwise the age-group label stands in, and
     * anything other than ADULT, including a missing encounter, gives the child label.
     */
    private val ageFromEncounter: String?
        get() {
            return if (encounter?.name != null) {
                encounter?.getAgePretty()
            } else if (encounter?.getAgeGroup() == SCEEncounter.AgeGroup.ADULT) {
                ccHost?.getString(R.string.label_adult)
            } else {
                ccHost?.getString(R.string.label_child)
            }
        }


    /**
     * Kotlin's toString on a nullable value means a missing encounter or gender shows as the text
     * "null".
     */
    private val genderFromEncounter: String
        get() {
            return encounter?.getGender().toString()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val view = inflater.inflate(R.layout.ac_frag_symptom_status_overlay, container, false)
        // Without a host nothing is bound, so every view field stays null and later setProgress
        // calls change nothing visible.
        if (ccHost == null) {
            return view
        }

        encounter = ccHost?.encounter

        iconFace = view.findViewById(R.id.icon_face)
        txtStepNumber = view.findViewById(R.id.step_indicator_text)
        iconDismiss = view.findViewById(R.id.dismiss)
        txtUserIdentity = view.findViewById(R.id.user_identity)
        txtUserAge = view.findViewById(R.id.user_age)
        txtUserGender = view.findViewById(R.id.user_gender)
        txtRecommendation = view.findViewById(R.id.recommendation_text)

        iconBtnSelect = view.findViewById(R.id.btn_select_another_profile_icon)
        iconBtnDismiss = view.findViewById(R.id.btn_dismiss_icon)
        iconBtnMainMenu = view.findViewById(R.id.btn_main_menu_icon)

        progressBar1 = view.findViewById(R.id.progress_1)
        progressBar2 = view.findViewById(R.id.progress_2)
        progressBar3 = view.findViewById(R.id.progress_3)

        btnMainMenu = view.findViewById(R.id.btn_main_menu)
        btnDismiss = view.findViewById(R.id.btn_dismiss)
        btnSelect = view.findViewById(R.id.btn_select_another_profile)

        iconBtnMainMenu?.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        iconBtnMainMenu?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")

        iconBtnDismiss?.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        iconBtnDismiss?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-times")

        iconBtnSelect?.typeface = ccHost?.typefaceManager?.getTypefaceSafe("ionicons")
        iconBtnSelect?.text = ccHost?.getIcon(ACHostActivity.ICONSET_IONICONS, "ion-md-contact")

        iconDismiss?.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        iconDismiss?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-times")

        iconFace?.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        iconFace?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-user-circle")

        btnMainMenu?.setOnClickListener {
            ccHost?.popToRoot()
        }


        // The header dismiss icon and the dismiss button both act as a back press.
        iconDismiss?.setOnClickListener {
            ccHost?.onBackPressed()
        }

        btnDismiss?.setOnClickListener {
            ccHost?.onBackPressed()
        }


        btnSelect?.setOnClickListener {
            ccHost?.hopBackwards("CCFragProfileSelect")
        }

        encounter?.let {
            // Drawn before the identity text is set; see setProgress for which step values have
            // any effect.
            setProgress(it.stepCurrentlyOn)
        }

        txtUserIdentity?.text = nameFromEncounter
        txtUserAge?.text = ageFromEncounter
        txtUserGender?.text = genderFromEncounter

        firebaseEvent("view_symptom_status",
                Pair("progress", encounter?.getStepCurrentlyOnLabel())
        )


        return view
    }



    /**
     * Maps step 1, 2 or 3 to its tagline, fills that many bars and sets the recommendation text;
     * any other value leaves the views unchanged. For example, step 2 fills bars 1 and 2 and shows
     * the first-symptom prompt. Returns at once when there is no host.
     */
    fun setProgress(step: Int) {
        val host = ccHost ?: return

        when (step) {
            1 -> {
                txtStepNumber?.text = host.getString(R.string.tagline_step_1)
                progressBar1?.setBackgroundColor(ContextCompat.getColor(host, R.color.sc_symptom_status_progress_filled))
                txtRecommendation?.text = host.getString(R.string.tagline_select_careguide)
            }
            2 -> {
                txtStepNumber?.text = host.getString(R.string.tagline_step_2)
                progressBar1?.setBackgroundColor(ContextCompat.getColor(host, R.color.sc_symptom_status_progress_filled))
                progressBar2?.setBackgroundColor(ContextCompat.getColor(host, R.color.sc_symptom_status_progress_filled))
                txtRecommendation?.text = host.getString(R.string.tagline_select_first_symptom_applies)
            }
            3 -> {

                // The first selected symptom's disposition becomes the recommendation text; with
                // none selected it stays empty.
                symptom = encounter?.summary?.symptomsSelected?.getOrNull(0)

                txtStepNumber?.text = host.getString(R.string.tagline_step_3)
                progressBar1?.setBackgroundColor(ContextCompat.getColor(host, R.color.sc_symptom_status_progress_filled))
                progressBar2?.setBackgroundColor(ContextCompat.getColor(host, R.color.sc_symptom_status_progress_filled))
                progressBar3?.setBackgroundColor(ContextCompat.getColor(host, R.color.sc_symptom_status_progress_filled))

                txtRecommendation?.text = symptom?.disposition
            }
        }
    }


    /**
     * Reported on each start, separately from the view_symptom_status event logged when the view
     * is created.
     */
    override fun onStart() {
        super.onStart()

        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptom_status_overlay))
    }


}
