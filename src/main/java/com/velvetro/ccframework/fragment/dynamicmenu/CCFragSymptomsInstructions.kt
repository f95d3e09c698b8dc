/*
 * Lists a CCAPIMenu and runs the action of each tapped element. It logs a
 * view_symptoms_instructions event when that action shows a view. The menu has to be given through
 * setMenu before onCreateView; without it the list gets no adapter and the title stays empty.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCListMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment

/**
 * This Fragment loads up a list of things in view it's API Data model as the title.
 */
class CCFragSymptomsInstructions : CCBaseFragment() {
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var adapter: CCListMenuAdapter? = null
    private var listView: RecyclerView? = null
    /**
     * Set only through setMenu; it is read when the view is built and again in onStart.
     */
    private var menu: CCAPIMenu? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)

        title = menu?.title ?: ""


        val v = inflater.inflate(R.layout.ac_frag_section_menu, container, false)

        iconBtnMainMenu = v.findViewById(R.id.btn_main_menu_icon)
        btnMainMenu = v.findViewById(R.id.btn_main_menu)
        listView = v.findViewById(R.id.list)

        ccHost?.run {
            menu?.also {
                // The outer it is the menu; the inner it in the callback is the tapped item, and
                // only CCAPIElement items do anything.
                adapter = CCListMenuAdapter(it, this, {
                    if (it is CCAPIElement) {
                        it.makeCCAction(this).apply {
                            // The action runs before the event is logged, so the event is logged
                            // after the action has run.
                            subclassAction.execute()

                            if (subclassAction is ACShowViewAction) {
                                // The resource and title of the shown view go into the event. Any
                                // other action type runs without logging.
                                val id = (subclassAction as ACShowViewAction).resource
                                val title = (subclassAction as ACShowViewAction).title
                                firebaseEvent("view_symptoms_instructions", "id" to id, "title" to title)
                            }
                        }
                    }
                })
                this@CCFragSymptomsInstructions.listView?.run {
                    // The field just set above is attached; it is non-null here because the menu
                    // was present.
                    setAdapter(this@CCFragSymptomsInstructions.adapter)
                }
            }
        }

        iconBtnMainMenu?.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        iconBtnMainMenu?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")
        btnMainMenu?.setOnClickListener {
            ccHost?.popToRoot()
        }

        return v
    }

    /**
     * Call this before the view is created, since onCreateView reads menu only once.
     */
    fun setMenu(menu: CCAPIMenu) {
        this.menu = menu
    }

    override fun onStart() {
        super.onStart()
        // The screen view is logged only when a menu was set, and it uses that menu's title.
        menu?.also {
            firebaseScreenView(it.title)
        }
    }
}
