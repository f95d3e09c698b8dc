/*
 * Hosts the CC screens on top of ACHostActivity. onCreate loads the app and shipped-locale JSON
 * assets and picks a working locale, then builds the content providers, auth client and
 * orchestrator from that locale. It finally shows either the tile menu or a disclaimer, plus any
 * onboarding overlays. Keys in the "HostActivity" shared preferences file link these steps across
 * launches: last locale, cached API version status, per-group onboarding flags, disclaimer, first
 * launch and the medication import flag. Contact picking, location lookup and adding a facility to
 * contacts each start in a try… method that calls a generated …WithPermissionCheck helper, and
 * results return through the responder interfaces.
 */
package com.velvetro.ccframework

import android.Manifest.permission
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.lifecycleScope
import androidx.loader.content.CursorLoader

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.action.CCShowSelectedContactAction
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.apiclient.CCAPIOrchestrator
import com.velvetro.ccframework.ccapi.model.data.AppLocale
import com.velvetro.ccframework.ccapi.model.data.AppLocalesShipped
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataAppConfig
import com.velvetro.ccframework.ccapi.model.view.CCAPIDataOnboardGroup
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.CCFragWebView
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.fragment.mustache.CCFragInitialDisclaimer
import com.velvetro.ccframework.fragment.onboarding.CCAppOnboardingFragment
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomStatusOverlay
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMed
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMedDataSource
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIPersonDataSource
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEPharmacy
import com.velvetro.ccframework.util.CCLocalizationHelper
import com.velvetro.ccframework.util.CCNumberUtil
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.cfframework.model.CFFacility

import java.util.Random

import kotlinx.coroutines.launch

import org.json.JSONObject

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
abstract class CCHostActivity : ACHostActivity() {
    /**
     * Reads the API version status that onCreate caches, or "EMPTY" when nothing is stored.
     * onCreate resets it to "EMPTY" whenever the recorded locale changes. Putting a null status
     * removes the key, so that case also reads back as "EMPTY".
     */
    val verFlag: String?
        get() = this.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
                .getString("CCAPIVer", "EMPTY")

    /**
     * Both build flags compare BuildConfig.BUILD_TYPE_NAME with fixed names, so any other build
     * type makes both false. onCreate runs its version-status toast check only when isPubBuild is
     * true.
     */
    val isPrevBuild: Boolean
        get() = BuildConfig.BUILD_TYPE_NAME == "prev_prod" || BuildConfig.BUILD_TYPE_NAME == "prev_stage"

    val isPubBuild: Boolean
        get() = BuildConfig.BUILD_TYPE_NAME == "pub_prod" || BuildConfig.BUILD_TYPE_NAME == "pub_stage"

    var acAuthClient: ACAuthClient? = null
        private set
    /**
     * Stays null when the cc/app.json asset can't be read. In that case no working locale is
     * chosen and no orchestrator is built.
     */
    private var ccApp: CCAPIDataApp? = null
    /**
     * Parsed from cc/locales_shipped.json. It supplies the supported list for getBestfitLocale and
     * is the object that saveWorkingLocale updates and saves.
     */
    private var shippedLocales: AppLocalesShipped? = null

    /**
     * Result of getBestfitLocale. Its ccapi_locale selects the API content and the display name of
     * its cc_locale is recorded as the last locale.
     */
    var workingAppLocale: AppLocale? = null
        private set

    var ccAppConfig: CCAPIDataAppConfig? = null
        private set
    var navMenu: CCAPIMenu? = null
        private set

    /**
     * Built in onCreate with an empty locale string when no working locale was found.
     */
    var apiContentProvider: CCAPIContentProvider? = null
        private set
    var scContentProvider: SCContentProvider? = null
        protected set

    /**
     * True only when the app's age_range is exactly "p". It selects the Peds onboarding file names
     * further down.
     */
    var isPeds: Boolean = false
        private set
    private var acPrefs: SharedPreferences? = null
    var ccPrefsHelper: CCPrefsHelper? = null
        private set

    /**
     * Null unless both the auth client and ccApp exist. When it is null, the launched
     * requestUpdate call does nothing.
     */
    private var apiOrchestrator: CCAPIOrchestrator? = null
    /**
     * Update onboarding group for the current API version. It is loaded only the first time its
     * group number is seen, so it is null on every later launch.
     */
    var updateOnboard: CCAPIDataOnboardGroup? = null
        private set

    var encounter = SCEEncounter(this)
    /**
     * Copied from prefs in onCreate and used only to decide whether runMedImport runs.
     */
    private var hasRunMedImport: Boolean = false


    /**
     * Callback for tryGetContacts. It is called once with the picked contact's name and its
     * numbers; the list is empty when the contact has no phone.
     */
    interface OnContactDataRetrieved {
        /**
         * Accept a list of phoneNumbers retrieved from a contact.
         *
         * @param displayName the full display name retrieved from the contact dialog
         * @param phoneNumbers a list of phone numbers retrieved from the contact dialog
         */
        fun dataRetrieved(displayName: String, phoneNumbers: List<String>)
    }

