/*
 * Shows care advice for the current symptom-checker encounter by rendering a Mustache template
 * from a CareAdviceObj built on the host activity, and handles links clicked in its WebView. After
 * attach captures the host, onCreateView reads the encounter, its first selected symptom and the
 * topic last viewed. handleHref then uses that state to email the advice, return to the root
 * screen, push a dosage table looked up by drug name, or log any other link before handing it to
 * the base class.
 */
package com.velvetro.ccframework.fragment.mustache

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.mustache.CareAdviceObj
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import java.net.URLDecoder

/**
 * Load the Mustache template with data from the content provider
 */
class CCFragCareAdvice : ACMustacheFragment() {

    /**
     * Set only when the attached host is a CCHostActivity; every use is null-safe, so with another
     * host the template object is null and share and dosage links return false.
     */
    private var host: CCHostActivity? = null
    /**
     * Topic, symptom and encounter stay null until onCreateView fills them, and the share text and
     * link handlers read them afterwards.
     */
    private var mTopic: SCTopic? = null
    private var mSymptom: SCESymptom? = null
    private var encounter: SCEEncounter? = null

    /**
     * Both onAttach overloads capture the host the same way, so it is set whichever one the
     * platform calls.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)

        if (acHost is CCHostActivity) {
            host = acHost as CCHostActivity
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (acHost is CCHostActivity) {
            host = acHost as CCHostActivity
        }
    }

    override fun getMustacheObject(): Any? {
        return host?.let { CareAdviceObj(it) }
    }

    /**
     * Symptom and disposition start as the no-symptom and no-recommendation strings and are
     * replaced by the selected symptom's values; with no topic advice the result is null and the
     * share action gets a null message.
     */
    private val htmlForShare: String?
        get() {
            var message: String? = host?.getString(R.string.stringbuilder_no_symptom)
            var disposition: String? = host?.getString(R.string.stringbuilder_no_recommendation)

            mSymptom?.let {
                message = it.text
                disposition = it.disposition
            }

            mTopic?.advice?.let { advice ->
                val body = advice.adviceEmail
                val html = "<b>" + host?.getString(R.string.stringbuilder_symptom) + ": </b> " + message + "<br/><br/>" +
                        "<b>" + host?.getString(R.string.stringbuilder_recommendation) + ": </b> " + disposition + "<br/><br/>" +
                        "<b>" + host?.getString(R.string.stringbuilder_selected) +
                        " <a href=\"https://play.google.com/store/apps/details?id=" + host?.getPackageName() +
                        "\"> " + host?.getString(R.string.app_long_name) + "</a> " + (host?.getString(R.string.stringbuilder_care_advice)) + ":</b>" +
                        "<br/>" + body + "<br/><br/><br/><b>" +
                        advice.footer + "</b>"

                return html
            }

            return null
        }

    private val subjectStringForShare: String
        get() = (host?.getString(R.string.app_long_name) + " " + host?.getString(R.string.stringbuilder_re) + ": " +
                mTopic?.title)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Prepare the template rendering object
        encounter = host?.encounter

        // Only the first selected symptom is used; an empty selection leaves mSymptom null, so the
        // share text keeps the default strings.
        try {
            mSymptom = encounter?.summary?.symptomsSelected?.get(0)
        } catch (e: IndexOutOfBoundsException) {
            // user didn't select a symptom
        }

        // With no last viewed topic, the id "0" is requested.
        mTopic = host?.scContentProvider?.getTopic(encounter?.getLastSCETopicViewed()?.id ?: "0")

        return view
    }

    override fun handleHref(view: WebView, url: String): Boolean {
        if (url.startsWith("contentlink")) {
            val token = url.substring(14)

            if (token.equals("share", ignoreCase = true)) {
                // report the share action to firebase
                host?.firebaseEvent("share_care_advice",
                        "age_group" to encounter?.getAgeGroupLabel(),
                                "title" to mTopic?.title, "id" to mTopic?.id)

                // Without a host no email is built and the link counts as unhandled.
                val action = ACSendEmailAction(host ?: return false)
                action.subject = subjectStringForShare
                action.message = htmlForShare
                action.execute()
            } else if (token.equals("menu", ignoreCase = true)) {
                // handle the return to menu link
                acHost?.popToRoot()
            } else {
                return false
            }

            return true
        }

        if (url.startsWith("dosage://")) {
            var link = url.substring(url.indexOf("//") + 2)
            if (link.contains('%')) {
                link = URLDecoder.decode(link, "UTF-8")
            }

            // Retrieve the dosage and show the dosage table
            val dosageId = getDosageIdFromName(link)
            // An unmatched name yields id 0, which is still looked up; a null dosage or missing
            // host leaves the link unhandled.
            val dosage = host?.scContentProvider?.getDosage(dosageId.toString()) ?: return false
            val activity = host ?: return false

            // report the view dosage link to firebase
            activity.firebaseEvent("view_dosage_table",
                    "age_group" to encounter?.getAgeGroupLabel(),
                            "title" to dosage.title, "id" to dosage.id,
                            "from" to mTopic?.title)

            // Show the dosage table
            val svAction = ACShowViewAction(activity)
            svAction.template = "specialtopic"
            svAction.title = dosage.shortTitle
            val frag = CCFragSpecialTopic()
            frag.resource = dosage.id
            frag.type = "specialtopic-d"
            frag.setAnalyticsScreen(activity.getString(R.string.analytics_screen_dosage_table))
            frag.showViewAction = svAction
            activity.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))

            return true
        }

        // report all other links to firebase
        host?.firebaseEvent("select_care_advice_link",
                "age_group" to encounter?.getAgeGroupLabel(),
                        "title" to mTopic?.title, "id" to mTopic?.id,
                        "url" to url)

        return super.handleHref(view, url)
    }

    /**
     * find a dosage id from a name string
     */
    private fun getDosageIdFromName(name: String): Int {
        // Returns 0 for a blank name or when no dosage in the age-appropriate list matches;
        // generic and brand names are compared ignoring case and the first match wins.
        var dosageId = 0

        if (name.isNotBlank()) {
            // get the dosage
            var isPeds: Boolean

            // use the encounter's age group, falling back to the host if that fails
            try {
                val ageGroup = encounter?.getAgeGroup()
                isPeds = (ageGroup == SCEEncounter.AgeGroup.CHILD)
            } catch (e: Exception) {
                e.printStackTrace()
                // Used only if reading the age group throws, and then false without a host; a null
                // encounter gives a null age group and so the adult list, without reaching here.
                isPeds = host?.isPeds ?: false
            }

            val dosages =  host?.scContentProvider?.getDosages(isPeds)
            var dosgId: String? = null
            if (null != dosages) {
                for (dosage in dosages) {
                    if (dosage.nameGeneric.equals(name, ignoreCase = true) || dosage.nameBrand.equals(name, ignoreCase = true)) {
                        dosgId = dosage.id
                        break
                    }
                }
            }

            dosageId = (dosgId ?: "0").toInt()
        }
        return dosageId
    }

    /**
     * Logs the care advice screen on each start, not only on first creation.
     */
    override fun onStart() {
        super.onStart()
        host?.firebaseScreen(host?.getString(R.string.analytics_screen_care_advice))
    }

    companion object {
        private val TAG = "CCFragCareAdvice"
    }
}
