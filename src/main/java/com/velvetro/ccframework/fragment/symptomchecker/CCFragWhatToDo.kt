/*
 * Lists the symptoms of the topic last viewed in the shared encounter, one row per disposition
 * question. On view creation it marks the encounter step, looks the topic up through the host's
 * content provider and flattens it with `getSymptomsFromTopic`. It also reads an optional JSON
 * config flag that decides whether call headers are shown. Tapping a symptom stores it in the
 * encounter, pushes `CCFragSymptomSummary` and logs an analytics event.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCSymptomAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic_Disposition
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic_Disposition_Q
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom

private const val TAG = "CCFragWhatToDo"

class CCFragWhatToDo : CCBaseFragment() {

    private var encounter: SCEEncounter? = null

    private var mTopic: SCTopic? = null

    /**
     * Kept across view recreation, which is why `onCreateView` clears it before refilling.
     */
    private val mSymptoms: MutableList<SCESymptom> = mutableListOf()

    private var adapter: CCSymptomAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)

        val view = inflater.inflate(R.layout.ac_frag_what_to_do, container, false)
        val list = view.findViewById<RecyclerView>(R.id.list_symptoms)

        val cchost = ccHost
        if(cchost != null) {
            encounter = cchost.encounter

            // Save current step in the encounter.
            encounter?.stepCurrentlyOn = 2

            // The topic is found by the id of the encounter's last viewed topic, with "0" used
            // when there is none.
            mTopic = cchost.scContentProvider?.getTopic(encounter?.getLastSCETopicViewed()?.id ?: "0")
            Log.d(TAG, "mTopic Title is ${mTopic?.title}")
            // With no topic found the title is blank and the symptom list stays empty.
            title = mTopic?.title ?: ""

            // Without this clear, each recreation of the view would append the same symptoms
            // again.
            mSymptoms.clear()
            if (mTopic != null) {
                mSymptoms.addAll(getSymptomsFromTopic(mTopic!!))
                Log.d(TAG, "Add all was called")
            }

            /*
                The indicator below is intended to drive whether the call header is shown (true / false),
                with the default behavior being no header (false).
                The file with the config is called bart_mode.json and the key inside is
                include_headers_in_when_to_call
             */
            var showCallHeaders = false
            // Any exception while loading the file or reading the key leaves the flag false, so a
            // missing config only logs a warning.
            try {
                val bartModeJson = getFileJSON(cchost, BART_MODE_DIR, BART_MODE_FILE)
                if (bartModeJson != null)
                    showCallHeaders = bartModeJson.getBoolean(INCLUDE_HEADERS)
            } catch (ex: Exception) {
                Log.w(TAG, "could not load $BART_MODE_DIR/$BART_MODE_FILE using false")
            }

            adapter = CCSymptomAdapter(inflater, cchost,
                { rowData: CCRowData ->
                    val symptom = rowData.getObject() as? SCESymptom
                    if(symptom != null) {
                        // The symptom is stored in the encounter before the summary fragment is
                        // pushed. The analytics event is sent after the push.
                        encounter?.selectSymptom(symptom)
                        cchost.showFragment(CCFragSymptomSummary(), ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        firebaseEvent(
                            "select_symptom",
                            "symptom" to symptom.text,
                            "recommended_action" to symptom.disposition,
                            "care_guide" to mTopic?.title,
                            "age_group" to encounter?.getAgeGroupLabel()
                        )
                    }
                })
            adapter?.setSymptoms(mSymptoms, showCallHeaders)

            list.adapter = adapter
            list.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        return view
    }

    /**
     * Flattens dispositions in order, then each disposition's questions in order. For example,
     * dispositions with 3 and 1 questions give 4 symptoms: three carrying the first disposition's
     * level and text, then one carrying the second's. A topic with no dispositions or questions
     * yields an empty list, and a null question text becomes an empty string.
     */
    fun getSymptomsFromTopic(topic: SCTopic): List<SCESymptom> {
        val symptoms: MutableList<SCESymptom> = mutableListOf()
        for (disposition: SCTopic_Disposition in topic.dispositions) {
            val level = disposition.level
            val topicTitle = topic.title
            val topicId = topic.id
            val dispositionText = disposition.text
            val questions = disposition.questions
            for (i in questions.indices) {
                val question: SCTopic_Disposition_Q = questions[i]
                val symptom = SCESymptom()
                symptom.level = level
                symptom.topic_title = topicTitle
                symptom.topic_id = topicId
                symptom.disposition = dispositionText
                symptom.id = question.id
                symptom.text = question.text ?: ""
                symptom.first_aid_title = question.firstaidtitle
                symptom.first_aid_id = question.firstaidid
                symptom.sequence = question.seq
                symptom.urgent_care = question.isUrgentCare
                symptom.telemedicine = question.telemedicine

                symptoms.add(symptom)
            }
        }

        return symptoms
    }

    override fun onStart() {
        super.onStart()

        // Logged on every start, so returning to this screen from a pushed fragment records the
        // screen view again.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_what_to_do))
    }

    companion object {
        const val TAG: String = "ACWhatToDoFrag"

        /**
         * These three values together locate the JSON file and the boolean key read in
         * `onCreateView`.
         */
        const val BART_MODE_DIR: String = "config"
        const val BART_MODE_FILE: String = "bart_mode.json"
        const val INCLUDE_HEADERS: String = "include_headers_in_when_to_call"
    }
}
