/*
 * Shows a hero image above a titled list of action cells. In onCreateView it loads an ACHeroList
 * from the JSON resource named by the opening ShowViewAction, unless a list is already set. It
 * then feeds the list's cells to an ACHeroListAdapter. Tapping a row resolves that cell's action
 * against the host, runs the onItemClicked hook and executes the action. An action that reports it
 * was not executed is passed to handleCustomAction, which only logs it. The addActionElement
 * overloads build extra cells that open a named view.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.velvetro.acframework.R
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACActionLayoutIcon
import com.velvetro.acframework.data.ACElementLayout
import com.velvetro.acframework.data.ACHeroList
import com.velvetro.acframework.data.ACHeroListAdapter
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACShowViewAction

class ACHeroListFragment : ACBaseFragment() {

    protected var heroList: ACHeroList? = null

    protected var adapter: ACHeroListAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Called for its side effect of copying the action's title; the view it returns is
        // discarded.
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.frag_ac_hero_list, container, false)

        val hero = view.findViewById<View>(R.id.hero) as ImageView

        adapter = ACHeroListAdapter(inflater)

        // The JSON resource is loaded only once; a list already held is reused when the view is
        // recreated.
        if (heroList == null) {
            getHeroListFromAction()
        }
        // If no list could be loaded, the inflated layout is returned without a header, an image
        // or adapter wiring.
        if (heroList != null) {
            if (heroList?.image != null) {
                val file = heroList?.image?.name
                if (file != null) {
                    // Image names from the JSON are resolved under the "img/" asset folder.
                    setDrawable(acHost?.applicationContext, "img/" + file, hero)

                }
            }

            val listHeader = view.findViewById<View>(R.id.list_header) as TextView
            listHeader.text = heroList?.title

            if (adapter != null && heroList != null) {
                adapter?.list = heroList?.cells
            }

            val listView = view.findViewById<View>(R.id.list) as ListView
            listView.adapter = adapter
            listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                if (adapter != null) {

                    val elem = if (adapter == null) null else adapter!!.getACActionElement(i)
                    // The element's action is resolved only when a host is attached; without one,
                    // the tap runs onItemClicked and nothing else.
                    val action = acHost?.let { elem?.getAction(it) }

                    onItemClicked()

                    if (action != null) {
                        // A false result means execute did not handle the action itself, so it
                        // falls back to the custom handler.
                        val executed = action!!.execute()
                        if (!executed) {
                            // possible host overridden actions
                            handleCustomAction(action)
                        }
                    }
                }

            }

        }

        return view
    }


    protected fun onItemClicked() {

    }

    protected fun getHeroListFromAction() {
        // Returns quietly when there is no action, no resource name, no host, or the file yields
        // no JSON, leaving heroList null.
        val act = showViewAction ?: return

        val fileStr = act.resource
        if (fileStr != null) {
            if (acHost != null) {
                // Resource names from the action are looked up under "config/fragment".
                val jso = getFileJSON(acHost!!.applicationContext, "config/fragment", fileStr)
                if (jso != null) {
                    heroList = ACHeroList(acHost!!, jso)
                }
            }
        }
    }


    protected fun addActionElement(
        title: String,
        fragName: String,
        fontName: String?,
        iconName: String,
        iconChar: String?,
        iconColor: String,
        disclosure: Boolean
    ) {
        // An icon is built only when both the font and the character are given; otherwise the cell
        // is added with no icon.
        if (fontName != null && iconChar != null) {
            val icon = ACActionLayoutIcon()
            icon.font = fontName
            icon.name = iconName
            icon.character = iconChar
            icon.color = iconColor


            addActionElement(title, fragName, icon)
        } else {
            addActionElement(title, fragName, null)
        }
    }

    /**
     * Does nothing without a host. When heroList is null, either before onCreateView has loaded it
     * or because loading failed, the built element is discarded.
     */
    protected fun addActionElement(title: String, fragName: String, icon: ACActionLayoutIcon?) {
        if (acHost != null) {

            val elem = ACActionElement(acHost!!)

            val layout = ACElementLayout()
            layout.title = title
            // Every cell added this way gets the same disclosure glyph from the ionicons font.
            layout.setDisclosureInfo("ionicons", "", "&#xf125;", "&#xf125;")
            layout.icon = icon

            elem?.layout = layout

            // Tapping the cell opens the view named fragName and passes the cell title as the new
            // view's title.
            val action = ACShowViewAction(acHost!!)
            action.view = fragName
            action.title = title

            elem?.action = action

            if (heroList != null) {
                heroList?.addCell(elem)
            }
        }
    }

    private fun handleCustomAction(action: ACAction?) {
        Log.e(ACHeroListFragment.TAG, "handleCustomAction():: NO default action for " + action?.type)
    }

    companion object {

        private val TAG = "ACHeroListFragment"
    }
}
