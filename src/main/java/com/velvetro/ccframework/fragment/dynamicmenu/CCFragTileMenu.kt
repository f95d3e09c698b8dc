/*
 * Builds a main-menu screen from the host's navigation menu. It shows a header logo from section
 * 0, a social-media grid under a logo from section 1, a tile grid, and an optional
 * contact-selector button taken from the first element of section 2. onCreateView reads everything
 * from ccHost once and wires click listeners that turn menu elements into actions and execute
 * them. It also registers a notification listener that refreshes the badge only while the fragment
 * is resumed. onResume sets the host's nav buttons, and onPause and onStop put the left nav back
 * to its back state.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACNotificaitonList
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuMainAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuSmallAdapter
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.ccframework.util.SelectedContact

/**
 * All fields stay null until onCreateView fills them from the host; they remain null if ccHost is
 * null at that point.
 */
class CCFragTileMenu : CCBaseFragment() {
    private var btnSelectContact: RelativeLayout? = null
    private var btnSelectContactTitle: TextView? = null
    private var grpSelectContact: LinearLayout? = null
    private var btnSelectContactIcon: TextView? = null
    private var btnSelectContactHeader: TextView? = null
    private var selectedContact: SelectedContact? = null
    private var menu: CCAPIMenu? = null
    private var apiContentProvider: CCAPIContentProvider? = null
    private var topMenuAdapter: CCTileMenuMainAdapter? = null
    private var bottomMenuAdapter: CCTileMenuSmallAdapter? = null
    private var contactSelector: CCAPIElement? = null
    private var ccPrefsHelper: CCPrefsHelper? = null

    override val backstackTag: String
        get() = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val view = inflater.inflate(R.layout.ac_frag_main_menu, container,
                false)
        menu = ccHost?.navMenu
        title = menu?.title ?: ""
        apiContentProvider = ccHost?.apiContentProvider
        val logo = view.findViewById<View>(R.id.logo_main) as ImageView
        val gridview = view.findViewById<View>(R.id.gridview_main_menu) as RecyclerView
        val socials = view.findViewById<View>(R.id.gridview_social_media) as RecyclerView
        val socialsLogo = view.findViewById<ImageView>(R.id.logo_social_media)
        grpSelectContact = view.findViewById<LinearLayout>(R.id.btn_selectable_group)
        btnSelectContact = view.findViewById<RelativeLayout>(R.id.btn_selectable)
        btnSelectContactTitle = view.findViewById<TextView>(R.id.btn_selectable_text)
        btnSelectContactIcon = view.findViewById<TextView>(R.id.btn_selectable_icon)
        btnSelectContactHeader = view.findViewById<TextView>(R.id.btn_selectable_header)
        try {
            // A missing menu, section or hdr_img hits the !! and throws NullPointerException.
            // Fewer than one section makes get(0) throw. The catch hides the logo in either case.
            // If apiContentProvider is null, the safe call skips the whole call and the logo stays
            // visible.
            apiContentProvider?.setApiDrawable(menu?.sections?.get(0)?.hdr_img!!.toString(), logo)
        } catch (ex: Exception) {
            ex.printStackTrace()
            logo.visibility = View.GONE
        }
        try {
            // Same handling as the header logo, but for section 1; a failure hides only the
            // social-media logo.
            apiContentProvider?.setApiDrawable(menu?.sections?.get(1)?.hdr_img!!.toString(), socialsLogo)
        } catch (ex: Exception) {
            ex.printStackTrace()
            socialsLogo.visibility = View.GONE
        }
        try {
            // Only IndexOutOfBoundsException is caught; a null anywhere in the chain just yields a
            // null selector. For example, a menu with two sections throws on get(2), so
            // contactSelector becomes null and the selector group is never made visible here.
            contactSelector = menu?.sections?.get(2)?.elements?.get(0)
        } catch (ignore: IndexOutOfBoundsException) {
            contactSelector = null
        }
        val cchost = ccHost
        if (cchost != null) {
            val selector = contactSelector
            if (selector != null) {
                ccPrefsHelper = cchost.ccPrefsHelper
                val selectorTitle = selector.title ?: ""
                // A non-null subtitle is used as is; otherwise the label is the formatted "select"
                // string filled with the selector title.
                val selectLabel = if (selector.subtitle != null) selector.subtitle else cchost.getFlexibleString(
                        R.string.with_context_selectable_contact_label_select, selectorTitle)
                grpSelectContact?.visibility = View.VISIBLE
                btnSelectContactHeader?.text = selectorTitle
                btnSelectContactIcon?.setText(cchost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right"))
                btnSelectContactIcon?.typeface = cchost.typefaceManager?.getTypefaceSafe("fontawesome")
                // Validation runs before hasSelectedContact, so the check below reads the stored
                // contact only after it has been validated against the content provider.
                ccPrefsHelper?.validateSelectedContact(cchost.apiContentProvider)
                if (ccPrefsHelper != null && ccPrefsHelper!!.hasSelectedContact()) {
                    val contact = ccPrefsHelper!!.getSelectedContact()
                    selectedContact = contact
                    // If a selection is reported but getSelectedContact returns null, neither a
                    // title nor a click listener is set, and the button keeps its layout state.
                    if (contact != null) {
                        val apiContact = cchost.apiContentProvider?.getApiContact(contact.contactId)
                        val cTitle = apiContact?.title
                        btnSelectContactTitle?.text = cTitle
                        // The listener captures this contact. A click opens the
                        // "CCSelectableContact" view with the contact's id and template, but only
                        // when the selector's action resolves to ACShowViewAction; otherwise the
                        // click does nothing.
                        btnSelectContact?.setOnClickListener {
                            val action = selector.makeCCAction(cchost).getSubclassAction()
                            if (action is ACShowViewAction) {
                                firebaseEvent("view_contact_from_main_menu")
                                action.view = "CCSelectableContact"
                                action.resource = contact.contactId
                                action.template = contact.templateId
                                action.title = selector.title
                                action.execute()
                            }
                        }
                    }
                } else {
                    btnSelectContactTitle?.text = selectLabel
                    // With no stored contact, the button shows selectLabel, and a click runs the
                    // selector's own show-view action with only its title overridden.
                    btnSelectContact?.setOnClickListener {
                        val action = selector.makeCCAction(cchost).getSubclassAction()
                        if (action is ACShowViewAction) {
                            firebaseEvent("select_contact_from_main_menu")
                            action.title = selector.title
                            action.execute()
                        }
                    }
                }
            }
            // Only viewed-size changes matter; add and remove are ignored. The isResumed guard
            // leaves badge updates to onResume while the fragment is not in the foreground. A new
            // listener is added each time the view is created.
            cchost.notificationList.addListener(
                    object : ACNotificaitonList.ACNotificationListener {
                        override fun add(note: ACNotification) {
                        }

                        override fun remove(note: ACNotification) {
                        }

                        override fun viewedSizeChange() {
                            if (isResumed) {
                                updateBadge(cchost)
                            }
                        }
                    })
            if (menu != null) {
                // Each tile click hides the right nav, logs an analytics event with the element
                // title, then executes the element's resolved action.
                topMenuAdapter = CCTileMenuMainAdapter(menu!!, cchost) { element: CCAPIElement ->
                    cchost.hideRightNav()
                    firebaseEvent("select_contact_from_main_menu", "item" to element.title)
                    element.makeCCAction(cchost).getSubclassAction().execute()
                }
                gridview.isFocusable = false
                gridview.adapter = topMenuAdapter
                // Social items get the same click flow as tiles, logged as "select_social_media"
                // with the element title as platform.
                bottomMenuAdapter = CCTileMenuSmallAdapter(menu!!, cchost) { element: CCAPIElement ->
                    cchost.hideRightNav()
                    firebaseEvent("select_social_media", "platform" to element.title)
                    element.makeCCAction(cchost).getSubclassAction().execute()
                }
                socials.isFocusable = false
                socials.adapter = bottomMenuAdapter
                // The column count equals the number of social items, so all of them sit in a
                // single row; for example, 4 items give 4 columns. A null or zero count hides the
                // strip with INVISIBLE, which keeps its space, and falls back to 2 columns because
                // GridLayoutManager rejects a span count below 1.
                var cols = socials.adapter?.getItemCount()
                if (null == cols || cols == 0) {
                    socials.visibility = View.INVISIBLE
                    cols = 2
                }
                val lay = GridLayoutManager(context,
                        cols!!)
                socials.layoutManager = lay
            }
        }
        return view
    }