    /**
     * Callback for tryGetLocation. It receives null when permission is refused or no last-known
     * fix exists.
     */
    interface OnLocationDataRetrieved {
        /**
         * Accept the location data retrieved.
         *
         * @param locationResult returned by location request
         */
        fun dataRetrieved(locationResult: Location?)
    }

    /**
     * Held from getContacts until a RESULT_OK pick arrives, then cleared. It stays set when the
     * picker returns any other result.
     */
    private var responder: OnContactDataRetrieved? = null
    /**
     * Stored by tryGetLocation before the permission check so the denied and never-ask handlers
     * can answer with null. It is never cleared.
     */
    private var locationResponder: OnLocationDataRetrieved? = null

    /**
     * Shared with setRightNavToTutorial's action so that a tap is ignored while this fragment is
     * still added.
     */
    internal var onboardingFragment: CCAppOnboardingFragment? = null

    /**
     * Order matters here. Prefs and the med import come first, then the assets, then the locale,
     * which the providers need. The version bookkeeping needs the provider. The onboarding check
     * needs the version. The fragments are shown last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Init any Persistent Data
        acPrefs = getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        ccPrefsHelper = CCPrefsHelper(this)

        // runMedImport writes this flag even when the import fails, so later launches skip it
        // either way.
        hasRunMedImport = acPrefs?.getBoolean("hasRunMedImport", false) ?: false

        if (!hasRunMedImport) {
            runMedImport()
        }

        //Init our Backends
        acAuthClient = ACAuthClient(this, appDef.client_id ?: "0", "ac_env.json")
        val ccAppFileText = getFileJSON(this, "cc", "app.json")
        // getFileJSON returning null leaves ccApp null, which in turn leaves workingAppLocale null
        // and apiOrchestrator null.
        ccApp = if (ccAppFileText == null) null else CCAPIDataApp(ccAppFileText)

        val shippedLocalesFileText = getFileJSON(this, "cc", "locales_shipped.json")
        shippedLocales = if (shippedLocalesFileText == null) null else AppLocalesShipped(shippedLocalesFileText)

        workingAppLocale = if (ccApp == null) null else getBestfitLocale(ccApp!!)

        // A null ccApp makes the comparison false, giving the full-age variant.
        isPeds = "p" == ccApp?.age_range

        // A null working locale gives the provider an empty locale string rather than no provider.
        // That is why the !! calls on apiContentProvider below can't hit null.
        apiContentProvider = CCAPIContentProvider(workingAppLocale?.ccapi_locale ?: "", this)

        // The build type is pub_prod, so isPubBuild is true. This status check and its toast
        // therefore run on every launch.
        if (isPubBuild) {
            // A null version or any status other than "70_RELEASED" shows the mismatch toast.
            val ver = apiContentProvider!!.getApiVer()
            if (ver?.status != "70_RELEASED") {
                Toast.makeText(this, "Pub build local version mismatch", Toast.LENGTH_LONG).show()
            }
        }

        // Without a working locale, the symptom-checker provider receives an AppLocale built from
        // an empty JSON object.
        scContentProvider = SCContentProvider(workingAppLocale ?: AppLocale(JSONObject()), this)

        // With no working locale, FALLBACK_LOCALE is what gets compared and stored.
        val newLoc = workingAppLocale?.cc_locale?.displayName ?: FALLBACK_LOCALE
        val settings = this.acPrefs
        // On the very first launch nothing is stored, so lastLoc defaults to newLoc and the
        // version reset below does not happen.
        val lastLoc = settings?.getString("CCLastLocale", newLoc)

        val editor = settings?.edit()

        // When the locale differs from the one recorded last time, the cached version status is
        // cleared so that the check below stores the status for the new locale's content.
        if (newLoc != lastLoc) {
            if (editor != null) {
                editor.putString("CCAPIVer", "EMPTY")
            }
        }

        if (editor != null) {
            editor.putString("CCLastLocale", newLoc)
        }
        // apply updates the in-memory prefs at once, so the read on the next line already sees the
        // reset "EMPTY".
        editor?.apply()

        // Stores the status only when none is cached, so an unchanged locale keeps the status
        // recorded earlier. Putting a null status removes the key, and it then reads back as
        // "EMPTY" again next launch.
        if (settings?.getString("CCAPIVer", "EMPTY") == "EMPTY") {
            val postStagingEditor = settings?.edit()
            if (postStagingEditor != null) {
                postStagingEditor.putString("CCAPIVer", apiContentProvider?.getApiVer()?.status)
            }
            postStagingEditor?.apply()
        }

        ccAppConfig = apiContentProvider?.getApiAppConfig()
        val ver = apiContentProvider?.getApiVer()

        // A null nav_menu id is passed through to getApiMenu unchanged.
        navMenu = apiContentProvider?.getApiMenu(ver?.nav_menu)

        apiOrchestrator = if (this.acAuthClient == null || this.ccApp == null) null else CCAPIOrchestrator(this.acAuthClient!!, this, this.ccApp!!)

        val updOnbGroup = ver?.update_onboard_group
        // A null or 0 update_onboard_group means this version has no update onboarding.
        if (updOnbGroup != null && updOnbGroup != 0) {
            //Only get onboarding if not been seen by user yet
            if (settings?.getBoolean("updOnb$updOnbGroup", false) != true) {
                updateOnboard = this.apiContentProvider?.getApiAppOnboarding(updOnbGroup)
                val audEditor = settings?.edit()
                // The flag is set as soon as the group is loaded, before anything is shown. If the
                // app stops before the overlay appears, the group is still treated as seen.
                audEditor?.putBoolean("updOnb$updOnbGroup", true)
                audEditor?.apply()
            }
        }

        // Runs in a coroutine tied to this activity's lifecycle and is cancelled if the activity
        // is destroyed. onCreate carries on without waiting for it.
        lifecycleScope.launch {
            apiOrchestrator?.requestUpdate()
        }

        //Kick off the app
        if (hasAcceptedDisclaimer()) {
            showInitialFragment()
            if (updateOnboard != null) {
                val updateFrag = CCAppOnboardingFragment()
                updateFrag.onboardGroup = updateOnboard
                updateFrag.isVersionSpecific = true
                this.showFragmentOverlay(updateFrag)
            }

        } else {
            val initFrag = CCFragInitialDisclaimer()
            val action = ACShowViewAction(this)
            when {
                // The config is fetched again here. Any case of "true", such as "TRUE", selects
                // the "disclaimer" template; every other value, including null, selects
                // "initial-disclaimer".
                this.apiContentProvider?.getApiAppConfig()?.omit_initial_disclaimer?.equals("true", ignoreCase = true) == true -> action.template = "disclaimer"
                else -> action.template = "initial-disclaimer"
            }
            action.title = "Disclaimer"
            initFrag.showViewAction = action
            this.showFragmentRoot(initFrag)
        }

        // Runs after either branch, so the first-launch onboarding overlay can sit on top of the
        // disclaimer root as well as the tile menu.
        if (this.isFirstLaunch) {
            val tutFrag = CCAppOnboardingFragment()
            tutFrag.onboardGroup = apiContentProvider?.getApiAppOnboarding(apiContentProvider?.getApiVer()?.onboard_group)
            this.showFragmentOverlay(tutFrag)
        }
    }

    /**
     * Subclasses override this to choose a different root once the disclaimer has been accepted.
     */
    protected open fun showInitialFragment() {
        val initFrag = CCFragTileMenu()
        this.showFragmentRoot(initFrag)
    }

