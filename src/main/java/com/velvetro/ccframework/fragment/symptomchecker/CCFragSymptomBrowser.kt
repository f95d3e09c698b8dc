/*
 * A symptom-checker browsing screen that offers three ways to reach a topic: body areas (shown
 * either as a tappable body diagram in a WebView or as a category list), an alphabetical title
 * list with a letter index, and keyword search. onCreateView picks the diagram HTML and the title
 * set from the encounter's age group and gender, builds the adapters and wires the buttons. The
 * nav methods swap which adapter feeds the shared RecyclerView and use adapterCurr and adapterPrev
 * so that cancelling a search returns to the mode it came from. Choosing a body area or a title
 * pushes a topic-list, problem or special-topic fragment through ccHost, and analytics events use
 * currNavMode as the mode being left. onResume loads the diagram from homuncData, so onCreateView
 * must have set it first.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCAlphaAdapter
import com.velvetro.ccframework.adapter.sc.CCAlphaLetterAdapter
import com.velvetro.ccframework.adapter.sc.CCCategoryAdapter
import com.velvetro.ccframework.adapter.sc.CCKeywordAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex
import com.velvetro.ccframework.symptomchecker.data.content.SCHomunculus
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETopicStub
import java.net.URLDecoder

class CCFragSymptomBrowser : CCBaseFragment() {
    override var backstackTag: String = TAG
    /**
     * Taken from ccHost in onCreateView and may stay null; the age-group and gender checks below
     * then fall through to their adult and female branches.
     */
    private var encounter : SCEEncounter? = null

    /**
     * Chooses which body-area view is shown, the diagram or the category list. It is kept when the
     * user moves to another mode, so navToBodyArea restores whichever view was last chosen.
     */
    private var leftNavPosition = POS_LEFT_HOMUNCULUS
    /**
     * Analytics label of the current mode. Each mode change logs this as "from_mode" before
     * overwriting it, so the update must come after the event is logged.
     */
    private var currNavMode: String? = null

    private var catIndex: SCCategoryIndex? = null
    /**
     * HTML for the body diagram. It is built only while null, so a recreated view reuses the first
     * version. onResume dereferences it with !!.
     */
    private var homuncData: String? = null
    private var searchAdapter: CCKeywordAdapter? = null
    private var alphaLetterAdapter: CCAlphaLetterAdapter? = null
    private var catAdapter: CCCategoryAdapter? = null
    private var alphaAdapter: CCAlphaAdapter? = null
    private var titles: List<CCRowData>? = null

    // view elements
    protected var listView: RecyclerView? = null
    protected var alphabet: RecyclerView? = null
    protected var searchEdit: EditText? = null
    protected var btnSearchEditCancel: TextView? = null
    protected var btnBodyAreas: TextView? = null
    protected var btnBodyAreaUIToggle: TextView? = null
    protected var btnAlphaList: TextView? = null
    protected var preSearchMessage: TextView? = null
    protected var homunculus: WebView? = null
    protected var buttonGroup: LinearLayout? = null
    protected var contentFrame: RelativeLayout? = null // frame that contains the list and homunculus

    // adapters
    protected var adapterCurr: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    /**
     * The adapter shown before search was entered. navFromSearch reads it to decide between the
     * alphabetical list and body areas.
     */
    protected var adapterPrev: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null // previous nav for when search is cancelled


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val contentView = inflater.inflate(R.layout.ac_frag_symptom_browser, container, false)

        // Everything below runs only when ccHost exists. Otherwise the view is returned unwired.
        // The let block ends in a Unit call, so the elvis log fires only on a null host.
        ccHost?.let { ccHost ->

            ccHost.setRightNavToSymptomSummary()

            title = ccHost.getString(R.string.title_symptom_checker)

            listView = contentView.findViewById(R.id.list)
            alphabet = contentView.findViewById(R.id.lst_alpha_lett)
            btnBodyAreas = contentView.findViewById(R.id.categories) as TextView
            btnAlphaList = contentView.findViewById(R.id.frequently) as TextView
            btnBodyAreaUIToggle = contentView.findViewById(R.id.ba_ui_toggle) as TextView
            searchEdit = contentView.findViewById(R.id.edit) as EditText
            btnSearchEditCancel = contentView.findViewById(R.id.cancelButton) as TextView
            buttonGroup = contentView.findViewById(R.id.button_group) as LinearLayout
            contentFrame = contentView.findViewById(R.id.content_frame) as RelativeLayout
            preSearchMessage = contentView.findViewById(R.id.pre_search_msg) as TextView
            homunculus = contentView.findViewById(R.id.homunculus) as WebView

            // The toggle uses an icon font. It starts with the list icon because leftNavPosition
            // starts on the diagram, and the toggle always shows the view you would switch to.
            btnBodyAreaUIToggle?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnBodyAreaUIToggle?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th-list")
            homunculus?.settings?.javaScriptEnabled = true
            homunculus?.webViewClient = HomunculusWebViewClient()

            val homunc = SCHomunculus(ccHost.getDeviceAspectRatio(), ccHost)

            encounter = ccHost.encounter
            encounter?.stepCurrentlyOn = 1

            // choose homunculus version
            if (homuncData == null) {
                // Variant choice: any child gets the "child" diagram whatever the gender.
                // Otherwise ANY gets "adult", MALE gets "male" and every other value gets
                // "female". With a null encounter, both comparisons fail, so the female diagram is
                // used.
                homuncData =
                if (encounter?.getAgeGroup() == SCEEncounter.AgeGroup.CHILD) {
                    ccHost.scContentProvider?.getBodyAreaIndex(true)
                    homunc.stringReplace(ccHost.scContentProvider?.getHomunculus("child"))
                }
                else {
                    if (encounter?.getGender() == SCEHealthProfile.GenderType.ANY) {
                        homunc.stringReplace(ccHost.scContentProvider?.getHomunculus("adult"))
                    }
                    else if (encounter?.getGender() == SCEHealthProfile.GenderType.MALE) {
                        homunc.stringReplace(ccHost.scContentProvider?.getHomunculus("male"))
                    }
                    else {
                        homunc.stringReplace(ccHost.scContentProvider?.getHomunculus("female"))
                    }
                }
            }

            // Pediatric titles for children and adult titles otherwise. These feed both the
            // alphabetical and the search adapters.
            titles =
            if (encounter?.getAgeGroup() == SCEEncounter.AgeGroup.CHILD) {
                ccHost.scContentProvider?.getPedTitles()
            }
            else {
                ccHost.scContentProvider?.getAdultTitles()
            }

            catIndex = ccHost.scContentProvider?.getBodyAreaIndex(encounter?.getAgeGroup() == SCEEncounter.AgeGroup.CHILD)

            // The event's to_mode depends on which body-area view will appear. It is logged before
            // navToBodyArea so from_mode still holds the mode being left. A screen view is sent
            // only for the list variant.
            btnBodyAreas?.setOnClickListener({
                when(leftNavPosition) {
                    POS_LEFT_HOMUNCULUS -> {firebaseEvent("change_browser_mode", Pair(
                        "from_module", ccHost.getString(R.string.analytics_event_value_symptoms)), Pair(
                            "from_mode", currNavMode), Pair(
                            "to_mode", ccHost.getString(R.string.analytics_event_value_homunculus)))}
                    POS_LEFT_LIST -> {
                        firebaseEvent("change_browser_mode",
                        Pair("from_module", ccHost.getString(R.string.analytics_event_value_symptoms)),
                        Pair("from_mode", currNavMode),
                        Pair("to_mode", ccHost.getString(R.string.analytics_event_value_body_area_list)))
                        firebaseScreenView(ccHost.getString(R.string.analytics_screen_symptom_body_area_index))
                    }
                }
                navToBodyArea()
            })
            btnAlphaList?.setOnClickListener({
                firebaseEvent("change_browser_mode", Pair(
                "from_module", ccHost.getString(R.string.analytics_event_value_symptoms)), Pair(
                "from_mode", currNavMode), Pair(
                "to_mode", ccHost.getString(R.string.analytics_event_value_alphabetical)))
                navToAlphaList()
            })
            btnBodyAreaUIToggle?.setOnClickListener({
                toggleLeftNavPosition()
            })

            // Non-empty text runs a search and hides the prompt. Empty text is ignored here, so
            // earlier results stay in the adapter.
            searchEdit?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!(cs == null || cs.length == 0)) {
                        searchAdapter?.searchTopics(cs.toString())
                        hideSearchMessage()
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                // Runs after onTextChanged has passed the new query to the adapter. It shows "no
                // results" only while search is the active mode and the adapter holds zero rows.
                override fun afterTextChanged(s: Editable) {
                    if(searchAdapter?.itemCount == 0 && adapterCurr === searchAdapter) {
                        showEmptySearchMessage()
                    }
                }
            })

            val listener = MyFocusChangeListener()
            searchEdit?.onFocusChangeListener = listener

            // Submitting hides the keyboard and drops focus but keeps the results. Returning false
            // leaves the default editor-action handling in place.
            searchEdit?.setOnEditorActionListener { v, _, _ ->
                searchEdit?.isCursorVisible = false // dont show cursor at the end of text when submit is hit
                activateSearchText(false)
                acHost?.let { it.hideKeyboard(it, v) }
                searchEdit?.clearFocus()
                false
            }

            // Logs the abandoned query before navFromSearch clears the text through resetSearch.
            btnSearchEditCancel?.setOnClickListener({ v ->
                firebaseEvent("cancel_search",
                        Pair("from_module", ccHost.getString(R.string.analytics_event_value_symptoms)),
                        Pair("query", searchEdit?.text.toString()))
                acHost?.let { it.hideKeyboard(it, v) }
                navFromSearch()
            })

            // The alphabetical and search adapters are built only when titles loaded. Otherwise
            // both stay null and their modes attach no adapter.
            titles?.let {
                alphaAdapter = CCAlphaAdapter(ccHost, { row -> (row.getObject() as? SCTitle)?.let { title ->
                    topicSelected(title)
                } })
                alphaAdapter!!.setRowValues(it)
                // On a row tap, the select event and topicSelected run only for SCTitle rows.
                // searchPerformed is recorded for every tapped row.
                searchAdapter = CCKeywordAdapter(inflater, ccHost,
                      {
                        row ->
                    (row.getObject() as? SCTitle)?.let {
                        firebaseEvent("select_from_search",
                                Pair("from_module", ccHost.getString(R.string.analytics_event_value_symptoms)),
                                Pair("item_title", it.title),
                                Pair("item_id", it.id),
                                Pair("query", searchEdit?.text.toString()),
                                Pair("position", row.pos?.toString()))
                        topicSelected(it)
                    }
                    encounter?.searchPerformed(searchEdit?.text.toString())
                })
                searchAdapter!!.setRows(it)
            }

            // A tapped letter asks alphaAdapter for that row's position and scrolls the list
            // there. A null position leaves the list where it is.
            alphaLetterAdapter = CCAlphaLetterAdapter(inflater,
                    {
                        row ->
                        val position = alphaAdapter?.positionOf(row)
                        if (position != null) {
                            listView?.scrollToPosition(position)
                        }
                    })
            alphabet?.adapter = alphaLetterAdapter

            catAdapter = CCCategoryAdapter(ccHost, { row -> bodyAreaSelected(row.text) })
            catAdapter!!.setBodyAreaList(catIndex)

            // Both start at the category adapter, so cancelling a first search returns to body
            // areas. navToBodyArea then attaches it and sets the initial view.
            adapterCurr = catAdapter
            adapterPrev = adapterCurr
            navToBodyArea()
        } ?: Log.e(TAG, "onCreateView() : ccHost was null!")

        return contentView
    }

    /**
     * The first focus from another mode switches to search. If search is already active, for
     * example after a submit cleared focus, focusing again only restores the cursor, hint and
     * active text styling, and keeps the results.
     */
    private inner class MyFocusChangeListener() : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if ((v.id == R.id.edit) && hasFocus) {
                if(adapterCurr !== searchAdapter) {
                    firebaseEvent("change_browser_mode", Pair(
                        "from_module", ccHost?.getString(R.string.analytics_event_value_symptoms)), Pair(
                        "from_mode", currNavMode), Pair(
                        "to_mode", ccHost?.getString(R.string.analytics_event_value_keyword_search)))
                    firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptom_keyword_search))
                    navToSearch()
                }
                else {
                    searchEdit?.isCursorVisible = true // show the cursor if there is previous search text
                    searchEdit?.setHint("")
                    activateSearchText(true)
                }
            }
        }
    }

    /**
     * Only the alphabetical adapter is remembered as the previous adapter here. The category
     * adapter is still attached while the diagram shows, because the list is merely hidden.
     */
    private fun navToBodyArea() {
        if(adapterCurr === alphaAdapter) {
            adapterPrev = adapterCurr
        }

        adapterCurr = catAdapter
        listView?.adapter = catAdapter
        // The divider is added only when none exists. Every mode shares one RecyclerView, so
        // without this check each switch would stack another divider.
        if (listView?.itemDecorationCount == 0) listView?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        styleSelect(btnBodyAreas)
        searchEdit?.clearFocus()

        if(alphabet?.visibility == View.VISIBLE) hideAlphabet()

        btnBodyAreaUIToggle?.visibility = View.VISIBLE

        // The toggle icon points to the other view: the list icon while the diagram shows, and the
        // child icon while the list shows.
        if(leftNavPosition == POS_LEFT_HOMUNCULUS) {
            setToggleToListIcon()
            showHomunculus()
            currNavMode = ccHost?.getString(R.string.analytics_event_value_homunculus)
        }
        else {
            setToggleToChildIcon()
            currNavMode = ccHost?.getString(R.string.analytics_event_value_body_area_list)
        }
    }

    /**
     * The alphabetical mode always shows the list, with the letter strip beside it. The
     * diagram/list toggle is hidden because it applies only to body areas.
     */
    private fun navToAlphaList() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_alphabetical)

        if(adapterCurr === catAdapter) {
            adapterPrev = adapterCurr
        }

        adapterCurr = alphaAdapter
        listView?.adapter = alphaAdapter
        if (listView?.itemDecorationCount == 0) listView?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        styleSelect(btnAlphaList)

        showAlphabet()
        searchEdit?.clearFocus()

        btnBodyAreaUIToggle?.visibility = View.GONE
        showList()
    }

    /**
     * Old results are cleared and the current adapter is saved to adapterPrev before search takes
     * over. The segmented buttons and the toggle are hidden, and the list shows the keyword prompt
     * until the first query.
     */
    private fun navToSearch() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_keyword_search)

        searchEdit?.isCursorVisible = true // show the cursor if there is previous search text
        searchEdit?.setHint("")
        activateSearchText(true)
        searchAdapter?.clear()

        adapterPrev = adapterCurr
        adapterCurr = searchAdapter
        listView?.adapter = searchAdapter
        if (listView?.itemDecorationCount == 0) listView?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        btnSearchEditCancel?.visibility = View.VISIBLE
        buttonGroup?.visibility = View.GONE

        if(alphabet?.visibility == View.VISIBLE) hideAlphabet()
        showPreSearchMessage()

        btnBodyAreaUIToggle?.visibility = View.GONE
        showList()
    }

    /**
     * Only a previous alphabetical adapter leads back to that list. Any other previous adapter,
     * including the category adapter, returns to body areas.
     */
    private fun navFromSearch() {
        buttonGroup?.visibility = View.VISIBLE
        resetSearch()

        if(adapterPrev === alphaAdapter) {
            navToAlphaList()
        }
        else {
            navToBodyArea()
        }

        // This runs last because resetSearch's setText("") fires afterTextChanged while search is
        // still current, which can show the no-results message when the adapter is empty.
        hideSearchMessage()
    }

    /**
     * bodyArea is an id that comes from a category row or from a decoded diagram URL. Its display
     * title is taken from the body-area index, and the id itself is used when no entry matches.
     * For example, an unmatched "knee" becomes the title "knee".
     */
    private fun bodyAreaSelected(bodyArea:String?) {
        if(bodyArea != null) {
            val cp = ccHost?.scContentProvider
            val index = cp?.getBodyAreaIndex(ccHost?.encounter?.getAgeGroup() == SCEEncounter.AgeGroup.CHILD)
            val category = index?.getById(bodyArea)
            val baTitle = category?.title ?: bodyArea
            val fragBodyArea = CCFragTopicList()

            firebaseEvent("select_body_area", Pair(
                    "age_group", encounter?.getAgeGroupLabel()), Pair(
                    "body_area", bodyArea), Pair(
                    "from_screen", currNavMode))

            encounter?.selectBodyArea(baTitle)

            // Topics are looked up by title, age group and gender code. A missing encounter or
            // gender code falls back to "ANY".
            val list = ccHost?.scContentProvider?.getBodyAreaTopicList(baTitle, encounter?.getAgeGroup() == SCEEncounter.AgeGroup.CHILD, encounter?.getGenderCodeString() ?: "ANY")

            // pass data if not null
            fragBodyArea.type = CCFragTopicList.TYPE_BODY_AREA_LIST
            // If no list is found, the topic-list fragment is still pushed, just without a list.
            if(list != null) fragBodyArea.setTopicList(list)
            fragBodyArea.title = baTitle
            ccHost?.showFragment(fragBodyArea, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
        }
        else {
            Log.e(TAG, "bodyAreaSelected($bodyArea::$title) : bodyArea was null")
        }
    }

    /**
     * A title with a null id is looked up as "0". Ordinary titles open a problem fragment, which
     * is pushed even if no topic was found. Special topics open a templated special-topic fragment
     * instead.
     */
    private fun topicSelected(title:SCTitle) {
        ccHost?.let { ccHost ->
            firebaseEvent("select_care_guide",
            Pair("age_group", encounter?.getAgeGroupLabel()),
            Pair("title", title.title),
            Pair("id", title.id))

            if(!title.isSpecialtopic) {

                val cp = ccHost.scContentProvider
                val frag = CCFragProblem()
                val topic = cp?.getTopic(title.id ?: "0")

                if(topic != null) {
                    frag.setSCTopic(topic)
                }
                ccHost.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
            else { // special topic
                val cp = ccHost.scContentProvider
                val specialTopic = cp?.getSpecialTopic(title.id ?: "0")

                // The view is recorded with empty id and title when the special topic was not
                // found.
                encounter?.topicViewed(SCETopicStub(specialTopic?.id ?: "", specialTopic?.title ?: "", "specialtopic"))

                val showViewAction = ACShowViewAction(ccHost)
                showViewAction.template = "specialtopic"
                showViewAction.title = specialTopic?.title

                val frag = CCFragSpecialTopic()
                frag.resource = specialTopic?.id
                frag.type = "specialtopic-st"
                frag.rightNavShowRules(false, false)
                frag.setAnalyticsScreen(ccHost.getString(R.string.analytics_screen_special_topic))
                frag.showViewAction = showViewAction
                ccHost.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
        }
    }

    /**
     * Restores the idle look of the search field: the hint, empty text, secondary colour and a
     * hidden cancel button. Clearing the text also runs the text watcher.
     */
    private fun resetSearch() {
        searchEdit?.let { searchEdit?.setHint(ccHost?.getString(R.string.search)) }
        searchEdit?.setText("")
        activateSearchText(false)
        btnSearchEditCancel?.visibility = View.GONE
    }

    /**
     * Reserves a right margin of 30dp for the letter strip, converted to pixels; at density 2.0
     * that is 60 px. hideAlphabet sets the margin back to zero.
     */
    private fun showAlphabet() {
        val listParams = listView?.layoutParams as ViewGroup.MarginLayoutParams?
        listParams?.rightMargin = (resources.displayMetrics.density * 30).toInt()
        listView?.layoutParams = listParams
        alphabet?.visibility = View.VISIBLE
    }

    private fun hideAlphabet() {
        val listParams = listView?.layoutParams as ViewGroup.MarginLayoutParams?
        listParams?.rightMargin = (resources.displayMetrics.density * 0).toInt()
        listView?.layoutParams = listParams

        alphabet?.visibility = View.GONE
    }

    /**
     * The active state uses the primary text colour and marks the field selected. The inactive
     * state uses the secondary colour.
     */
    private fun activateSearchText(activate:Boolean) {
        ccHost?.let { ccHost ->
            if(activate) {
                searchEdit?.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
                searchEdit?.isSelected = true
            }
            else {
                searchEdit?.setTextColor(ContextCompat.getColor(ccHost, R.color.secondaryText))
                searchEdit?.isSelected = false
            }
        }
    }

    /**
     * Segmented-control styling: the chosen button is selected and gets the contrast colour, and
     * the other gets the background colour. Any other view passed in changes nothing.
     */
    private fun styleSelect(tv:TextView?) {
        ccHost?.let { ccHost ->
            if(tv === btnBodyAreas) {
                btnBodyAreas?.isSelected = true
                btnAlphaList?.isSelected = false

                btnBodyAreas?.setTextColor(ContextCompat.getColor(ccHost, R.color.segmented_control_primary_contrast))
                btnAlphaList?.setTextColor(ContextCompat.getColor(ccHost, R.color.segmented_control_primary_background))
            }
            else if(tv === btnAlphaList) {
                btnAlphaList?.isSelected = true
                btnBodyAreas?.isSelected = false

                btnAlphaList?.setTextColor(ContextCompat.getColor(ccHost, R.color.segmented_control_primary_contrast))
                btnBodyAreas?.setTextColor(ContextCompat.getColor(ccHost, R.color.segmented_control_primary_background))
            }
        }
    }

    /**
     * Switches between diagram and list inside body-area mode. The event is logged with the old
     * currNavMode before it is updated.
     */
    private fun toggleLeftNavPosition() {
        // toggle
        if(leftNavPosition == POS_LEFT_HOMUNCULUS) {
            leftNavPosition = POS_LEFT_LIST
            setToggleToChildIcon()
            showList()

            firebaseEvent("change_browser_mode", Pair(
                    "from_module", ccHost?.getString(R.string.analytics_event_value_symptoms)), Pair(
                    "from_mode", currNavMode), Pair(
                    "to_mode", ccHost?.getString(R.string.analytics_event_value_body_area_list)))

            currNavMode = ccHost?.getString(R.string.analytics_event_value_body_area_list)
        }
        else {
            leftNavPosition = POS_LEFT_HOMUNCULUS
            setToggleToListIcon()
            showHomunculus()

            firebaseEvent("change_browser_mode", Pair(
                    "from_module", ccHost?.getString(R.string.analytics_event_value_symptoms)), Pair(
                    "from_mode", currNavMode), Pair(
                    "to_mode", ccHost?.getString(R.string.analytics_event_value_homunculus)))

            currNavMode = ccHost?.getString(R.string.analytics_event_value_homunculus)
        }
    }

    private fun setToggleToChildIcon() {
        btnBodyAreaUIToggle?.let { btnBodyAreaUIToggle?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-child") }
    }

    private fun setToggleToListIcon() {
        btnBodyAreaUIToggle?.let { btnBodyAreaUIToggle?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th-list") }
    }

    /**
     * In diagram mode the frame fills its parent and the list is removed from layout.
     */
    private fun showHomunculus() {
        val contentFrameParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        contentFrame?.layoutParams = contentFrameParams

        listView?.visibility = View.GONE
        homunculus?.visibility = View.VISIBLE
    }

    /**
     * In list mode the frame wraps its content. The diagram is made INVISIBLE rather than GONE, so
     * it keeps its layout.
     */
    private fun showList() {
        val contentFrameParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        contentFrame?.layoutParams = contentFrameParams

        listView?.visibility = View.VISIBLE
        homunculus?.visibility = View.INVISIBLE
    }

    private fun showPreSearchMessage() {
        preSearchMessage?.visibility = View.VISIBLE
        // The prompt text depends on the encounter. With no encounter, it is set to null.
        preSearchMessage?.text = encounter?.let { ccHost?.getFlexibleString(R.array.with_context_use_keywords, it) }

    }

    private fun showEmptySearchMessage() {
        preSearchMessage?.visibility = View.VISIBLE
        preSearchMessage?.text = ccHost?.getString(R.string.msg_no_results)
    }

    private fun hideSearchMessage() {
        preSearchMessage?.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()

        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptom_browser))
    }

    override fun onResume() {
        super.onResume()

        // The asset base URL lets the HTML resolve relative resources from the app's assets. The
        // page reloads on every resume, and the !! requires onCreateView to have built homuncData.
        homunculus?.loadDataWithBaseURL("file:///android_asset/config/mustache/homunculus/2/", homuncData!!, "text/html", "utf-8", null)

        // onboarding dialog
        ccHost?.let { ccHost ->
            val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
            // The flag defaults to true, so the onboarding overlay shows until that key is stored
            // as false. The onboarding fragment is given the same key.
            if(prefs?.getBoolean("ModSBDontShow", true) == true) {
                val onboardingFrag = CCFragModularOnboarding()
                onboardingFrag.setData(ccHost.scOnboardingFilename, ccHost)
                onboardingFrag.setPrefsKey("ModSBDontShow")
                onboardingFrag.setAnalyticsScreen(ccHost.getString(R.string.analytics_screen_symptom_browser_onboarding))
                ccHost.showFragment(onboardingFrag, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
            }
        }

        // Each resume leaves the search field empty and idle, but the current adapter is not
        // changed.
        resetSearch()
    }

    private inner class HomunculusWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            var ret = false

            if(url.startsWith("bodyarea://")) {

                val tok = url.substring(url.indexOf("//")+2)

                try {
                    val decoded = URLDecoder.decode(tok, "utf-8")

                    bodyAreaSelected(decoded)

                    ret = true
                } catch (e: Exception) {
                    Log.e(TAG, "" + e.message)
                    ret = true
                }
            }
            return ret
        }
    }


    companion object {
        /**
         * These values are only compared with each other through leftNavPosition.
         */
        private const val POS_LEFT_HOMUNCULUS = 2000
        private const val POS_LEFT_LIST = 2001


        const val TAG = "CCFragSymptomBrowser"
    }
}
