/*
 * Shows the end of a symptom check: the care guide name, the first symptom the user selected, its
 * recommendation, and a list of triage options built for the host's current encounter.
 * onCreateView does all the setup. It binds the views, reads the encounter, topic and symptom from
 * the host into fields, and attaches an adapter whose click handler first logs an analytics event
 * and then acts on the option's action type. The share button's getters read those same fields, so
 * they depend on onCreateView having run first. onStart only reports the screen view.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.DynamicMenuRow
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCImage
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic_Advice
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETriage

/**
 * Summary screen. Its state lives in nullable fields that are filled during onCreateView and read
 * later by click handlers.
 */
class CCFragSymptomSummary : CCBaseFragment() {
    // Member Variables
    private var mTopic: SCTopic? = null
    /**
     * Taken from the host in onCreateView; its step counter, age group, health profile id and
     * summary drive the whole screen.
     */
    private var encounter: SCEEncounter? = null
    /**
     * First entry of the encounter summary's selected symptoms, or null when there is none;
     * supplies the text, disposition, scary level and first aid id.
     */
    private var symptom: SCESymptom? = null
    /**
     * Built in onCreateView with the encounter's triage elements and a click callback that holds
     * all triage dispatch logic.
     */
    internal var adapter: CCButtonMenuAdapter? = null


    // View References
    internal var listTriageOptions: RecyclerView? = null
    private var txtCareguideName: TextView? = null
    private var txtSelectedSymptom: TextView? = null
    private var txtRecommendation: TextView? = null
    private var btnShareSummary: LinearLayout? = null
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnShareSummary: TextView? = null
    private var iconBtnMainMenu: TextView? = null
    private var iconSelectedSymptom: TextView? = null
    private var iconBtnCheckSymptoms: TextView? = null
    private var iconBtnCreateProfile: TextView? = null

    /**
     * Builds the HTML email body only when both mTopic and its advice exist; otherwise returns
     * null. It joins the symptom text, the disposition, a store link made from the host's package
     * name, the app name, the advice email text and the advice footer.
     */
    private val htmlForShare: String?
        get() {
            if (mTopic != null) {
                val advice: SCTopic_Advice? = mTopic!!.advice
                if (advice != null) {
                    val adviceEmail: String? = advice.adviceEmail
                    return ccHost?.getString(R.string.stringbuilder_symptom) + ": </b> " + symptom?.text + "<br/><br/><b>" + ccHost?.getString(R.string.stringbuilder_recommendation) + ": </b> " + symptom?.disposition + "<br/><br/><b>" + ccHost?.getString(
                        R.string.stringbuilder_selected
                    ) + " <a href=\"" + "https://play.google.com/store/apps/details?id=" + ccHost?.packageName + "\"> " + ccHost?.getString(
                        R.string.app_long_name
                    ) + "</a> " + ccHost?.getString(R.string.stringbuilder_care_advice) + ":</b>" + "<br/>" + adviceEmail + "<br/><br/><br/><b>" + advice.footer + "</b>"
                }
            }
            return null;
        }

    /**
     * Email subject made of the app's long name, the localized "re" label and the current topic's
     * title.
     */
    private val subjectStringForShare: String
        get() =
            ccHost?.getString(R.string.app_long_name) + " " + ccHost?.getString(R.string.stringbuilder_re) + ": " + mTopic?.title

