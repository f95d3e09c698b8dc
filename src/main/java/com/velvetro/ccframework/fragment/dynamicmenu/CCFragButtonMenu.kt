/*
 * Shows a dynamic menu as a RecyclerView of buttons, with the menu assigned before the view is
 * created. An image-button adapter is used when the menu's view_def name is VIEW_NAME_ALT, and a
 * plain button adapter otherwise. Tapping an element builds its action from the host, executes it,
 * and logs a selection event with an empty section. A separate main-menu button pops the host back
 * to its root.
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
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCImageButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSectionMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment

class CCFragButtonMenu : CCBaseFragment() {

    private var gridView: RecyclerView? = null
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var adapter: CCSectionMenuAdapter? = null
    /**
     * Read only in onCreateView and onStart, so it must be set before the view is created; if it
     * is null, the title is blank and no adapter is attached.
     */
    var menu: CCAPIMenu? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.ac_frag_button_menu, container, false)

        title = menu?.title?:""

        // set the icons
        // use the specific font ID
        iconBtnMainMenu = view.findViewById(R.id.btn_main_menu_icon)
        btnMainMenu = view.findViewById(R.id.btn_main_menu)
        gridView = view.findViewById(R.id.list)

        // The icon glyph only renders correctly with the fontawesome typeface, so the typeface is
        // set before the "fa-th" text.
        iconBtnMainMenu?.typeface =
            ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        iconBtnMainMenu?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")

        btnMainMenu?.setOnClickListener { ccHost?.popToRoot() }

        menu?.let { menu ->
            ccHost?.let {host ->
                adapter = if (menu.view_def?.name == VIEW_NAME_ALT) {
                    // Rows that are not CCAPIElement are ignored, so nothing executes and no event
                    // is logged for them.
                    CCImageButtonMenuAdapter(menu, host) { row ->
                        (row as? CCAPIElement)?.let { ele ->
                            val action = ele.makeCCAction(host)
                            action.subclassAction.execute()
                            firebaseEvent("select_from_dynamic_menu", "menu_title" to menu.title, "section" to "", "item" to ele.title)
                        }
                    }
                } else {
                    CCButtonMenuAdapter(menu, host) { row ->
                        (row as? CCAPIElement)?.let { ele ->
                            val action = ele.makeCCAction(host)
                            action.subclassAction.execute()
                            firebaseEvent("select_from_dynamic_menu", "menu_title" to menu.title, "section" to "", "item" to ele.title)
                        }
                    }
                }

                gridView?.adapter = adapter
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Logged on every start, including when returning from another screen; the title may be
        // null if no menu was set.
        firebaseScreenView(menu?.title)
    }

    override fun onResume() {
        super.onResume()
        ccHost?.setRightNavToTutorial()
    }

    companion object {
        private const val TAG = "CCFragButtonMenu"
        const val VIEW_NAME = "CCButtonMenu"
        const val VIEW_NAME_ALT = "CCImageButtonMenu"
    }
}
