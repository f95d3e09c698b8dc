/*
 * Runs a single-activity shell for a fragment-based app. onCreate loads the application definition
 * and navigation model, binds a top nav bar with left and right actions, builds a drawer with a
 * scrim and a tab bar, and restores a saved notification list. Content fragments are shown in one
 * of four navigation modes. Each shown fragment is pushed onto baseStack, with the newest at the
 * head, alongside the FragmentManager back stack, and the back, hop and pop-to-root methods trim
 * both together. Notifications that arrive as launch intents, new intents or local broadcasts go
 * to ACBroadcastReceiver.processMessage. The icon, typeface and nav-bar methods need onCreate to
 * have run first, because it fills the maps and binds the views they use.
 */
package com.velvetro.acframework

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.velvetro.acframework.analytics.ACFirebaseEventBundler
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.putFileJSON
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACApplicationDef
import com.velvetro.acframework.data.ACFrequentlyUsed
import com.velvetro.acframework.data.ACIconMap
import com.velvetro.acframework.data.ACNav
import com.velvetro.acframework.data.ACNotificaitonList
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACViewFactory
import com.velvetro.acframework.nav.ACDrawerFragment
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.acframework.nav.ACSkrimFragment
import com.velvetro.acframework.nav.ACTabBar
import com.velvetro.acframework.nav.ACTransactionConfig
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.LinkedList
import kotlin.math.pow

/**
 * Subclasses can change behaviour by overriding createViewFactory, setLeftNavToBack,
 * setLeftNavToNotifications and setRightNavToQuestion.
 */
abstract class ACHostActivity : FragmentActivity() {

    /**
     * Read from shared preferences before onCreate writes false under the same key, so it is true
     * only on a launch where the key was never stored.
     */
    var isFirstLaunch: Boolean = false
        protected set
    private var drawer: ACDrawerFragment?= null
    /**
     * Set by showDrawer and cleared by hideDrawer. It stops either method from running its
     * transactions twice, and onBackPressed checks it before anything else so that back closes an
     * open drawer.
     */
    private var drawerOpen: Boolean = false
    private var skrim: ACSkrimFragment?= null

    private var navBar: ViewGroup?= null
    /**
     * Run by the click listeners on the left nav views. While it is null, clicks on them do
     * nothing.
     */
    private var leftNavAction: ACNavBarAction?= null
    protected var leftNav: TextView?=null
    protected var leftNavBadge: TextView?=null
    protected var leftNavIcon: TextView?=null
    private var centerNav: TextView?=null
    private var rightNavAction: ACNavBarAction? = null
    protected var rightNav: TextView?=null
    protected var launchIntentExtras: Bundle? = null
    protected var mBroadcastReceiver: ACBroadcastReceiver? = null
    /**
     * Holds the system notification permission as it was at onCreate or the last onPause. onResume
     * compares the live value against it to detect a change made outside the app.
     */
    protected var pastNotificationsEnabled: Boolean = false
    protected var mFirebaseAnalytics: FirebaseAnalytics?= null

    private var tabBarHolder: ViewGroup?=null
    protected var tabBar: ACTabBar?=null

    protected var tabBarView: ViewGroup?=null
    protected var showTabs: Boolean = false

    var typefaceManager: ACTypefaceManager?= null
        protected set

    private var fontawesomeIconMap: ACIconMap?= null
    private var ioniconsIconMap: ACIconMap?= null
    private var acmedicalIconMap: ACIconMap?= null

    var viewFactory: ACViewFactory?= null
        protected set

    var frequentlyUsed: ACFrequentlyUsed?= null
        private set

    var appDef = ACApplicationDef()
        protected set
    var nav: ACNav? = ACNav(this)
        protected set

    /**
     * The head (peekFirst) is the fragment shown most recently. push adds at the head, and the
     * back, hop and pop methods remove from the head.
     */
    protected var baseStack: LinkedList<ACBaseFragment>? =
            LinkedList()
    /**
     * Decremented after each default back press. When it reaches zero, the next default press does
     * nothing except reset it to 100. Starting from 100, the 101st such press is therefore
     * swallowed.
     */
    protected var onBackPressedCounter = 100

    val notificationList = ACNotificaitonList()