    /**
     * Does nothing when no locales file was loaded. It does not change workingAppLocale for the
     * running activity.
     */
    fun saveWorkingLocale(updatedLocale: AppLocale) {
        shippedLocales?.updateLocale(updatedLocale)
        shippedLocales?.save(this)
    }

    /**
     * Matches the system's first locale against every pair of app locale and supported locale.
     * Exact language and country on both returns at once. The later assignment wins for the other
     * matches. Example, system fr_CA, app [fr_FR, fr_CA], supported [fr_FR, fr_CA]: the app locale
     * fr_FR has a different country and sets bestCountryMatch. The app locale fr_CA first sets
     * bestLanguageMatch to fr_FR, then returns fr_CA on the exact pair.
     */
    fun getBestfitLocale(currentApp: CCAPIDataApp): AppLocale? {
        //Get the bestfit locale for this app from a list of potential matches
        val sysLocale = ConfigurationCompat.getLocales(this.resources.configuration).get(0) as java.util.Locale

        val appLocales = currentApp.languages

        val supportedLocales = if (shippedLocales == null) null else shippedLocales!!.supported_locales

        var bestCountryMatch: AppLocale? = null
        var bestLanguageMatch: AppLocale? = null
        try {
            for (al in appLocales) { //loop over all possible locales for this app
                // A null supported list skips every iteration, and the when below then returns
                // null.
                if (supportedLocales == null) continue
                for (sLoc in supportedLocales) {
                    if (sysLocale.language == al.locale.language && sysLocale.language == sLoc.cc_locale.language) {
                        if (sysLocale.country == al.locale.country) {
                            if (sysLocale.country == sLoc.cc_locale.country) {
                                return sLoc
                            }
                            // The language and app country match but the supported locale's
                            // country differs. It is kept as a fallback, and it outranks
                            // bestCountryMatch.
                            bestLanguageMatch = sLoc
                        } else {
                            // The language matches but the app locale's country differs from the
                            // system's.
                            bestCountryMatch = sLoc
                        }
                    }
                }
            }
            when {
                bestLanguageMatch != null -> return bestLanguageMatch
                bestCountryMatch != null -> return bestCountryMatch
                // If nothing matched, the first supported locale is used. An empty supported list
                // throws here, and the catch turns that into null.
                supportedLocales != null -> return supportedLocales[0] // We have no perfect match- so return the first
                else -> return null
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * The dialog can't be cancelled, so only OK recreates the activity. If building or showing the
     * dialog throws, the same flag write and recreate run directly.
     */
    fun showRestartDialog() {
        try {
            val dialog = MaterialDialog(this)
            dialog.title(R.string.alert_update_happened_title)
            dialog.message(R.string.alert_update_happened_message)
            dialog.positiveButton(R.string.alert_btn_ok) {
                // Before the disclaimer is accepted, the FirstLaunch flag is written true ahead of
                // recreate.
                if (!hasAcceptedDisclaimer()) {
                    saveInPrefsFirstLaunch(true)
                }
                this@CCHostActivity.recreate()
            }
            dialog.cancelable(false)
            dialog.show()
        } catch (e: Exception) {
            if (!hasAcceptedDisclaimer()) {
                saveInPrefsFirstLaunch(true)
            }
            this@CCHostActivity.recreate()
        }

    }

    /**
     * Writes the "FirstLaunch" key in the same "HostActivity" prefs file that onCreate reads its
     * other flags from.
     */
    protected fun saveInPrefsFirstLaunch(bool: Boolean) {
        val prefs = this.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("FirstLaunch", bool)
        editor.apply()
    }

    /**
     * Sets the key that hasAcceptedDisclaimer reads. The choice of root fragment only changes on
     * the next onCreate.
     */
    fun acceptDisclaimer() {
        val prefs = this.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("Disclaimer", true)
        editor.apply()
    }

    /**
     * Open so subclasses can replace the stored-flag check.
     */
    open fun hasAcceptedDisclaimer(): Boolean {
        val prefs = this.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        return prefs.getBoolean("Disclaimer", false)
    }

    /**
     * Icon and typeface change only when rightNav exists, but the action is set either way. Each
     * tap presents a new symptom status overlay.
     */
    fun setRightNavToSymptomSummary() {
        if (this.rightNav != null) {
            this.rightNav?.setText(getIcon(ACHostActivity.ICONSET_IONICONS, "ion-md-contact"))

            // Set the font
            if (this.typefaceManager != null) {
                this.rightNav?.setTypeface(this.typefaceManager?.getTypefaceSafe("ionicons"))
            }

            this.rightNav?.setVisibility(View.VISIBLE)
        }
        this.setRightNavAction(object : ACNavBarAction {
            override fun onAction() {
                val symptomOverview = CCFragSymptomStatusOverlay()
                showFragment(symptomOverview, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
            }
        })
    }

    /**
     * Same as the three-argument form with no analytics screen.
     */
    fun setRightNavToModOnboarding(resourceName: String, prefsKey: String) {
        this.setRightNavToModOnboarding(resourceName, prefsKey, null)
    }

    /**
     * Reuses the question icon, then sets an action that builds a new modular onboarding overlay
     * for resourceName on each tap.
     */
    fun setRightNavToModOnboarding(resourceName: String, prefsKey: String, analyticsScreen: String?) {
        this.setRightNavToQuestion()
        this.setRightNavAction( object : ACNavBarAction {
            override fun onAction() {
                var onboardingFragment = CCFragModularOnboarding()
                onboardingFragment.setData(resourceName, this@CCHostActivity)
                onboardingFragment.setPrefsKey(prefsKey)
                if (analyticsScreen != null) {
                    onboardingFragment.setAnalyticsScreen(analyticsScreen)
                }
                showFragment(onboardingFragment, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
            }

        })
    }

    /**
     * Reuses the question icon. The action keeps at most one tutorial overlay added at a time
     * through the onboardingFragment field.
     */
    fun setRightNavToTutorial() {
        this.setRightNavToQuestion()
        this.setRightNavAction(object : ACNavBarAction {
            override fun onAction() {
                // A tap while the previous tutorial is still attached does nothing.
                if (onboardingFragment != null && onboardingFragment!!.isAdded) {
                    return //already added
                } else {
                    // A field that is set but detached is replaced too, so every shown tutorial is
                    // a fresh fragment.
                    onboardingFragment = CCAppOnboardingFragment()
                }
                if (apiContentProvider != null && onboardingFragment != null) {
                    // Loads the onboarding group named by the current API version's onboard_group.
                    onboardingFragment!!.onboardGroup = apiContentProvider!!.getApiAppOnboarding(apiContentProvider!!.getApiVer()?.onboard_group)
                }

                // Slides up on enter and slides down on pop. The other two transitions don't move.
                showFragment(onboardingFragment,
                        ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY,
                                com.velvetro.acframework.R.animator.frag_slide_up,
                                com.velvetro.acframework.R.animator.dont_move,
                                com.velvetro.acframework.R.animator.dont_move,
                                com.velvetro.acframework.R.animator.frag_slide_out_down))
            }

        })
    }

    /**
     * Sets only the icon, typeface and visibility. Callers set the tap action themselves.
     */
    override fun setRightNavToQuestion() {
        if (this.rightNav != null) {
            this.rightNav?.setText(getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-question-circle"))

            // Set the font, might want to only do rightNav here
            if (this.typefaceManager != null) {
                this.rightNav?.setTypeface(this.typefaceManager?.getTypefaceSafe("fontawesome"))
            }

            this.rightNav?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Returns false without touching the nav when the fragment has no view model. Otherwise it
     * returns true, even if rightNav is null and nothing was changed.
     */
    fun setRightNavToSelector(isSelected: Boolean, frag: CCFragContact, label: String): Boolean {
        if (frag.viewModel == null) return false
        if (this.rightNav != null) {
            // Selected shows the filled icon with an action that opens the remove dialog.
            // Unselected shows the empty icon with an action that opens the select dialog.
            // Exceptions from either dialog are swallowed.
            if (isSelected) {
                this.rightNav?.setText(getIcon(ACHostActivity.ICONSET_IONICONS, getString(R.string.icon_favorite_selected)))
                this.setRightNavAction(object : ACNavBarAction {
                    override fun onAction() {
                        try {
                            frag.showSelectableContactDialogRemove(label)
                        } catch (e: Exception) {

                        }

                    }
                })
            } else {
                this.rightNav?.setText(getIcon(ACHostActivity.ICONSET_IONICONS, getString(R.string.icon_favorite_unselected)))
                this.setRightNavAction(object : ACNavBarAction {
                    override fun onAction() {
                        try {
                            frag.showSelectableContactDialogSelect(label)
                        } catch (e: Exception) {

                        }

                    }
                })
            }
            // Set the font, might want to only do rightNav here
            if (this.typefaceManager != null) {
                this.rightNav?.setTypeface(this.typefaceManager?.getTypefaceSafe("ionicons"))
            }

            this.rightNav?.setVisibility(View.VISIBLE)
        }
        return true
    }

    /**
     * Only resets the encounter summary. The encounter object itself stays the same instance.
     */
    fun clearEncounter() {
        this.encounter.resetSummary()
    }

    /**
     * Keeps every option except those whose CC action's subclass is CCShowSelectedContactAction
     * when no contact has been selected. A null prefs helper counts as no selection.
     */
    open fun filterTriageOptions(options: List<CCAPIElement>, encounter: SCEEncounter): List<CCAPIElement> {
        val hpl = SCEHealthProfileList()
        hpl.load(this)

        return options.filter {
            // makeCCAction is called for every option on each filter pass.
            val action = it.makeCCAction(this)
            val subAc = action.subclassAction

            var should_stay: Boolean = true
            if (subAc is CCShowSelectedContactAction) {
                should_stay = ccPrefsHelper?.hasSelectedContact() == true
            }
            should_stay
        }

    }

    /**
     * Returns the installed package's versionName. The fixed error text is returned only when the
     * package lookup fails.
     */
    open fun getVersionName(): String {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            return pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return "Version Error getting versionName"
    }

    /**
     * Returns null when the loaded pharmacy has an empty name. That is how deletePharmacy's
     * blanked record reads back as no pharmacy.
     */
    fun getPharmacy(): SCEPharmacy? {
        val edPhar = SCEPharmacy()
        edPhar.load(this)
        if (edPhar.name.length == 0) {
            return null
        }
        return edPhar
    }

    fun savePharmacy(mPharmacy: SCEPharmacy) {
        mPharmacy.save(this)
    }

    /**
     * Saves a record with an empty name and phone instead of deleting anything, so getPharmacy
     * returns null afterwards.
     */
    fun deletePharmacy() {
        val pharmacy = SCEPharmacy()
        pharmacy.name = ""
        pharmacy.phone = ""
        pharmacy.save(this)
    }

    /**
     * Both onboarding file names depend only on isPeds, which is fixed during onCreate.
     */
    val smOnboardingFilename: String
        get() = if (this.isPeds) {
            "symptomModuleOnboardingPeds.json"
        } else {
            "symptomModuleOnboardingFullAge.json"
        }

    val scOnboardingFilename: String
        get() = if (this.isPeds) {
            "symptomCheckerOnboardingPeds.json"
        } else {
            "symptomCheckerOnboardingFullAge.json"
        }

    fun showWebViewFragmentContent(data: String, title: String, viewTracking: String?) {
        showWebViewFragmentContent(data, title, "file://", viewTracking)
    }

    /**
     * Pushes the web view onto the navigation stack rather than presenting it as an overlay.
     */
    fun showWebViewFragmentContent(data: String, title: String, base: String, viewTracking: String?) {
        val view = CCFragWebView()
        view.loadData(data, title, base)
        this.showFragment(view, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }

    /**
     * Each getFlexibleString overload builds a new CCLocalizationHelper for the call and hands it
     * the resource id and its one argument.
     */
    fun getFlexibleString(resource_id: Int, encounter: SCEEncounter): String {
        return CCLocalizationHelper(this).getFlexibleString(resource_id, encounter)
    }

    fun getFlexibleString(resource_id: Int, healthProfile: SCEHealthProfile): String {
        return CCLocalizationHelper(this).getFlexibleString(resource_id, healthProfile)
    }

    fun getFlexibleString(resource_id: Int, name: String): String {
        return CCLocalizationHelper(this).getFlexibleString(resource_id, name)
    }

    fun getFlexibleString(resource_id: Int, age_in_days: Int): String {
        return CCLocalizationHelper(this).getFlexibleString(resource_id, age_in_days)
    }

    private fun generateDummyMedsImport() {
        val personSource = SCIPersonDataSource(this)
        val medSource = SCIMedDataSource(this)

        personSource.createRow("Maui")
        personSource.createRow("King Crab")
        personSource.createRow("Moana")

        for (pers in personSource.personNames) {
            val randbatch = Random().nextLong()
            val em = SCIMed()
            em.name = pers.name + " test import name"
            em.id = randbatch
            em.perId = pers.id
            em.dosage = pers.name + " test import dosage"
            em.strength = pers.name + " test import strength"
            em.frequency = pers.name + " test import freq"
            em.rxNumber = pers.name + " test import rxnum"
            em.pharmcyPh = pers.name + " test import pharm num"
            em.notes = pers.name + " test import notes"

            medSource.createRow(em)

            personSource.setAllergy(pers.id, pers.name + " test import notes")
        }
    }

    /**
     * Turns each imported person who has at least one medication into a health profile, then
     * appends it to the existing saved list. People with no medications are skipped.
     */
    private fun runMedImport() {
        try {
            val medSource = SCIMedDataSource(this)
            val persousSource = SCIPersonDataSource(this)

            val exisHealthProfileList = SCEHealthProfileList()

            val allPers = persousSource.personNames

            exisHealthProfileList.load(this)

            // personNames and getAllMeds come from the import data sources, keyed by the person's
            // id.
            allPers.forEach { person ->
                val meds = medSource.getAllMeds(person.id)
                if (meds.size > 0) {
                    val toAdd = SCEHealthProfile()
                    toAdd.name = person.name
                    // Each imported profile gets a new id from CCNumberUtil rather than the
                    // import's person id.
                    toAdd.id = CCNumberUtil.generateId()
                    toAdd.allergies = persousSource.getAllergy(person.id)
                    for (i in 0..meds.size - 1) {
                        val newMed = SCEMedication()
                        val currMed = meds[i]
                        // fillFromImport copies the imported medication into the new
                        // SCEMedication, one per row.
                        newMed.fillFromImport(currMed)
                        toAdd.addMedication(newMed)
                        Log.e(TAG, "Adding med for " + toAdd.name + ": " + newMed.name)
                    }
                    // Every imported profile gets the birthdate arguments 1850, 1, 1, is marked as
                    // not self and has gender ANY, because the import supplies none of these.
                    toAdd.formatAndSetBirthdate(1850, 1, 1)
                    toAdd.isSelf = false
                    toAdd.gender = SCEHealthProfile.GenderType.ANY
                    exisHealthProfileList.addHealthProfile(toAdd)
                }
            }
            // One save writes the whole list, existing profiles included, after all people are
            // processed.
            exisHealthProfileList.save(this)
        } catch (e: Exception) {
            // Any exception aborts the rest of the import and only shows a toast. Profiles not yet
            // saved are lost.
            Toast.makeText(this, getString(R.string.alert_med_import_fail_title), Toast.LENGTH_LONG).show()
        }

        // Written after the try/catch, so the import is attempted only once even when it fails.
        val prefs = this.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("hasRunMedImport", true)
        editor.apply()
    }

    /**
     * The generated helper runs getContacts when READ_CONTACTS is granted. Otherwise it shows the
     * rationale or calls the denied or never-ask handler.
     */
    fun tryGetContacts(responder: OnContactDataRetrieved) {
        getContactsWithPermissionCheck(responder)
    }

    @NeedsPermission(permission.READ_CONTACTS)
    fun getContacts(responder: OnContactDataRetrieved) {
        this.responder = responder
        // The picked contact comes back to onActivityResult with this request code.
        getContact(PERMISSIONS_PICK_CONTACT)
    }

    private fun getContact(reqCode: Int) {
        // Start an activity to pick a contact
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        this.startActivityForResult(intent, reqCode)
    }


    /**
     * Allow continues the permission request and Deny cancels it.
     */
    @OnShowRationale(permission.READ_CONTACTS)
    internal fun showRationaleForGetcontacts(request: PermissionRequest) {
        AlertDialog.Builder(this)
                .setMessage(R.string.permission_readcontacts_rationale)
                .setPositiveButton(getString(R.string.permissions_allow)) { dialog, button -> request.proceed() }
                .setNegativeButton(getString(R.string.permissions_deny)) { dialog, button -> request.cancel() }
                .show()

    }

    /**
     * On denial the contact responder is never called.
     */
    @OnPermissionDenied(permission.READ_CONTACTS)
    internal fun showDeniedForGetContacts() {
        Toast.makeText(this, R.string.permission_readcontacts_denied, Toast.LENGTH_LONG).show()
    }

    @OnNeverAskAgain(permission.READ_CONTACTS)
    internal fun showNeverAskAgainForGetContacts() {
        Toast.makeText(this, R.string.permission_readcontacts_neverask, Toast.LENGTH_SHORT).show()
    }

    /**
     * The two-argument call is the generated dispatcher. Without it, a grant in the system dialog
     * would not run getContacts, getLocation or addFacilityToContacts.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        Log.i(TAG, "onActivityResult()::")


        // Only successful picker results are handled. A cancelled pick leaves responder set and
        // calls nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (reqCode) {
                PERMISSIONS_PICK_CONTACT //after the user chooses a contact this activity result will be called
                -> {
                    try {
                        // Missing result data becomes Uri.EMPTY. Any failure in the lookup is
                        // caught below, and the responder is then not called.
                        val contactUri: Uri = data?.data ?: Uri.EMPTY
                        val cursorLoader = CursorLoader(this,
                                contactUri, null, null, null, null)
                        // loadInBackground runs the query synchronously inside this call.
                        val cursor = cursorLoader.loadInBackground()
                        val numbers = ArrayList<String>(3)
                        var displayName = ""
                        // Only the first row is read. Without a row, displayName stays "" and the
                        // number list stays empty.
                        if (cursor != null && cursor.moveToFirst()) {
                            val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                            val hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                            // HAS_PHONE_NUMBER is read as a string, and only "1" triggers the
                            // phone lookup.
                            if ("1" == hasPhone) {
                                val phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", arrayOf(id ?: ""), null)
                                // Collects every phone row for that contact id, in cursor order.
                                while (phones != null && phones.moveToNext()) {
                                    val phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                    numbers.add(phoneNumber)
                                }
                                if (phones != null) {
                                    phones.close()
                                }
                            }
                        }
                        cursor?.close()
                        // Delivered once, then cleared so a later pick can't reach a stale
                        // responder.
                        responder?.dataRetrieved(displayName, numbers)
                        responder = null
                    } catch (e: Exception) {
                        Log.e("Activity Result Error", "" + e.message)
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * The responder is stored before the check because the denied and never-ask handlers have no
     * argument to receive it.
     */
    fun tryGetLocation(responder: OnLocationDataRetrieved) {
        this.locationResponder = responder
        getLocationWithPermissionCheck(responder)
    }

    /**
     * Reads the last-known GPS and network fixes without requesting new ones. Each read fails on
     * its own: an exception just leaves that fix null.
     */
    @NeedsPermission(permission.ACCESS_FINE_LOCATION)
    fun getLocation(responder: OnLocationDataRetrieved) {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_loc: Location? = null
        var net_loc: Location? = null
        try {
            Log.d(TAG, "trying to get a GPS location")
            gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            Log.d(TAG, "got a GPS location:")
        } catch (se: SecurityException) {
            se.printStackTrace()
            Log.e(TAG, "Security Exception while checking status of GPS Provider")
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
            Log.e(TAG, "Illegal State Exception while checking status of GPS Provider")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "UnKnown Exception while checking status of GPS Provider")
        }

        try {
            Log.d(TAG, "trying to get a location using Network Provider")
            net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            Log.d(TAG, "got a Network Provider location:")
        } catch (se: SecurityException) {
            se.printStackTrace()
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var finalLoc: Location? = null
        // When both fixes exist, the newer one is used, and ties go to network. Example: GPS time
        // 1000 and network time 1500 selects the network fix.
        if (gps_loc != null && net_loc != null) {
            if (gps_loc.time <= net_loc.time) {
                Log.d(TAG, "using net_loc")
                finalLoc = net_loc
            } else {
                Log.d(TAG, "using gps_loc")
                finalLoc = gps_loc
            }
        } else if (gps_loc == null) {
            if (net_loc != null) {
                finalLoc = net_loc
            } else {
                // With neither fix, a toast is shown and the responder still receives null.
                Toast.makeText(this, "Cannot Determine Location", Toast.LENGTH_LONG).show()
            }
        } else {
            finalLoc = gps_loc
        }
        responder.dataRetrieved(finalLoc)
    }

    @OnShowRationale(permission.ACCESS_FINE_LOCATION)
    internal fun showRationaleLocation(request: PermissionRequest) {
        AlertDialog.Builder(this)
                .setMessage(R.string.permission_finelocation_rationale)
                .setPositiveButton(getString(R.string.permissions_allow)) { dialog, button -> request.proceed() }
                .setNegativeButton(getString(R.string.permissions_deny)) { dialog, button -> request.cancel() }
                .show()

    }

    /**
     * Both the denied and never-ask paths show the same toast and pass null to the stored location
     * responder.
     */
    @OnPermissionDenied(permission.ACCESS_FINE_LOCATION)
    internal fun showDeniedLocation() {
        Toast.makeText(this, R.string.permission_finelocation_denied, Toast.LENGTH_SHORT).show()
        //if permission is denied, respond with null
        val retriever = this.locationResponder
        retriever?.dataRetrieved(null)
    }

    @OnNeverAskAgain(permission.ACCESS_FINE_LOCATION)
    internal fun showNeverAskLocation() {
        Toast.makeText(this, R.string.permission_finelocation_denied, Toast.LENGTH_SHORT).show()
        //if permission is denied, respond with null
        val retriever = this.locationResponder
        retriever?.dataRetrieved(null)
    }

    /**
     * The generated helper runs addFacilityToContacts only when WRITE_CONTACTS is granted.
     */
    fun tryAddFacilityToContacts(facility: CFFacility) {
        addFacilityToContactsWithPermissionCheck(facility)
    }

    @NeedsPermission(permission.WRITE_CONTACTS)
    internal fun addFacilityToContacts(mFacility: CFFacility) {

        // Only a null short_title falls back to the first 80 characters of the title. An empty
        // short_title is kept. The facility object is changed in place.
        mFacility.short_title = (if (mFacility.short_title == null) mFacility.title?.take(80) else mFacility.short_title)

        // A null or blank title adds nothing and only shows a toast.
        if (!mFacility.short_title.isNullOrBlank()) {
            try {
                val ops = ArrayList<ContentProviderOperation>()
                // Index 0, the raw contact insert. Each data row below points back to it through
                // withValueBackReference, so the raw contact must be added first.
                val rawContactInsertIndex = ops.size
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build())

                // A phone row is added only when that number is non-blank. Office numbers are
                // typed WORK and other numbers OTHER.
                if (!mFacility.office_phone.isNullOrBlank()) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mFacility.office_phone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                            .build())
                }

                if (!mFacility.other_phone.isNullOrBlank()) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mFacility.other_phone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                            .build())
                }

                // The address row holds a single formatted address string and is skipped when it
                // is blank.
                val addrString = mFacility.buildAddressDisplay
                if (addrString.isNotBlank()) {


                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, addrString)
                            .build())
                }

                // The name row is always added and uses the resolved short_title.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mFacility.short_title)
                        .build())

                // Sends all the operations to the contacts provider in one applyBatch call.
                contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
                Toast.makeText(this, getFlexibleString(R.string.with_context_added_to_contacts, mFacility.short_title ?: ""), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // Any failure shows the exception message and skips the success toast.
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }

        } else {
            Toast.makeText(this, "Unable to add Contact, no title", Toast.LENGTH_SHORT).show()
        }

    }

    @OnShowRationale(permission.WRITE_CONTACTS)
    internal fun showRationaleFacilityContacts(request: PermissionRequest) {
        AlertDialog.Builder(this)
                .setMessage(R.string.permission_writecontacts_rationale)
                .setPositiveButton(getString(R.string.permissions_allow)) { dialog, button -> request.proceed() }
                .setNegativeButton(getString(R.string.permissions_deny)) { dialog, button -> request.cancel() }
                .show()

    }

    @OnPermissionDenied(permission.WRITE_CONTACTS)
    internal fun showDeniedFacilityContacts() {
        Toast.makeText(this, R.string.permission_writecontacts_denied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Never-ask shows the same denied message as a plain denial.
     */
    @OnNeverAskAgain(permission.WRITE_CONTACTS)
    internal fun showNeverAskFacilityContacts() {
        Toast.makeText(this, R.string.permission_writecontacts_denied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Device shape buckets returned by getDeviceAspectRatio.
     */
    enum class CCAspectRatio {
        SHORT, LONG, XLONG
    }

    /**
     * Divides the real height by the width. Below 1.6 is SHORT, above 1.8777777777777778 is XLONG,
     * and anything else, including exactly 1.6, is LONG. Examples: 1920/1080 ≈ 1.78 gives LONG,
     * 2340/1080 ≈ 2.17 gives XLONG, and landscape 1080/1920 ≈ 0.56 gives SHORT.
     */
    fun getDeviceAspectRatio(): CCAspectRatio {
        val aspectRatio: Double

        try {
            val metrix = displayMetrics
            val height = metrix.heightPixels

            val width = metrix.widthPixels
            aspectRatio = height.toDouble() / width.toDouble()
        } catch (ex: Exception) {
            ex.printStackTrace()
            // If reading the metrics fails, the result falls back to LONG.
            return CCAspectRatio.LONG
        }

        try {
            if (aspectRatio < 1.6) {
                return CCAspectRatio.SHORT
            } else if (aspectRatio > 1.8777777777777778) {
                return CCAspectRatio.XLONG
            } else {
                return CCAspectRatio.LONG
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return CCAspectRatio.LONG
        }

    }

    /**
     * getRealMetrics reports the full display size without subtracting system decorations. A new
     * DisplayMetrics is filled on each access.
     */
    private val displayMetrics: DisplayMetrics
        get() {
            val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(metrics)
            return metrics
        }

    companion object {

        private const val TAG = "CCHostActivity"

        /**
         * Request code for the contact picker. onActivityResult matches on it, so it must stay
         * distinct from any other request code handled there.
         */
        const val PERMISSIONS_PICK_CONTACT = 5

        /**
         * The locale recorded as newLoc in onCreate when no working locale was resolved.
         */
        const val FALLBACK_LOCALE = "en-US"
    }
}
