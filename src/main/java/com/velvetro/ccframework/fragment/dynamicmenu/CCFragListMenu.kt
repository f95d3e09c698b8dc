/*
 * Shows a CCAPIMenu as a scrollable list and turns each tapped element into an action that the
 * host runs. The menu must be assigned before onCreateView. The view then builds a
 * selectable-contact adapter when showViewAction names VIEW_NAME_ALT and a plain list adapter
 * otherwise, falling back to the plain one if construction throws. Each adapter's click callback
 * reads the adapter field back to find the item's position, runs the element's action, walks
 * upward to the nearest left-aligned section header and logs the choice. Lifecycle hooks adjust
 * the host's right navigation and log a screen view.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCListMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSectionMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSelectableContactMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment

/**
 * This Fragment loads up a list of things in view it's API Data model as the title.
 */
open class CCFragListMenu : CCBaseFragment() {
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    /**
     * Read by the click callbacks at tap time to find positions and to tell which adapter kind is
     * active; it is assigned only after the adapter is built.
     */
    var adapter: CCListMenuAdapter? = null
    private var listView: RecyclerView? = null
    /**
     * Must be set before onCreateView; if it is null the title is empty and the list gets no
     * adapter.
     */
    var menu: CCAPIMenu? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val v = inflater.inflate(R.layout.ac_frag_section_menu, container, false)
        // Set from the menu as it stands when the view is built, so a later change to menu does
        // not update the title.
        title = menu?.title ?: ""

        iconBtnMainMenu = v.findViewById(R.id.btn_main_menu_icon)
        btnMainMenu = v.findViewById(R.id.btn_main_menu)
        listView = v.findViewById(R.id.list)

