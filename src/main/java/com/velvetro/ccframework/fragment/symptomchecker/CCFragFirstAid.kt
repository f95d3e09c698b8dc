/*
 * Shows a first-aid topic list in a RecyclerView with a keyword search box, and opens a
 * special-topic fragment when a row is tapped. onCreateView inflates the layout, fills the adapter
 * from the host's content provider and wires focus, editor-action, cancel and text listeners to
 * the search field. Text changes switch the adapter between its reset and filtered states and set
 * the usingSearch flag, which decides whether a row tap also logs a search-selection event.
 * Resetting the search empties the field, and the text watcher then restores the full list. Nearly
 * all setup runs only when ccHost is non-null.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCFirstAidAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid

class CCFragFirstAid : CCBaseFragment() {

    private var adapter: CCFirstAidAdapter? = null
    private var listView : RecyclerView? = null
    private var searchEdit: EditText? = null
    private var searchMessage: TextView? = null
    /**
     * True while the search field holds text. The text watcher sets it, onCreateView and
     * resetSearch clear it, and only the row-tap handler reads it.
     */
    private var usingSearch = false
    private var btnSearchEditCancel : TextView? = null

    companion object {
        private const val TAG = "CCFragFirstAid"
        const val VIEW_NAME = "CCFirstAid"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.ac_frag_first_aid, container, false)

        // Cleared on each view creation so a new view never starts in search mode left over from
        // an earlier one.
        usingSearch = false
        // The view lookups, adapter and listeners are set up only when ccHost is present; without
        // it the inflated view is returned bare.
        ccHost?.also { ctx ->
            val title = ctx.getString(R.string.title_first_aid)
            title?.also { this@CCFragFirstAid.title = it }
            firebaseScreenView(ctx.getString(R.string.analytics_screen_first_aid_index))
            listView = view.findViewById<View>(R.id.list) as RecyclerView
            searchEdit = view.findViewById<View>(R.id.edit) as EditText
            searchMessage = view.findViewById(R.id.search_msg)
            // The row's object is cast safely to SCFirstAid, so a row holding anything else gives
            // a null title and id, which the events replace with placeholder text.
            adapter = CCFirstAidAdapter(ctx) { rowData: CCRowData ->
                val firstAid = rowData.getObject() as? SCFirstAid
                if (usingSearch) {
                    // Only taps made while a query is active log this event, with the current
                    // query text and the row's position in the adapter.
                    firebaseEvent(
                        "select_from_search",
                        Pair("from_module", ctx.getString(R.string.analytics_event_value_first_aid)),
                        Pair("item_title", firstAid?.title ?: "TITLE MISSING"),
                        Pair("item_id",  firstAid?.id ?: "ID MISSING"),
                        Pair("query", searchEdit?.text.toString()),
                        Pair("position", adapter?.getItemPosition(rowData).toString())
                    )
                }
                val action = ACShowViewAction(ctx).apply {
                    template = "specialtopic"
                    this.title = firstAid?.title
                }
                // The topic id becomes the fragment's resource, and the fragment is pushed onto
                // the host's navigation stack after the view event is logged.
                CCFragSpecialTopic().also {
                    it.resource = firstAid?.id
                    it.type = "specialtopic-fa"
                    it.setAnalyticsScreen(ctx.getString(R.string.analytics_screen_first_aid_topic))
                    it.showViewAction = action
                }.also { fragment ->
                    firebaseEvent("view_first_aid", Pair("title", firstAid?.title ?: "TITLE MISSING"), Pair("id", firstAid?.id ?: "ID MISSING"))
                    ctx.showFragment(
                        fragment,
                        ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
                    )
                }
            }
            // The list fetched with true fills the life-threatening section and the one fetched
            // with false fills the full list.
            adapter?.setLifeThreateningList(ctx.scContentProvider?.getFirstAidList(true))
            adapter?.setFullList(ctx.scContentProvider?.getFirstAidList(false))
            btnSearchEditCancel = view.findViewById<View>(R.id.cancelButton) as TextView
            listView = view.findViewById<View>(R.id.list) as RecyclerView
            listView?.also { it.adapter = adapter }
            val focusChangeListener = MyFocusChangeListener()
            searchEdit?.onFocusChangeListener = focusChangeListener
            // Pressing the keyboard action dims the text, hides the keyboard and drops focus;
            // returning false leaves the action unconsumed.
            searchEdit?.setOnEditorActionListener { v, _, _ ->
                searchEdit?.isCursorVisible = false
                activateSearchText(false)
                acHost?.also { host -> host.hideKeyboard(host, v) }
                searchEdit?.clearFocus()
                false
            }
            // The cancel event is logged before resetSearch runs so it still records the query
            // about to be cleared.
            btnSearchEditCancel?.setOnClickListener { clicked ->
                firebaseEvent(
                    "cancel_search",
                    Pair("from_module", ctx.getString(R.string.analytics_event_value_first_aid)),
                    Pair("query", searchEdit?.text.toString())
                )
                acHost?.also { host -> host.hideKeyboard(host, clicked) }
                resetSearch()
                firebaseEvent(
                    "change_browser_mode",
                    Pair("from_module", ctx.getString(R.string.analytics_event_value_first_aid)),
                    Pair("from_mode", ctx.getString(R.string.analytics_event_value_keyword_search)),
                    Pair("to_mode", ctx.getString(R.string.analytics_event_value_alphabetical))
                )
                firebaseScreenView(ctx.getString(R.string.analytics_screen_first_aid_index))
            }
            searchEdit?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    s?.also { s ->
                        if (s.isEmpty()) {
                            usingSearch = false
                            adapter?.reset()
                        }
                        else {
                            usingSearch = true
                            adapter?.searchString(s.toString())
                        }
                        listView?.also { it.adapter = adapter }
                        hideSearchMessage()
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
                // Runs after onTextChanged, so the count already reflects the filter just applied.
                // For example, a query with no matches leaves zero items and shows the message,
                // and clearing the text hides it again.
                override fun afterTextChanged(s: Editable)  {
                    if (adapter?.itemCount == 0) {
                        showEmptySearchMessage()
                    }
                }
            })
        }

        return view
    }

    /**
     * Makes the message visible and fills in the no-results text; the text stays unset if ccHost
     * is null.
     */
    private fun showEmptySearchMessage() {
        searchMessage?.also {
            it.visibility = View.VISIBLE
        }
        searchMessage?.also {
            it.text = ccHost?.getString(R.string.msg_no_results)
        }
    }

    private fun hideSearchMessage() {
        searchMessage?.also {
            it.visibility = View.GONE
        }
    }

    /**
     * Active search text uses the primary colour and is marked selected; inactive text uses the
     * secondary colour. Nothing changes without ccHost, since it supplies the colours.
     */
    private fun activateSearchText(active:Boolean) {
        ccHost?.also {
            if (active) {
                searchEdit?.setTextColor(ContextCompat.getColor(it, R.color.primaryText))
                searchEdit?.isSelected = true
            } else {
                searchEdit?.setTextColor(ContextCompat.getColor(it, R.color.secondaryText))
                searchEdit?.isSelected = false
            }
        }
    }

    /**
     * Setting empty text fires the text watcher, which resets the adapter and hides the message,
     * so this method only restores the hint, colour and focus.
     */
    private fun resetSearch() {

        usingSearch = false

        searchEdit?.also {
            it.hint = ccHost?.getString(R.string.search)
        }
        searchEdit?.setText("")
        activateSearchText(false)
        searchEdit?.clearFocus()
    }

    /**
     * Gaining focus on the search field logs the switch to keyword search, clears the hint and
     * shows the cancel button; losing focus hides that button again.
     */
    private inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v.id == R.id.edit && hasFocus) {
                ccHost?.also{ ctx ->
                    firebaseEvent(
                        "change_browser_mode",
                        Pair("from_module", ctx.getString(R.string.analytics_event_value_first_aid)),
                        Pair("from_mode", ctx.getString(R.string.analytics_event_value_alphabetical)),
                        Pair("to_mode", ctx.getString(R.string.analytics_event_value_keyword_search))
                    )
                    firebaseScreenView(ctx.getString(R.string.analytics_screen_first_aid_search))
                }
                searchEdit?.isCursorVisible = true
                searchEdit?.hint = ""
                activateSearchText(true)
                btnSearchEditCancel?.visibility = View.VISIBLE
            }
            if (v.id == R.id.edit && !hasFocus) {
                btnSearchEditCancel?.visibility = View.GONE
            }
        }
    }
}