    /**
     * True only when client_id is non-null and non-empty. Any exception while reading appDef
     * yields false.
     */
    protected val isUsingGoogleAnalytics: Boolean
        get() = try {
            !(appDef.client_id == null || appDef.client_id!!.isEmpty())
        } catch (e: Exception) {
            false
        }

    /**
     * Called once in onCreate, after the nav views are bound and before buildNavigation.
     */
    protected open fun createViewFactory(): ACViewFactory {
        return ACViewFactory(this)
    }

    /**
     * The receiver is created once, registered on every start and unregistered in onStop, so each
     * registration has a matching unregistration.
     */
    override fun onStart() {
        super.onStart()

        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = ACBroadcastReceiver(this)
        }
        mBroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(this).registerReceiver(it, IntentFilter(ACHostActivity.AC_NOTIFY_INTENT_ACTION))
        }
        // Only a non-empty "title" extra counts as a notification. Because onNewIntent does not
        // replace the activity's intent, this check sees the launch intent on every start.
        if (!intent.extras?.getString("title").isNullOrEmpty()) {
            ACBroadcastReceiver.processMessage(intent, this)
        }
        try {
            // The token is fetched only to be logged. An exception from getInstance is caught so
            // that onStart still completes.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { s -> Log.i(TAG, "firebase Token(S) $s") }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Unlike onStart, any non-null "title" value triggers processing here, including an empty
        // one.
        if (intent?.extras?.get("title") != null){
            ACBroadcastReceiver.processMessage(intent, this)

        }
    }

    override fun onStop() {
        super.onStop()
        mBroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
    }

    override fun onPause() {
        super.onPause()
        pastNotificationsEnabled = notificaitonsEnabled
    }

    override fun onResume() {
        super.onResume()
        checkAndReportNotifications()
    }

    /**
     * Example: notifications were off at onPause and the user turns them on in system settings. On
     * resume the values differ, so notifications_opt_in is logged with from_module Settings. The
     * snapshot is then updated, so calling this again reports nothing.
     */
    fun checkAndReportNotifications(){
        if (pastNotificationsEnabled != notificaitonsEnabled){
            if (notificaitonsEnabled){
                firebaseEvent("notifications_opt_in", "from_module" to "Settings")
            }
            else{
                firebaseEvent("notifications_opt_out")
            }
            pastNotificationsEnabled = notificaitonsEnabled
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Clearing the saved bundle before super.onCreate leaves the framework nothing to restore,
        // which matches baseStack always starting empty. Launch extras are kept only on a fresh
        // creation.
        if (savedInstanceState != null) {
            savedInstanceState.clear()
        } else {
            launchIntentExtras = intent.extras
        }
        super.onCreate(savedInstanceState)
        pastNotificationsEnabled = notificaitonsEnabled

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        // Read before the write below, so this instance sees the previous value. Defaults to true
        // when the key is missing.
        isFirstLaunch = prefs.getBoolean(PREFS_FIRST_KEY, true)

        val editor = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
        editor.putBoolean(PREFS_FIRST_KEY, false) // value to store
        editor.apply()

        // The layout must be set before any findViewById call. appDef must load before nav,
        // because nav needs navigationResource, and before instantiateIconMaps, because that reads
        // icon_fonts.
        setContentView(R.layout.activity_achost)
        appDef.load(this)
        nav?.load(this,(appDef.navigationResource ?: ""))
        typefaceManager = ACTypefaceManager(this)
        // The icon maps and typefaceManager must exist before buildNavigation, because
        // setLeftNavToDrawer looks up an icon and a typeface.
        instantiateIconMaps()
        frequentlyUsed = ACFrequentlyUsed(this, "freq_used")
        navBar = findViewById<View>(R.id.nav_bar) as ViewGroup
        leftNavIcon = findViewById<View>(R.id.left_nav_icon) as TextView
        leftNavIcon?.setOnClickListener {
            if (leftNavAction != null) {
                leftNavAction?.onAction()
            }
        }
        leftNav = findViewById<View>(R.id.left_nav_icon) as TextView
        leftNav?.setOnClickListener {if (leftNavAction != null) {
            leftNavAction?.onAction()
        } }
        leftNavBadge = findViewById<View>(R.id.left_badge) as TextView
        centerNav = findViewById<View>(R.id.center_nav) as TextView
        rightNav = findViewById<View>(R.id.right_nav) as TextView
        rightNav?.setOnClickListener {
            if (rightNavAction != null) {
                rightNavAction?.onAction()
            }
        }
        tabBarHolder = findViewById<View>(R.id.tabs_holder) as ViewGroup
        tabBarView = findViewById<View>(R.id.tabs) as ViewGroup

        viewFactory = createViewFactory()

        this.buildNavigation()

        // A null result means no list has been saved yet. The listener is attached only after
        // loading, so the load itself cannot reach saveNotificationList through it.
        var notifications = getFileJSON(this, ACNotificaitonList.NOTIFICATION_LIST_FILE_NAME)
        if (notifications == null) {
            Log.d(TAG, "NO Notifications yet")
        } else {
            this.notificationList.fromJSON(notifications)
        }

        // The whole list is rewritten when an item is added or the viewed count changes. Removals
        // trigger no write, so a removal reaches the file only with the next add or viewed change.
        this.notificationList.addListener(
            object : ACNotificaitonList.ACNotificationListener {
                override fun add(note: ACNotification) {
                    saveNotificationList()
                }
                override fun remove(note: ACNotification) {
                }
                override fun viewedSizeChange() {
                    saveNotificationList()
                }
            }
        )
    }

    private fun saveNotificationList() {
        putFileJSON(this, ACNotificaitonList.NOTIFICATION_LIST_FILE_NAME, this.notificationList.toJSON())
    }

    fun setTitle(title: String) {
        centerNav?.text = title
    }

    fun showNavBar(show: Boolean) {
        navBar?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Changes only the icon. buildNavigation attaches the action that toggles the drawer
     * separately.
     */
    fun setLeftNavToDrawer() {
        if (leftNavIcon != null) {
            leftNavIcon?.text = getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-bars")
            leftNavIcon?.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            leftNavIcon?.visibility = View.VISIBLE
        }
    }

    open fun setLeftNavToBack() {
        // Clearing the badge text makes the badge INVISIBLE through setBadgeText.
        setBadgeText("")

        if (leftNavIcon != null) {
            leftNavIcon?.text = getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-left")
            leftNavIcon?.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            leftNavIcon?.visibility = View.VISIBLE
        }
        setLeftNavAction(
            object : ACNavBarAction {
                override fun onAction() {
                    onBackPressed()
                }
            }
        )
    }

    open fun setLeftNavToNotifications() {
        if (leftNavIcon != null) {
            leftNavIcon?.text = getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-inbox")
            leftNavIcon?.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            leftNavIcon?.visibility = View.VISIBLE
        }
        setLeftNavAction(
            object : ACNavBarAction {
                override fun onAction() {

                    // Pushes the notification view titled by the notifications string. The badge
                    // is left unchanged here.
                    val showView = ACShowViewAction(this@ACHostActivity)
                    showView.title = this@ACHostActivity.getString(R.string.notifications)
                    showView.view = "ACNotificationView"
                    showView.mode = "push"
                    showView.execute()

                }
            }
        )
    }

    fun setLeftNavText(text: String) {
        leftNav?.text = text
    }

    /**
     * The badge and leftNavAction are left as they are.
     */
    fun hideLeftNav() {
        leftNavIcon?.visibility = View.GONE
        leftNav?.visibility = View.GONE
    }

    /**
     * Sets only the icon. The caller must supply the action through setRightNavAction.
     */
    open fun setRightNavToQuestion() {
        if (rightNav != null) {
            rightNav?.text = getIcon(ACHostActivity.ICONSET_IONICONS, "help")
            rightNav?.typeface = typefaceManager?.getTypefaceSafe("ionicons")
            rightNav?.visibility = View.VISIBLE
        }
    }

    fun setRightNavToClose() {
        if (rightNav != null) {
            rightNav?.text = getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-times")
            rightNav?.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            rightNav?.visibility = View.VISIBLE
        }
    }

    fun hideRightNav() {
        rightNav?.visibility = View.GONE
    }

    fun showRightNav() {
        rightNav?.visibility = View.VISIBLE
    }

    fun setLeftNavAction(navAction: ACNavBarAction) {
        this.leftNavAction = navAction
    }

    fun setRightNavAction(navAction: ACNavBarAction) {
        this.rightNavAction = navAction
    }

    fun setRightNav(text: String) {
        rightNav?.text = text
        rightNav?.visibility = View.VISIBLE
    }

    /**
     * For an unknown iconSet, getIcon returns an empty string and logs an error, and the typeface
     * falls back to fontawesome.
     */
    fun setRightNavIcon(iconSet: Int, iconName: String) {
        if (rightNav != null) {
            rightNav?.text = getIcon(iconSet, iconName)

            var typeface : Typeface? = when (iconSet) {
                ACHostActivity.ICONSET_IONICONS -> typefaceManager?.getTypefaceSafe("ionicons")
                ACHostActivity.ICONSET_FONTAWESOME -> typefaceManager?.getTypefaceSafe("fontawesome")
                ACHostActivity.ICONSET_ACMEDICALFONT -> typefaceManager?.getTypefaceSafe("ac-medical-font")
                else -> typefaceManager?.getTypefaceSafe("fontawesome")
            }

            rightNav?.typeface  = typeface
            rightNav?.visibility = View.VISIBLE
        }
    }

    /**
     * rightNavAction is kept, so the button acts as before once it is shown again.
     */
    fun clearRightNav() {
        rightNav?.text = ""
        rightNav?.visibility = View.GONE
    }

    fun showTabBar(show: Boolean) {
        tabBarHolder?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Builds a map only for fonts named in icon_fonts, compared without regard to case. Fonts not
     * listed keep a null map, and getIcon then returns an empty string for them.
     */
    private fun instantiateIconMaps() {
        try {
            val iconFonts = appDef.icon_fonts

            if (iconFonts != null) {
                for (font in iconFonts) {
                    if (font.equals("fontawesome", ignoreCase = true)) {
                        fontawesomeIconMap = ACIconMap(this, "icon-map-fontawesome")
                    } else if (font.equals("ionicons", ignoreCase = true)) {
                        ioniconsIconMap = ACIconMap(this, "icon-map-ionicons")
                    } else if (font.equals("ac-medical-font", ignoreCase = true)) {
                        acmedicalIconMap = ACIconMap(this, "icon-map-ac-medical-font")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Looks the name up in the map for the given icon set. An unknown set, a font without a map or
     * a missing name all leave the result empty, which is logged and returned as an empty string.
     */
    fun getIcon(iconset: Int, iconName: String?): String {
        var result = ""
        when (iconset) {
            ACHostActivity.ICONSET_FONTAWESOME -> fontawesomeIconMap?.getIcon(iconName)?.let{
                result = it
            }
            ACHostActivity.ICONSET_IONICONS -> ioniconsIconMap?.getIcon(iconName)?.let{
                result = it
            }

            ACHostActivity.ICONSET_ACMEDICALFONT -> acmedicalIconMap?.getIcon(iconName)?.let{
                result = it
            }
            else -> {
            }
        }
        if (result.isEmpty()) {
            Log.e(TAG, "Cannot find icon: $iconName in $iconset")
        }
        return result
    }

    override fun onBackPressed() {
        // When baseStack is null, nothing happens at all, not even the framework back handling.
        if (baseStack != null) {
            val fragment = baseStack?.peekFirst()
            // An open drawer consumes the press, and the fragment is not consulted. A fragment
            // that returns false from its own onBackPressed also consumes the press, and neither
            // stack changes.
            if (drawerOpen) {
                hideDrawer()
            } else if (fragment == null || fragment?.onBackPressed() == true) {
                // Default back handling runs when there is no fragment or the fragment returns true.
                if (onBackPressedCounter <= 0) {
                    // See onBackPressedCounter: the press is dropped and the count starts over.
                    onBackPressedCounter = 100
                    return
                }
                try {
                    try {
                        super.onBackPressed()
                    } catch (e: IllegalStateException) {
                        // Remove fragment from broken transaction.
                        val fm = supportFragmentManager
                        val ft = fm.beginTransaction()
                        if (fragment != null) {
                            ft.remove(fragment).commit()
                        }
                        // Execute those pending transactions.
                        fm.executePendingTransactions()
                        // Call onBackPressed() again.
                        onBackPressed()
                    }
                } finally {
                    // Runs on both the normal path and the retry path. Each handled press drops
                    // the head of baseStack, if any, whether or not the framework back press succeeded.
                    this.baseStack?.pollFirst()
                    onBackPressedCounter--
                }
            }
        }
    }

    /**
     * Rebuilds the base stack as a new list holding the same fragments in the same order.
     */
    fun baseStackRollCall() {
        val stack = LinkedList<ACBaseFragment>()
        // The old list is drained as a side effect, so any reference to it taken earlier ends up
        // empty.
        while (this.baseStack?.peekLast() != null) {
            val element = this.baseStack?.pollLast()
            if (element != null) {
                stack.push(element)
            }
        }
        this.baseStack = LinkedList()
        this.baseStack?.addAll(stack)
    }

    /**
     * ROOT mode clears both the FragmentManager back stack and baseStack, so the new fragment
     * becomes the only entry.
     */
    fun showFragmentRoot(fragment: ACBaseFragment?) {
        showFragment(
            fragment, ACTransactionConfig(
                ACBaseFragment.NavMode.ROOT,
                R.animator.frag_slide_left, R.animator.frag_slide_out_left,
                R.animator.frag_slide_right, R.animator.frag_slide_out_right
            )
        )
    }

    /**
     * Overlays are added to the activity root view rather than the content frame, with their own
     * slide-up and slide-down animations.
     */
    fun showFragmentOverlay(fragment: ACBaseFragment?) {
        showFragment(
            fragment, ACTransactionConfig(
                ACBaseFragment.NavMode.PRESENT_OVERLAY ,
                R.animator.frag_slide_up, R.animator.dont_move,
                R.animator.dont_move, R.animator.frag_slide_out_down
            )
        )
    }

    fun showFragment(fragment: ACBaseFragment?, transactionConfig: ACTransactionConfig) {
        var bFragment: ACBaseFragment? = fragment
        // The drawer is closed first so that its back stack entry is popped before the new
        // transaction.
        hideDrawer()
        try {
            if (bFragment == null) {
                // Error is not an Exception, so the catch below does not handle it and a null
                // fragment reaches the caller.
                throw Error("null fragment error")
            }
            // A fragment that is already added is ignored, and neither stack changes.
            if (bFragment.isAdded) {
                return
            }

            val transaction = supportFragmentManager.beginTransaction()
            // ROOT and PUSH replace the content frame, and only PUSH records a back stack entry.
            // PRESENT adds over the current content under the tag "PRESENT". PRESENT_OVERLAY adds
            // over the whole activity. All four modes except ROOT are pushed onto the back stack,
            // and all four push onto baseStack.
            when (transactionConfig.navMode) {
                ACBaseFragment.NavMode.ROOT -> {
                    bFragment.navMode = ACBaseFragment.NavMode.ROOT

                    clearBackStack()
                    this.baseStack = LinkedList()


                    //animation
                    if(transactionConfig.hasCustomAnimation()) {
                        // The four animation ids are unwrapped with !!, so hasCustomAnimation must
                        // only return true when all four are set. Otherwise the
                        // NullPointerException is caught below and logged.
                        transaction.setCustomAnimations(
                            transactionConfig.animationEnter!!,
                            transactionConfig.animationExit!!,
                            transactionConfig.animationEnterDismiss!!,
                            transactionConfig.animationExitDismiss!!
                        )
                    }

                    //presentation
                    transaction.replace(R.id.content_frame, bFragment, bFragment.backstackTag)
                    transaction.attach(bFragment)

                    //stack
                    bFragment.stackId = transaction.commit()
                    this.baseStack?.push(bFragment)
                }
                ACBaseFragment.NavMode.PUSH -> {
                    bFragment.navMode = ACBaseFragment.NavMode.PUSH

                    //animation
                    if(transactionConfig.hasCustomAnimation()) {
                        transaction.setCustomAnimations(
                            transactionConfig.animationEnter!!,
                            transactionConfig.animationExit!!,
                            transactionConfig.animationEnterDismiss!!,
                            transactionConfig.animationExitDismiss!!
                        )
                    }

                    //presentation
                    transaction.replace(R.id.content_frame, bFragment, bFragment.backstackTag)
                    transaction.attach(bFragment)
                    transaction.addToBackStack(bFragment.backstackTag)

                    //stack
                    bFragment.stackId = transaction.commit()
                    this.baseStack?.push(bFragment)
                }
                ACBaseFragment.NavMode.PRESENT -> {
                    bFragment.navMode = ACBaseFragment.NavMode.PRESENT

                    //animation
                    if(transactionConfig.hasCustomAnimation()) {
                        transaction.setCustomAnimations(
                            transactionConfig.animationEnter!!,
                            transactionConfig.animationExit!!,
                            transactionConfig.animationEnterDismiss!!,
                            transactionConfig.animationExitDismiss!!
                        )
                    }

                    //presentation
                    transaction.add(R.id.content_frame, bFragment, "PRESENT")
                    transaction.show(bFragment)
                    transaction.addToBackStack("PRESENT")

                    //stack
                    bFragment.stackId = transaction.commit()
                    this.baseStack?.push(bFragment)
                }
                ACBaseFragment.NavMode.PRESENT_OVERLAY -> {
                    bFragment.navMode = ACBaseFragment.NavMode.PRESENT_OVERLAY

                    //animation
                    if(transactionConfig.hasCustomAnimation()) {
                        transaction.setCustomAnimations(
                            transactionConfig.animationEnter!!,
                            transactionConfig.animationExit!!,
                            transactionConfig.animationEnterDismiss!!,
                            transactionConfig.animationExitDismiss!!
                        )
                    }

                    //presentation
                    transaction.add(R.id.activity, bFragment, "PRESENT_OVERLAY")
                    transaction.attach(bFragment)
                    transaction.addToBackStack("PRESENT_OVERLAY")

                    //stack
                    bFragment.stackId = transaction.commit()
                    this.baseStack?.push(bFragment)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
            e.printStackTrace()
        }
    }


    /**
     * The drawer adds a back stack entry, so this is false while the drawer is open.
     */
    val isTopLevelView: Boolean get() = (supportFragmentManager.backStackEntryCount == 0)
    /**
     * Pops FragmentManager entries above the tagged fragment's entry, keeping that entry (flags
     * 0). It then drops baseStack heads until a head's backstackTag matches tag without regard to
     * case. Example: with baseStack [C, B, A], hopping to B's tag leaves [B, A]. If no entry
     * matches, baseStack ends up empty.
     */
    fun hopBackwards(tag: String) {
        if (supportFragmentManager.backStackEntryCount > 0) {
            val fragment = supportFragmentManager.findFragmentByTag(tag) as ACBaseFragment?
            val fid: Int? = fragment?.stackId
            if (fid != null) {
                supportFragmentManager.popBackStack(fid, 0)
            }
        }
        if(this.baseStack != null) {
            while (this.baseStack?.peekFirst() != null && !this.baseStack?.peekFirst()?.backstackTag
                    .equals(tag, ignoreCase = true)) {
                this.baseStack?.pop()
            }
        }
    }

    /**
     * Keeps only the oldest baseStack entry. Example: [C, B, A] becomes [A]. An empty stack stays
     * empty.
     */
    fun popToRoot(){
        this.clearBackStack()
        var fragment = this.baseStack?.peekFirst()

        while (this.baseStack?.peekFirst() != null) {
            fragment = this.baseStack?.pop()
        }
        if (fragment != null) {
            this.baseStack?.push(fragment)
        }

    }

    /**
     * Popping inclusively back to the first entry's id removes every entry. The pop is queued
     * rather than run at once.
     */
    private fun clearBackStack() {
        // Clear back stack
        if (supportFragmentManager.backStackEntryCount > 0) {
            val first = supportFragmentManager.getBackStackEntryAt(0)
            supportFragmentManager.popBackStack(first.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    fun toggleDrawer() {
        if (drawerOpen) {
            hideDrawer()
        } else {
            showDrawer()
        }
    }

    /**
     * The scrim and the drawer are added in two transactions on the activity root. Only the
     * drawer's transaction creates a back stack entry, and hideDrawer pops it.
     */
    fun showDrawer() {
        if (!drawerOpen) {
            drawerOpen = true
            if (skrim == null) {
                skrim = ACSkrimFragment()
            }
            var transaction = this.supportFragmentManager.beginTransaction()
            if (skrim != null) {
                transaction.setCustomAnimations(R.animator.skrim_in, R.animator.skrim_out)
                skrim?.setACHostActivity(this)
                transaction.add(R.id.activity, skrim!!, skrim!!.getTag())
                transaction.commit()
            }

            if (drawer == null) {
                drawer = ACDrawerFragment()
            }
            if (drawer != null) {
                /// show drawer view
                transaction = this.supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.animator.drawer_in, R.animator.drawer_out)
                transaction.add(R.id.activity, drawer!!, drawer!!.getTag())
                transaction.attach(drawer!!)
                transaction.addToBackStack(drawer!!.getTag())
                transaction.commit()
            }
        }
    }

    fun hideDrawer() {
        if (drawerOpen) {
            try {
                // The flag is cleared first, so a failure later in this block still leaves the
                // drawer marked as closed.
                drawerOpen = false

                var transaction: FragmentTransaction? = null
                if (skrim != null) {
                    transaction = this.supportFragmentManager.beginTransaction()
                    transaction!!.setCustomAnimations(
                        R.animator.skrim_in,
                        R.animator.skrim_out,
                        R.animator.skrim_in,
                        R.animator.skrim_out
                    )
                    transaction.remove(skrim!!)
                    transaction.commit()
                }

                if (drawer != null) {
                    transaction = this.supportFragmentManager.beginTransaction()
                    transaction!!.setCustomAnimations(
                        R.animator.drawer_in,
                        R.animator.drawer_out,
                        R.animator.drawer_in,
                        R.animator.drawer_out
                    )
                    transaction.remove(drawer!!)
                    transaction.detach(drawer!!)
                    transaction.commit()
                }
                // Pops the newest back stack entry. That is the one showDrawer's drawer
                // transaction added, provided nothing was pushed after it.
                supportFragmentManager.popBackStack()
            } catch (e: Exception) {
                Log.e(TAG, "onBackPressed():: [" + e.message + "]")
                e.printStackTrace()
            }
        }
    }

    /**
     * The drawer and tab bar are created once and receive the nav model each time this runs. The
     * tab bar is given its view only when the tabs view was bound. If nav is null, nothing here
     * happens.
     */
    fun buildNavigation(){
        if(drawer == null) {
            drawer = ACDrawerFragment()
        }
        nav?.let {
            drawer?.setNav(it)
            if(tabBar == null){
                tabBar = ACTabBar(this)
            }
            tabBarView?.let { view ->
                tabBar?.setNav(it, view, getLayoutInflater())
            }

            // In drawer mode the tabs are hidden and the left button toggles the drawer. In
            // main-menu mode only the tabs are hidden. Otherwise the left nav is hidden and the
            // tab bar keeps its layout visibility.
            if (appDef.isDrawer) {
                this.showTabBar(false)
                this.setLeftNavToDrawer()
                this.setLeftNavAction(
                    object : ACNavBarAction {
                        override fun onAction() {
                            this@ACHostActivity.toggleDrawer()
                        }
                    }
                )
            } else if (appDef.isMainMenu) {
                this.showTabBar(false)
            } else {
                this.hideLeftNav()
            }
        }
    }

    /**
     * Resolves a color resource by name and formats it as "#rrggbb". A null name gives black, and
     * an unknown name uses R.color.primary.
     */
    fun getHTMLColor(colorName: String?): String {
        if(colorName == null){ return "#000000" }
        var id = resources.getIdentifier(colorName, "color", packageName )
        if( id == 0 ){
            Log.w(TAG, "Color " + colorName + " not found. Using primaryColor")
            id = R.color.primary
        }
        val c = ContextCompat.getColor(this, id)
        var colorStr: String
        try {
            //Negative to positive
            if (c < 0) {
                colorStr = Integer.toHexString(c + 2.0.pow(24).toInt())
            } else {
                colorStr = Integer.toHexString(c)
            }
            val padding = "000000"
            if (colorStr.length <= 6) {
                colorStr = padding.substring(colorStr.length).plus(colorStr)
            }
            colorStr = "#$colorStr"
        } catch (e: Exception) {
            Log.e(TAG, "getHTMLColor():: returning \"#000000\"")
            e.printStackTrace()
            colorStr = "#000000"
        }

        return colorStr
    }

    fun firebaseScreen(name: String?) {
        // A null name is ignored, as are calls made before onCreate has created the analytics
        // instance.
        if(name != null&& mFirebaseAnalytics != null) {
            mFirebaseAnalytics?.setCurrentScreen(this, name, null /* class override */)
        }
    }

    /**
     * ACFirebaseEventBundler builds the event name and bundle from the pairs. Nothing is logged
     * before onCreate sets mFirebaseAnalytics.
     */
    fun firebaseEvent(name: String, vararg values: Pair<String, String?>) {
        val eventBundle = ACFirebaseEventBundler.from(name, *values)

        mFirebaseAnalytics?.logEvent(eventBundle.getName(), eventBundle.getBundle())
    }

    fun customFirebaseEvent(name: String, bundle: Bundle?) {
        // A null bundle is replaced by an empty one.
        mFirebaseAnalytics?.logEvent(name, bundle ?: Bundle())
    }

    /**
     * Returns silently when nav is null or has no element at pos. Otherwise it runs the element's
     * action, then marks pos selected in nav, the drawer and the tab bar.
     */
    fun gotoNavigationPos(pos: Int){
        val element: ACActionElement = nav?.get(pos) ?: return
        element.action?.subclassAction?.execute()
        this.highlightNavigationPos(pos)

    }

    fun highlightNavigationPos(pos: Int){
        nav?.setSelectedPos(pos)
        drawer?.highlight(pos)
        tabBar?.highlight(pos)
    }

    /**
     * Changes only the in-memory flag. The stored preference was already set to false in onCreate.
     */
    fun setFirstLaunch() {
        isFirstLaunch = false

    }

    fun gotoNotificationSettings() {
        val intent= Intent()
        // Supplies both the older app_package and app_uid extras and the
        // Settings.EXTRA_APP_PACKAGE key, so the app notification settings screen gets the package
        // under either convention.
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        intent.putExtra("app_package", packageName)
        intent.putExtra("app_uid", applicationInfo.uid)
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
        startActivity(intent)
    }

    /**
     * Empty text makes the badge INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    fun setBadgeText(text: String) {
        leftNavBadge?.text = text
        if (text.length > 0) {
            leftNavBadge?.visibility = View.VISIBLE
        } else {
            leftNavBadge?.visibility = View.INVISIBLE
        }
    }
    /**
     * Queried from the system on every access rather than cached.
     */
    val notificaitonsEnabled: Boolean
        get() =NotificationManagerCompat.from(this).areNotificationsEnabled()

    /**
     * Wraps the context for ViewPump only when defaultFontPath is non-empty. A missing resource
     * falls back to the plain context. Each branch calls super exactly once.
     */
    override fun attachBaseContext(newBase: Context) {
        try {
            if ("" != newBase.getResources().getString(R.string.defaultFontPath)) {
                super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
            } else {
                super.attachBaseContext(newBase)
            }
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            super.attachBaseContext(newBase)
        }
    }

    /**
     * The completion listener runs whether the subscription succeeded or failed, so the event is
     * logged in both cases.
     */
    fun subscribeToTopic(topic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener {
                firebaseEvent("subscribe_to_topic", "topic" to topic)
            }
    }

    fun unsubscribeToTopic(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener {
                firebaseEvent("unsubscribe_to_topic", "topic" to topic)
            }
    }

    /**
     * A null view passes a null window token to the input method manager.
     */
    fun hideKeyboard(context: Context, view:View?) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply{
            hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    companion object {
        private const val TAG = "ACHostActivity"
        const val SHARED_PREFS_NAME = "HostActivity"
        const val PREFS_FIRST_KEY = "FirstLaunch"
        protected const val PREFS_UNLOCK_KEY = "Unlock"

        /**
         * These are the iconset keys accepted by getIcon and setRightNavIcon. Any other value
         * yields an empty icon.
         */
        const val ICONSET_FONTAWESOME = 2000
        const val ICONSET_IONICONS = 2001
        const val ICONSET_ACMEDICALFONT = 2002

        const val AC_NOTIFY_INTENT_ACTION = "ACNotify"
    }

}