    /**
     * An unviewed count of 3 sets the badge to "3"; a count of 0 sets an empty string.
     */
    private fun updateBadge(host: ACHostActivity) {
        val newSize = host.notificationList.getUnviewedSize()
        val text = if (newSize > 0) newSize.toString() else ""
        host.setBadgeText(text)
    }

    override fun onResume() {
        super.onResume()
        val cchost = ccHost
        if (cchost != null) {
            /**
             * right nav
             */
            cchost.setRightNavToTutorial()
            // A missing provider, version or notifications_menu counts as 0. In that case the left
            // nav is hidden, but only when the host reports a top-level view; otherwise the left
            // nav is left as it is.
            if ((cchost.apiContentProvider?.getApiVer()?.notifications_menu ?: 0) != 0) {
                cchost.setLeftNavToNotifications()
                // The badge is refreshed here because listener callbacks that arrive while the
                // fragment is not resumed are skipped.
                updateBadge(cchost)
            } else {
                if (cchost.isTopLevelView) cchost.hideLeftNav()
            }
        }
    }

    /**
     * Restores the back button on the left whenever the fragment leaves the foreground, undoing
     * the notifications or hidden state set in onResume.
     */
    override fun onPause() {
        super.onPause()
        ccHost?.setLeftNavToBack()
    }

    /**
     * Repeats the onPause reset on stop.
     */
    override fun onStop() {
        super.onStop()
        ccHost?.setLeftNavToBack()
    }

    override fun onStart() {
        super.onStart()
        // Logs the screen view on every start; the screen name is null when there is no host.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_main_menu))
    }

    companion object {
        private const val TAG = "CCFragTileMenu"
    }
}