    /**
     * Inflates the layout and then, only when a host exists, does the binding, data lookup,
     * adapter setup and listener wiring in one pass.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.ac_frag_symptom_summary, container, false)
        // Without a CC host, the bare layout is returned, so every view field stays null and no
        // listeners or adapter are attached.
        val thisHost: CCHostActivity = ccHost ?: return rootView

        listTriageOptions = rootView.findViewById<RecyclerView>(R.id.list_triage_options)
        txtCareguideName = rootView.findViewById<TextView>(R.id.careguide_name_text)
        txtSelectedSymptom = rootView.findViewById<TextView>(R.id.symptom_selected_text)
        txtRecommendation = rootView.findViewById<TextView>(R.id.recommendation_text)
        btnShareSummary = rootView.findViewById<LinearLayout>(R.id.btn_share)
        btnMainMenu = rootView.findViewById<LinearLayout>(R.id.btn_main_menu)
        iconBtnShareSummary = rootView.findViewById<TextView>(R.id.btn_share_icon)
        iconBtnMainMenu = rootView.findViewById<TextView>(R.id.btn_main_menu_icon)
        iconSelectedSymptom = rootView.findViewById<TextView>(R.id.symptom_selected_icon)


        // Switches the host's right navigation item to the summary state before the screen content
        // is filled in.
        thisHost.setRightNavToSymptomSummary()

        title = thisHost.getString(R.string.title_symptom_summary)

        encounter = thisHost.encounter
        // Records on the shared encounter that the flow has reached step 3.
        encounter?.stepCurrentlyOn = 3
        // The topic is looked up by the id of the last topic viewed in the encounter, and the id
        // "0" is used when there is none; a failed lookup leaves mTopic null and disables the
        // share body.
        mTopic = thisHost.scContentProvider?.getTopic(
            encounter?.getLastSCETopicViewed()?.id ?: "0"
        )
        // Only the first selected symptom is used. A null or empty list leaves symptom null.
        symptom = encounter?.summary?.symptomsSelected?.getOrNull(0)

        // A mutable copy of the API triage options is wrapped in an SCETriage; if the provider or
        // its options are null, triage stays null.
        val triage: SCETriage? = thisHost.apiContentProvider?.getApiTriageOptions()?.toMutableList()
            ?.let { SCETriage(it) };
        // Elements are filtered for this encounter only when both the encounter and the triage
        // exist; otherwise the adapter receives null.
        var triageElements =
            if (encounter == null || triage == null) null else triage.getTOElementsForEncounter(
                encounter!!,
                thisHost
            );
        // Each tapped row is cast to CCAPIElement and converted into its subclass action. A row
        // that is not an API element yields a null action and falls through to the final branch,
        // which then does nothing.
        adapter = CCButtonMenuAdapter(triageElements, thisHost, { element: DynamicMenuRow ->
            val apiElement: CCAPIElement? = element as? CCAPIElement
            val currentAction: ACAction? = apiElement?.makeCCAction(thisHost)?.subclassAction
            // Action types are matched ignoring case. Doctor and dentist calls get an adult or
            // child label chosen by age group; every other type uses title and subtitle. For
            // example, title "Urgent care" with subtitle "Open now" gives "Urgent care  :  Open
            // now", and with an empty subtitle gives "Urgent care" followed by two spaces.
            val eventTitle: String = if (currentAction?.type?.equals("callDoctor", true) == true) {
                if (encounter?.getAgeGroup() == SCEEncounter.AgeGroup.ADULT) thisHost.getString(R.string.analytics_event_value_call_your_doctor) else thisHost.getString(
                    R.string.analytics_event_value_call_your_childs_doctor
                )
            } else if (currentAction?.type?.equals("callDentist", true) == true) {
                if (encounter?.getAgeGroup() == SCEEncounter.AgeGroup.ADULT) thisHost.getString(
                    R.string.analytics_event_value_call_your_dentist
                ) else thisHost.getString(R.string.analytics_event_value_call_your_childs_dentist)
            } else {
                apiElement?.title + " " + (if (apiElement?.subtitle == null || apiElement?.subtitle!!.equals(
                        "",
                        true
                    )
                ) "" else " : ") + " " + apiElement?.subtitle
            }
            // Logged for every tap, before any action runs, together with the disposition, topic
            // title and age group.
            firebaseEvent(
                "select_triage_option",
                Pair("title", eventTitle),
                Pair("recommended_action", symptom?.disposition),
                Pair("care_guide", mTopic?.title),
                Pair("age_group", encounter?.getAgeGroupLabel()))
            // Special ACActions: Call Care Team
            if (currentAction?.type?.equals("callDoctor", true) == true) {
                // A health profile must be chosen on the encounter. The profile list is loaded
                // from storage on each tap; an unknown profile id does nothing, a profile without
                // a primary care provider shows a toast, and otherwise that provider's phone is
                // dialed.
                if (encounter?.healthProfileId != null) {
                    val list = SCEHealthProfileList()
                    list.load(thisHost)
                    val profile =  list.getHealthProfile(encounter?.healthProfileId)
                    if (profile != null) {
                        if (profile!!.getProvider(SCEProvider.ProviderType.PRIMARYCARE) == null) {
                            Toast.makeText(
                                thisHost,
                                thisHost.getFlexibleString(R.array.with_context_no_doctor_stored, profile),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            val dialAction: ACDialAction = ACDialAction(thisHost);
                            dialAction.phone = profile!!.getProvider(SCEProvider.ProviderType.PRIMARYCARE)?.phone
                            dialAction.execute()
                        }
                    }
                } else {
                    Toast.makeText(
                    thisHost,
                    //Doesn't have context so simple string use is acceptable
                    thisHost.getString(R.string.toast_please_select_profile_doctor),
                    Toast.LENGTH_LONG
                    ).show()
                }
            } else if (currentAction?.type?.equals("callDentist", true) == true) {
                // Same flow as the doctor branch, but it uses the profile's dentist provider and
                // the dentist messages.
                if (encounter?.healthProfileId != null) {
                    val list = SCEHealthProfileList()
                    list.load(thisHost)
                    val profile = list.getHealthProfile(encounter?.healthProfileId)
                    if (profile != null) {
                        if (profile!!.getProvider(SCEProvider.ProviderType.DENTIST) == null) {
                            Toast.makeText(
                                thisHost,
                                thisHost.getFlexibleString(R.array.with_context_no_dentist_stored, profile),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            val dialAction = ACDialAction(thisHost);
                            dialAction.phone = profile!!.getProvider(SCEProvider.ProviderType.DENTIST)?.phone
                            dialAction.execute()
                        }
                    }
                } else {
                    Toast.makeText(
                        thisHost,
                        //Doesn't have context, so simple string is acceptable
                        thisHost.getString(R.string.toast_please_select_profile_dentist),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else if (currentAction?.type?.equals("showSelContact", true) == true) {
                // The stored contact counts as unset when any of its id, label or template id
                // equals the sentinel "EMPTY". A null contact matches none of these checks, so it
                // reaches the show action with null values.
                val prefsHelper = thisHost.ccPrefsHelper
                val selectedContact = prefsHelper?.getSelectedContact()
                if (selectedContact?.contactId == "EMPTY"
                    || selectedContact?.label == "EMPTY"
                    || selectedContact?.templateId == "EMPTY"
                ) {
                    Toast.makeText(
                        thisHost, "Woops! Unable to show this right now", Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Opens the CCSelectableContact view, using the stored contact id as the
                    // resource, its template id and its label as the title.
                    val showAction = ACShowViewAction(thisHost)
                    showAction.view = "CCSelectableContact"
                    showAction.resource =  selectedContact?.contactId
                    showAction.template = selectedContact?.templateId
                    showAction.title = selectedContact?.label
                    showAction.execute()
                }
            } else if (currentAction?.type?.equals("showCareAdvice", true) == true) {
                // Care advice logs its own event in addition to select_triage_option.
                firebaseEvent(
                    "view_care_advice",
                    Pair("age_group", encounter?.getAgeGroupLabel()),
                    Pair("title", mTopic?.title),
                    Pair("id", mTopic?.id)
                )

                // The care advice fragment is given a show action that carries the "careadvice"
                // template and a title built from the topic title, or from an empty string when
                // there is no topic, and it is pushed onto the navigation stack.
                val showAction = ACShowViewAction(thisHost)
                showAction.template = "careadvice"
                showAction.title = thisHost.getFlexibleString(
                    R.string.with_context_care_advice_for, mTopic?.title ?: ""
                )
                val careAdviceFragment = CCFragCareAdvice()
                careAdviceFragment.showViewAction = showAction
                thisHost.showFragment(
                    careAdviceFragment,
                    ACTransactionConfig((ACBaseFragment.NavMode.PUSH))
                )
            } else if (currentAction?.type?.equals("showFirstAid", true) == true) {
                // The first aid image is looked up by the symptom's first_aid_id, or by "0" when
                // there is no symptom or id. A missing image leaves the title and resource null on
                // the pushed fragment.
                var firstAidImage : SCImage? = null
                firstAidImage = thisHost.scContentProvider?.getImage(
                    symptom?.first_aid_id ?: "0"
                )

                // The "specialtopic" template is set on the show action, while the fragment's type
                // "specialtopic-fa" and its analytics screen mark it as a first aid topic.
                val showAction = ACShowViewAction(thisHost)
                showAction.template = "specialtopic"
                showAction.title = firstAidImage?.title
                val specialTopicFragment = CCFragSpecialTopic()
                specialTopicFragment.resource = firstAidImage?.id
                specialTopicFragment.type = "specialtopic-fa"
                specialTopicFragment.setAnalyticsScreen(
                    thisHost.getString(R.string.analytics_screen_first_aid_topic))
                specialTopicFragment.showViewAction = showAction
                thisHost.showFragment(specialTopicFragment, ACTransactionConfig((ACBaseFragment.NavMode.PUSH)))
            } else {
                // Any other action type runs its own execute; a null action does nothing.
                currentAction?.execute()
            }
        }
        )
        // The list does not take focus itself.
        listTriageOptions?.isFocusable = false
        listTriageOptions?.adapter = adapter
        // Set the text values for the view elements on the page
        txtCareguideName?.text = encounter?.getLastSCETopicViewed()?.title
        // Symptom text may contain HTML markup. API 24 and later passes the legacy mode flag,
        // older versions use the one-argument form, and a null symptom renders as empty text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtSelectedSymptom?.text = Html.fromHtml(symptom?.text ?: "", Html.FROM_HTML_MODE_LEGACY)
        } else {
            txtSelectedSymptom?.text = Html.fromHtml(symptom?.text ?: "")
        }
        // The disposition is shown as plain text, unlike the HTML-parsed symptom.
        txtRecommendation?.text = symptom?.disposition
        // Highlight and set icon colors for different disposition colors
        iconBtnShareSummary?.typeface = thisHost.typefaceManager?.getTypefaceSafe("fontawesome")
        // Icons are glyph strings looked up from the fontawesome icon set and drawn with the
        // matching typeface that was just set.
        iconBtnShareSummary?.text = thisHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-share")

        iconBtnMainMenu?.typeface = thisHost.typefaceManager?.getTypefaceSafe("fontawesome")
        iconBtnMainMenu?.text = thisHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")

        iconSelectedSymptom?.typeface = thisHost.typefaceManager?.getTypefaceSafe("fontawesome")
        iconSelectedSymptom?.text = thisHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-check-circle")
        // Get help soon gives warning, care at home gives success, and any other level, including
        // a null symptom, gives danger.
        if (symptom?.scaryLevel == SCESymptom.SCARY_GET_HELP_SOON) {
            iconSelectedSymptom?.setTextColor(
                ContextCompat.getColor(
                    thisHost,
                    R.color.warning
                )
            )
        } else if (symptom?.scaryLevel == SCESymptom.SCARY_CARE_AT_HOME) {
            iconSelectedSymptom?.setTextColor(
                ContextCompat.getColor(
                    thisHost,
                    R.color.success
                )
            )
        } else {
            iconSelectedSymptom?.setTextColor(
                ContextCompat.getColor(
                    thisHost,
                    R.color.danger
                )
            )
        }

        // Set ClickListeners
        btnShareSummary?.setOnClickListener {
            // Logs the share event, then sends an email whose subject and body are computed at tap
            // time from the current mTopic and symptom. The body is null when the topic or its
            // advice is missing.
            firebaseEvent(
                "share_summary_and_advice",
                Pair("age_group", encounter?.getAgeGroupLabel()),
                Pair("title", mTopic?.title),
                Pair("id", mTopic?.id)
            )
            val sendEmailAction: ACSendEmailAction = ACSendEmailAction(thisHost)
            sendEmailAction.subject = subjectStringForShare
            sendEmailAction.message = htmlForShare
            sendEmailAction.execute()
        }
        btnMainMenu?.setOnClickListener {
            // Returns the host to the root of its navigation stack.
            thisHost.popToRoot()
        }

        return rootView
    }

    /**
     * The screen view is reported on every start, so returning to this fragment logs it again.
     */
    override fun onStart() {
        super.onStart()

        // The screen name resolves to null when no host is attached.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptom_summary))
    }

    /**
     * Holds the log tag for this fragment.
     */
    companion object {
        // Debugging
        const val TAG = "SymptomSummaryFrag"
    }
}