        // If ccHost or menu is null, nothing in this block runs and the list view is left without
        // an adapter.
        ccHost?.run {
            // A local copy stays non-null inside the callbacks, so menu.title can be read there
            // without a null check.
            val menu = this@CCFragListMenu.menu
            if (menu != null) {
                var adapter: CCListMenuAdapter
                try {
                    // Only an exact match of the view name on VIEW_NAME_ALT selects the
                    // selectable-contact adapter; a null showViewAction or any other name takes
                    // the plain branch.
                    adapter = if (showViewAction?.view == VIEW_NAME_ALT) {
                        CCSelectableContactMenuAdapter(menu, this, {
                            var index = 0
                            // If the adapter field is still null, the index stays 0 and the header
                            // search starts at the top row.
                            this@CCFragListMenu.adapter?.run {
                                index = getItemPosition(it)
                            }


                            if (it is CCAPIElement) {
                                // The action is built against the host, and only its
                                // subclassAction is executed.
                                val subclassAction = it.makeCCAction(this).subclassAction

                                // With the selectable adapter, a shown view takes showViewAction's
                                // title in place of the element's own title.
                                if (this@CCFragListMenu.adapter is CCSelectableContactMenuAdapter && subclassAction is ACShowViewAction) {
                                    subclassAction.title = showViewAction?.title
                                }


                                subclassAction.execute()
                                var currentSection: String? = null
                                // walk back to the nearest left-aligned section header
                                while (index >= 0) {
                                    // The post-decrement checks the tapped row first and then each
                                    // earlier row. For example, with a tap at 5, a right-aligned
                                    // header at 4 and a left-aligned one at 2, rows 5, 4, 3 and 2
                                    // are checked and the section is the title at 2. If no header
                                    // matches, section stays null.
                                    val item = this@CCFragListMenu.adapter?.getItem(index--)
                                    if (item is CCSectionMenuAdapter.SectionHeader &&
                                        item.hdr_align != null &&
                                        item.hdr_align == "left"
                                    ) {
                                        currentSection = item.hdr_title
                                        break
                                    }
                                }
                                // The event is logged only after the action has run, with the
                                // section found above or null.
                                firebaseEvent(
                                    "select_from_dynamic_menu",
                                        "menu_title" to menu.title,
                                        "section" to currentSection,
                                        "item" to it.title)
                            }
                        })
                    } else {
                        // The flow is the same as in the branch above, but here the adapter field
                        // holds a plain adapter, so the title check below is false.
                        CCListMenuAdapter(menu, this, {
                            var index = 0
                            this@CCFragListMenu.adapter?.run {
                                index = getItemPosition(it)
                            }


                            if (it is CCAPIElement) {
                                val subclassAction = it.makeCCAction(this).subclassAction

                                if (this@CCFragListMenu.adapter is CCSelectableContactMenuAdapter && subclassAction is ACShowViewAction) {
                                    subclassAction.title = showViewAction?.title
                                }


                                subclassAction.execute()
                                var currentSection: String? = null
                                // walk back to the nearest left-aligned section header
                                while (index >= 0) {
                                    val item = this@CCFragListMenu.adapter?.getItem(index--)
                                    if (item is CCSectionMenuAdapter.SectionHeader &&
                                        item.hdr_align != null &&
                                        item.hdr_align == "left"
                                    ) {
                                        currentSection = item.hdr_title
                                        break
                                    }
                                }
                                firebaseEvent(
                                    "select_from_dynamic_menu",
                                        "menu_title" to menu.title,
                                        "section" to currentSection,
                                        "item" to it.title)
                            }
                        })
                    }
                } catch (ex : Exception) {
                    // Used if building either adapter throws. The field then holds a plain
                    // adapter, so the title override is skipped.
                    adapter = CCListMenuAdapter(menu, this, {
                        var index = 0
                        this@CCFragListMenu.adapter?.run {
                            index = getItemPosition(it)
                        }


                        if (it is CCAPIElement) {
                            val subclassAction = it.makeCCAction(this).subclassAction

                            if (this@CCFragListMenu.adapter is CCSelectableContactMenuAdapter && subclassAction is ACShowViewAction) {
                                subclassAction.title = showViewAction?.title
                            }


                            subclassAction.execute()
                            var currentSection: String? = null
                            // walk back to the nearest left-aligned section header
                            while (index >= 0) {
                                val item = this@CCFragListMenu.adapter?.getItem(index--)
                                if (item is CCSectionMenuAdapter.SectionHeader &&
                                    item.hdr_align != null &&
                                    item.hdr_align == "left"
                                ) {
                                    currentSection = item.hdr_title
                                    break
                                }
                            }
                            firebaseEvent("select_from_dynamic_menu",
                                    "menu_title" to menu.title,
                                    "section" to currentSection,
                                    "item" to it.title)
                        }
                    })
                }
                // Stored before any tap can happen, so the callbacks above find this adapter when
                // they read the field.
                this@CCFragListMenu.adapter = adapter
                this@CCFragListMenu.listView?.run {
                    setAdapter(adapter)
                    // The divider is added to the newly inflated list, so each created view gets
                    // one.
                    addItemDecoration(DividerItemDecoration(this@CCFragListMenu.context, DividerItemDecoration.VERTICAL))
                }
            }
        }

        // The icon font is applied before its glyph text is set, so the glyph renders as an icon.
        iconBtnMainMenu?.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        iconBtnMainMenu?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")
        btnMainMenu?.setOnClickListener {
            // The header button returns the host to its root screen.
            ccHost?.popToRoot()
        }

        return v
    }

    override fun onStart() {
        super.onStart()
        // Runs before onResume, which then sets the right navigation to the tutorial, so that is
        // the state once the fragment is showing.
        ccHost?.hideRightNav()


        // May log a null title when no menu was set.
        firebaseScreenView(menu?.title)
    }

    override fun onResume() {
        super.onResume()
        ccHost?.setRightNavToTutorial()
    }

    companion object {
        /**
         * Compared with showViewAction's view name to choose the adapter; VIEW_NAME_ALT picks the
         * selectable-contact adapter.
         */
        const val VIEW_NAME = "CCListMenu"
        const val VIEW_NAME_ALT = "CCSelectableContactMenu"

        private const val TAG = "CCFragListMenu"
    }
}
