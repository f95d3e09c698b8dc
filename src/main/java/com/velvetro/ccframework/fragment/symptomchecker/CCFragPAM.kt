/*
 * A parent-advice browser that shows one RecyclerView in one of three modes: a category list, an
 * alphabetical topic list with a letter index strip, or a keyword search. onCreateView binds the
 * views, builds one adapter per mode from the host's content provider and wires the listeners,
 * then starts in category mode. The nav methods switch modes by swapping the list's adapter and
 * toggling the buttons, the letter strip, the cancel button and the message view. adapterCurr
 * records which adapter is showing, and adapterPrev records where cancelling a search returns to.
 * Picking a row pushes a topic or category fragment, and onResume may overlay module onboarding.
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
import android.view.ViewGroup.MarginLayoutParams
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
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

class CCFragPAM : CCBaseFragment() {
    protected var listView: RecyclerView? = null
    protected var alphabet: RecyclerView? = null
    protected var searchEdit: EditText? = null
    protected var btnSearchEditCancel: TextView? = null
    protected var btnCategory: TextView? = null
    protected var btnAlphaList: TextView? = null
    protected var preSearchMessage: TextView? = null
    protected var buttonGroup: LinearLayout? = null
    /**
     * The adapter now set on listView. Code compares it by identity with the three typed adapters
     * to tell which mode is active.
     */
    protected var adapterCurr: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    /**
     * The mode to go back to when a search is cancelled. navFromSearch returns to the alphabetical
     * list only when this is alphaAdapter, and to categories for any other value.
     */
    protected var adapterPrev: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    private var alphaAdapter: CCAlphaAdapter? = null
    private var alphaLetterAdapter: CCAlphaLetterAdapter? = null
    private var catAdapter: CCCategoryAdapter? = null
    private var searchAdapter: CCKeywordAdapter? = null
    private var catIndex: SCCategoryIndex? = null
    /**
     * The localized analytics name of the current mode. Each nav method sets it first, so an event
     * logged before the nav call reports the mode being left as from_mode.
     */
    private var currNavMode: String? = null
    /**
     * Rows from getPAMTitleRows. When this is null, alphaAdapter and searchAdapter are never
     * built, so the alphabetical and search modes set a null adapter on the list.
     */
    private var titles: List<CCRowData>? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.ac_frag_pam, container, false)
        // All view binding and wiring happens only when ccHost exists. Without a host the inflated
        // layout is returned with every field still null, and the later safe calls do nothing.
        ccHost?.let { ccHost ->
            ccHost.setRightNavToModOnboarding("pamModuleOnboarding.json", "ModPDontShow")
            firebaseScreenView(ccHost.getString(R.string.analytics_screen_pam_cat_index))
            this.title = ccHost.getString(R.string.title_parent_advice)
            listView = rootView.findViewById(R.id.list)
            // These non-null casts throw if the id is missing from the layout. The search field
            // uses as?, so a missing field just leaves searchEdit null.
            alphabet = rootView.findViewById<View>(R.id.lst_alpha_lett) as RecyclerView
            btnCategory = rootView.findViewById<View>(R.id.categories) as TextView
            btnAlphaList = rootView.findViewById<View>(R.id.frequently) as TextView
            searchEdit = rootView.findViewById<View>(R.id.edit) as? EditText
            btnSearchEditCancel = rootView.findViewById<View>(R.id.cancelButton) as TextView
            buttonGroup = rootView.findViewById<View>(R.id.button_group) as LinearLayout
            preSearchMessage = rootView.findViewById<View>(R.id.pre_search_msg) as TextView
            titles = ccHost.scContentProvider?.getPAMTitleRows()
            catIndex = ccHost.scContentProvider?.categoryIndex
            // The event is logged before navToCategories runs, so from_mode still holds the
            // previous mode.
            btnCategory?.setOnClickListener(View.OnClickListener {
                firebaseEvent(
                    "change_browser_mode",
                    Pair(
                        "from_module",
                        ccHost.getString(R.string.analytics_event_value_parent_advice)
                    ),
                    Pair("from_mode", currNavMode),
                    Pair(
                        "to_mode",
                        ccHost.getString(R.string.analytics_event_value_category)
                    )
                )
                navToCategories()
                firebaseScreenView(ccHost.getString(R.string.analytics_screen_pam_cat_index))
            })
            btnAlphaList?.setOnClickListener(View.OnClickListener {
                firebaseEvent(
                    "change_browser_mode",
                    Pair(
                        "from_module",
                        ccHost.getString(R.string.analytics_event_value_parent_advice)
                    ),
                    Pair("from_mode", currNavMode),
                    Pair(
                        "to_mode",
                        ccHost.getString(R.string.analytics_event_value_alphabetical)
                    )
                )
                firebaseScreenView(ccHost.getString(R.string.analytics_screen_pam_index))
                navToAlphaList()
            })
            searchEdit?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Only non-empty text runs a query and hides the prompt. Clearing the field
                    // neither re-queries nor changes the message.
                    if (s != null && s.length != 0) {
                        searchAdapter?.searchTopics(s.toString())
                        hidePreSearchMessage()
                    }
                }

                override fun afterTextChanged(s: Editable) {
                    // This runs after onTextChanged has handed the query to the adapter. It shows
                    // the no-results text only while the search list is the one on screen.
                    if (searchAdapter?.itemCount == 0 && adapterCurr === searchAdapter) {
                        showEmptySearchMessage()
                    }
                }
            })

            // Gaining focus on the search field is what enters search mode (see
            // MyFocusChangeListener).
            val myOnFocusChangeListener = MyFocusChangeListener()
            searchEdit?.onFocusChangeListener = myOnFocusChangeListener
            // Any editor action (for example the keyboard's done key) ends editing: it hides the
            // cursor and the keyboard, dims the text and drops focus. The list stays in search
            // mode. Returning false leaves the action unconsumed.
            searchEdit?.setOnEditorActionListener { v, actionId, event ->
                searchEdit?.isCursorVisible = false
                activateSearchText(false)
                val host = acHost
                if (host != null) {
                    host.hideKeyboard(host, v)
                }
                searchEdit?.clearFocus()
                false
            }
            // The query is logged before navFromSearch clears the field. The keyboard is hidden
            // before the mode changes.
            btnSearchEditCancel?.setOnClickListener(View.OnClickListener { v ->
                firebaseEvent(
                    "cancel_search",
                    Pair(
                        "from_module",
                        ccHost.getString(R.string.analytics_event_value_parent_advice)
                    ),
                    Pair(
                        "query",
                        searchEdit?.text.toString()
                    )
                )
                val host = acHost
                if (host != null) {
                    host.hideKeyboard(host, v)
                }
                navFromSearch()
            })
            // A local copy lets the null check smart-cast, so the non-null list can be passed to
            // both adapters.
            val titles = this.titles
            if (titles != null) {
                // Clicking a row looks up the topic by row id and pushes a CCFragSpecialTopic with
                // the specialtopic template. If getPAMTopic yields null, the title and resource
                // are passed on as null.
                alphaAdapter =
                    CCAlphaAdapter(ccHost) { row ->
                        ccHost.hideRightNav()
                        val topic =
                            ccHost.scContentProvider?.getPAMTopic(row.id)
                        val act =
                            ACShowViewAction(ccHost)
                        act.template = "specialtopic"
                        act.title = topic?.title
                        val topicFragment = CCFragSpecialTopic()
                        topicFragment.resource = topic?.id
                        topicFragment.type = "specialtopic-pam"
                        topicFragment.setAnalyticsScreen(
                            ccHost.getString(
                                R.string.analytics_screen_pam_topic
                            )
                        )
                        topicFragment.showViewAction = act
                        firebaseEvent(
                            "view_parent_advice",
                            Pair("title", topic?.title),
                            Pair("id", topic?.id)
                        )
                        ccHost.showFragment(
                            topicFragment,
                            ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
                        )
                    }.apply { setRowValues(titles) }
                // This opens the same topic as the alphabetical list. It also logs the query and
                // the row's position within the current results, which is computed at click time.
                searchAdapter =
                    CCKeywordAdapter(inflater, ccHost) { row ->
                        ccHost.hideRightNav()
                        val topic =
                            ccHost.scContentProvider?.getPAMTopic(row.id)
                        firebaseEvent(
                            "select_from_search",
                            Pair(
                                "from_module",
                                ccHost.getString(R.string.analytics_event_value_parent_advice)
                            ),
                            Pair("item_title", topic?.title),
                            Pair("item_id", topic?.id),
                            Pair(
                                "query",
                                searchEdit?.text.toString()
                            ),
                            Pair(
                                "position",
                                searchAdapter?.getItemPosition(row).toString()
                            )
                        )
                        val act =
                            ACShowViewAction(ccHost)
                        act.template = "specialtopic"
                        act.title = topic?.title
                        val topicFragment = CCFragSpecialTopic()
                        topicFragment.resource = topic?.id
                        topicFragment.type = "specialtopic-pam"
                        topicFragment.setAnalyticsScreen(
                            ccHost.getString(
                                R.string.analytics_screen_pam_topic
                            )
                        )
                        topicFragment.showViewAction = act
                        firebaseEvent(
                            "view_parent_advice",
                            Pair("title", topic?.title),
                            Pair("id", topic?.id)
                        )
                        ccHost.showFragment(
                            topicFragment,
                            ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
                        )
                    }.apply { setRows(titles) }
            }
            // A letter tap scrolls listView to the position alphaAdapter reports for that letter.
            // A null result, or no alphaAdapter, leaves the scroll where it is.
            alphaLetterAdapter =
                CCAlphaLetterAdapter(inflater) { letter ->
                    val index = alphaAdapter?.positionOf(letter)
                    if (index != null) {
                        listView?.scrollToPosition(index)
                    }
                }
            alphabet?.adapter = alphaLetterAdapter
            // The row's text is used as the category key for the topic lookup in categorySelected.
            catAdapter =
                CCCategoryAdapter(ccHost) { row ->
                    val category = row.text
                    categorySelected(category)
                }.apply { setPAMCatList(catIndex) }
            // Both start as catAdapter, so cancelling a search before any mode switch returns to
            // categories. The unchecked casts let the differently typed adapters share one field
            // type.
            @Suppress("UNCHECKED_CAST")
            adapterCurr = catAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            @Suppress("UNCHECKED_CAST")
            adapterPrev = catAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            navToCategories()
        }

        return rootView
    }

    /**
     * adapterPrev is updated here only when leaving the alphabetical list. Coming back from search
     * leaves it as it was.
     */
    private fun navToCategories() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_category)
        if (adapterCurr == alphaAdapter) {
            adapterPrev = adapterCurr
        }
        @Suppress("UNCHECKED_CAST")
        adapterCurr = catAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
        listView?.adapter = catAdapter
        // The divider is added once and survives adapter swaps. The count check keeps repeated
        // mode switches from stacking dividers.
        if (listView?.itemDecorationCount == 0) listView?.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        styleSelect(btnCategory)
        searchEdit?.clearFocus()

        // The letter strip is hidden only when it is showing. hideAlphabet also removes the list's
        // reserved right margin.
        if (alphabet?.visibility == View.VISIBLE) {
            hideAlphabet()
        }
    }

    /**
     * This mirrors navToCategories, but it records catAdapter as previous, shows the letter strip
     * and selects the alphabetical button.
     */
    private fun navToAlphaList() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_alphabetical)
        if (adapterCurr == catAdapter) {
            adapterPrev = adapterCurr
        }
        @Suppress("UNCHECKED_CAST")
        adapterCurr = alphaAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
        listView?.adapter = alphaAdapter
        if (listView?.itemDecorationCount == 0) listView?.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        styleSelect(btnAlphaList)
        showAlphabet()
        searchEdit?.clearFocus()
    }

    /**
     * Entering search clears the old results and shows the prompt. It remembers the mode being
     * left, hides the segmented buttons and the letter strip, and shows the cancel button.
     */
    private fun navToSearch() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_keyword_search)
        searchEdit?.isCursorVisible = true
        searchEdit?.hint = ""
        activateSearchText(true)
        searchAdapter?.clear()
        // This runs unconditionally, but the focus listener calls navToSearch only when the search
        // adapter is not showing. So adapterPrev holds the category or alphabetical adapter here.
        adapterPrev = adapterCurr
        @Suppress("UNCHECKED_CAST")
        adapterCurr = searchAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
        listView?.adapter = searchAdapter
        if (listView?.itemDecorationCount == 0) listView?.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        btnSearchEditCancel?.visibility = View.VISIBLE
        buttonGroup?.visibility = View.GONE
        if (alphabet?.visibility == View.VISIBLE) {
            hideAlphabet()
        }

        showPreSearchMessage()
    }

    /**
     * Example: alphabetical, then search, then cancel. adapterPrev is alphaAdapter, so
     * navToAlphaList runs and the letter strip comes back.
     */
    private fun navFromSearch() {
        buttonGroup?.visibility = View.VISIBLE
        // resetSearch runs while the search adapter is still current. Its setText("") fires
        // afterTextChanged, which can show the no-results text, so the message is hidden again
        // after the mode switch.
        resetSearch()
        if (adapterPrev == alphaAdapter) {
            navToAlphaList()
        } else {
            navToCategories()
        }
        hidePreSearchMessage()
    }

    /**
     * This pushes a CCFragTopicList titled with the category. A null topic list leaves the
     * fragment without a list set, and a null category is only logged.
     */
    private fun categorySelected(category: String?) {
        if (category != null) {
            val catListFragment: CCFragTopicList
            val host = ccHost
            if (host != null) {
                val topics =
                    host.scContentProvider?.getCategoryTopicList(category)
                catListFragment = CCFragTopicList()
                catListFragment.type = CCFragTopicList.TYPE_PAM_CATEGORY_LIST
                if (topics != null) {
                    catListFragment.setTopicList(topics)
                }
                catListFragment.title = category
                host.hideRightNav()
                firebaseEvent(
                    "select_parent_advice_category",
                    Pair("title", category)
                )
                host.showFragment(
                    catListFragment,
                    ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
                )
            }
        } else {
            Log.e(TAG, "categorySelected($category) : category was null")
        }
    }

    /**
     * The field is cleared, given back its search hint, dimmed and deselected, and the cancel
     * button is hidden.
     */
    private fun resetSearch() {
        if (searchEdit != null) {
            searchEdit?.hint = ccHost?.getString(R.string.search)
        }
        searchEdit?.setText("")
        activateSearchText(false)
        btnSearchEditCancel?.visibility = View.GONE
    }

    /**
     * This reserves a 30 dp right margin so the list does not sit under the letter strip. The dp
     * value is converted to pixels by density, so a density of 2.0 gives 60 px.
     */
    private fun showAlphabet() {
        var rm = listView?.layoutParams as? MarginLayoutParams
        val dpi = resources.displayMetrics.density
        rm?.rightMargin = (30 * dpi).toInt()
        listView?.layoutParams = rm
        alphabet?.visibility = View.VISIBLE
    }

    private fun hideAlphabet() {
        // Unlike showAlphabet, this cast expects listView to be bound and to have
        // MarginLayoutParams.
        val rm =
            listView?.layoutParams as MarginLayoutParams
        val dpi = resources.displayMetrics.density
        // 0 times the density is always 0 px, which removes the space reserved by showAlphabet.
        rm.rightMargin = (0 * dpi).toInt()

        listView?.layoutParams = rm
        alphabet?.visibility = View.GONE
    }

    /**
     * An active field gets the primary text color and the selected state, and an inactive one gets
     * the secondary color. With no host, nothing changes.
     */
    private fun activateSearchText(active: Boolean) {
        val host = ccHost
        if (host != null) {
            if (active) {
                searchEdit?.setTextColor(
                    ContextCompat.getColor(
                        host,
                        R.color.primaryText
                    )
                )
                searchEdit?.isSelected = true
            } else {
                searchEdit?.setTextColor(
                    ContextCompat.getColor(
                        host,
                        R.color.secondaryText
                    )
                )
                searchEdit?.isSelected = false
            }
        }
    }

    /**
     * This styles the two-button segmented control. The chosen button is selected and gets the
     * contrast color, and the other gets the background color. Any other TextView leaves both
     * unchanged.
     */
    private fun styleSelect(tv: TextView?) {
        val host = ccHost
        if (host != null) {
            if (tv === btnCategory) {
                btnCategory?.isSelected = true
                btnAlphaList?.isSelected = false
                btnCategory?.setTextColor(
                    ContextCompat.getColor(
                        host,
                        R.color.segmented_control_primary_contrast
                    )
                )
                btnAlphaList?.setTextColor(
                    ContextCompat.getColor(
                        host,
                        R.color.segmented_control_primary_background
                    )
                )
            } else if (tv === btnAlphaList) {
                btnAlphaList?.isSelected = true
                btnCategory?.isSelected = false
                btnAlphaList?.setTextColor(
                    ContextCompat.getColor(
                        host,
                        R.color.segmented_control_primary_contrast
                    )
                )
                btnCategory?.setTextColor(
                    ContextCompat.getColor(
                        host,
                        R.color.segmented_control_primary_background
                    )
                )
            }
        }
    }

    /**
     * The first focus outside search mode logs the mode change and the screen, then enters search.
     * Refocusing while already in search only restores the cursor, the empty hint and the active
     * styling that an editor action turned off.
     */
    private inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v.id == R.id.edit && hasFocus) {
                if (adapterCurr !== searchAdapter) {
                    firebaseEvent(
                        "change_browser_mode",
                        Pair(
                            "from_module",
                            ccHost?.getString(R.string.analytics_event_value_parent_advice)
                        ),
                        Pair("from_mode", currNavMode),
                        Pair(
                            "to_mode",
                            ccHost?.getString(R.string.analytics_event_value_keyword_search)
                        )
                    )
                    firebaseScreenView(ccHost?.getString(R.string.analytics_screen_pam_search))
                    navToSearch()
                } else {
                    searchEdit?.isCursorVisible = true
                    searchEdit?.hint = ""
                    activateSearchText(true)
                }
            }
        }
    }

    private fun showPreSearchMessage() {
        preSearchMessage?.visibility = View.VISIBLE
    }

    private fun hidePreSearchMessage() {
        preSearchMessage?.visibility = View.GONE
    }

    /**
     * This reuses the pre-search message view and replaces its text with the no-results string.
     */
    private fun showEmptySearchMessage() {
        preSearchMessage?.visibility = View.VISIBLE
        if (preSearchMessage != null) {
            preSearchMessage?.text =
                ccHost?.getString(R.string.msg_no_results)
        }
    }

    /**
     * The onboarding file and the ModPDontShow key match the ones given to
     * setRightNavToModOnboarding in onCreateView.
     */
    override fun onResume() {
        ccHost?.let { ccHost ->
            val prefs =
                ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
            // Module onboarding is shown until the user has opted out of it
            if (prefs?.getBoolean("ModPDontShow", true) == true) {
                // The default of true means onboarding shows on every resume until the
                // ModPDontShow key is stored as false.
                val fragOnboarding =
                    CCFragModularOnboarding()
                fragOnboarding.setData("pamModuleOnboarding.json", ccHost)
                fragOnboarding.setPrefsKey("ModPDontShow")
                // The onboarding is presented as an overlay above this screen rather than pushed
                // onto the navigation stack.
                ccHost.showFragment(
                    fragOnboarding,
                    ACTransactionConfig(
                        ACBaseFragment.NavMode.PRESENT_OVERLAY
                    )
                )
            }
        }
        super.onResume()
    }

    companion object {
        /**
         * Used as the log tag when categorySelected receives a null category.
         */
        private const val TAG = "CCFragPAM"
        const val VIEW_NAME = "CCParentAdvice"
    }
}
