/*
 * Builds a settings screen from a layout, inside the host activity that `ccHost` refers to. In
 * `onCreateView` it finds the rows, gives each disclosure and icon view a font glyph, and sets
 * click handlers. Those handlers open the system app-details screen, push the
 * notification-preferences or version-selection fragment, pop to the root, or open the privacy
 * URL. The version picker is shown or hidden according to build flags and the selected API version
 * row, and the notification rows are hidden when the API version turns the notifications menu off.
 * `onResume` refreshes the contacts, location and notification status labels, so they match any
 * change the user made in system settings before returning.
 */
package com.velvetro.ccframework.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.acframework.util.hasLocationAccess
import com.velvetro.ccframework.R

/**
 * Every view field below starts null and is assigned only inside the `ccHost` block of
 * `onCreateView`, which is why each access uses `?.`.
 */
class CCFragSettings : CCBaseFragment() {

    private var msgNotifications: TextView? = null
    private var disclosureNotificationPermissions: TextView? = null
    private var disclosureLocationServices: TextView? = null
    private var disclosureContactsPermissions: TextView? = null
    private var disclosureNotificationPrefs: TextView? = null
    private var btnNotificationPermissions: RelativeLayout? = null
    private var btnLocationServices: RelativeLayout? = null
    private var btnContactsPermissions: RelativeLayout? = null
    private var btnNotificationPrefs: RelativeLayout? = null
    private var labelContactsPermissionsStatus: TextView? = null
    private var labelLocationServicesStatus: TextView? = null
    private var labelNotificationPermissionsStatus: TextView? = null
    private var msgVersionPicker: TextView? = null
    private var btnSelectVersion: RelativeLayout? = null
    private var disclosureSelectVersion: TextView? = null
    private var labelSelectVersionStatus: TextView? = null
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var msgAppInfo: TextView? = null
    private var btnPrivacyPolicy: LinearLayout? = null
    private var btnPrivacyPolicyIcon: TextView? = null

    /**
     * Copied from the app config when the view is created; the privacy button's listener reads
     * this field at click time.
     */
    private var privacyPolicyUrl: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val view = inflater.inflate(R.layout.ac_frag_settings, container, false)

        // All binding, labelling and listener setup happens only when `ccHost` is non-null;
        // otherwise the inflated layout is returned with no text, listeners or visibility changes
        // applied.
        ccHost?.let { ccHost ->
            val title = ccHost.getString(R.string.title_settings)
            this.title = title

            val ccAppConfig = ccHost.ccAppConfig
            // Stays null when `ccAppConfig` is null, and the privacy action then gets a null URL.
            privacyPolicyUrl = ccAppConfig?.privacy_policy_url

            // Notification permissions
            msgNotifications = view.findViewById(R.id.msg_notifications)
            btnNotificationPermissions = view.findViewById(R.id.notifications)
            disclosureNotificationPermissions = view.findViewById(R.id.notifications_disclosure)
            labelNotificationPermissionsStatus =
                    view.findViewById(R.id.notifications_status_label)

            btnNotificationPrefs = view.findViewById(R.id.notification_prefs)
            disclosureNotificationPrefs = view.findViewById(R.id.notification_prefs_disclosure)

            // Contacts access
            btnContactsPermissions = view.findViewById(R.id.contacts)
            disclosureContactsPermissions = view.findViewById(R.id.contacts_disclosure)
            labelContactsPermissionsStatus = view.findViewById(R.id.contacts_status_label)

            // Location access
            btnLocationServices = view.findViewById(R.id.location)
            disclosureLocationServices = view.findViewById(R.id.location_disclosure)
            labelLocationServicesStatus = view.findViewById(R.id.location_status_label)

            // Select version
            msgVersionPicker = view.findViewById(R.id.msg_version_picker)
            btnSelectVersion = view.findViewById(R.id.version_picker)
            disclosureSelectVersion = view.findViewById(R.id.version_picker_disclosure)
            labelSelectVersionStatus = view.findViewById(R.id.version_picker_status_label)

            // Main Menu
            btnMainMenu = view.findViewById(R.id.btn_main_menu)
            iconBtnMainMenu = view.findViewById(R.id.btn_main_menu_icon)

            // App Info
            msgAppInfo = view.findViewById(R.id.msg_app_info)
            btnPrivacyPolicy = view.findViewById(R.id.btn_privacy_policy)
            btnPrivacyPolicyIcon = view.findViewById(R.id.btn_privacy_policy_icon)


            // Notification Permissions
            disclosureNotificationPermissions?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureNotificationPermissions?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            btnNotificationPermissions?.setOnClickListener {
                ccHost.gotoNotificationSettings()
            }
            // This is only the first value shown; `onResume` rewrites the label each time the
            // fragment resumes.
            labelNotificationPermissionsStatus?.text = if (ccHost.notificaitonsEnabled) getString(R.string.permissions_allow) else getString(R.string.permissions_deny)

            // Notification Prefs
            disclosureNotificationPrefs?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureNotificationPrefs?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            btnNotificationPrefs?.setOnClickListener {
                // Shows the notification-preferences fragment through the framework's show-view
                // action, in push mode, rather than through the `showFragment` call used for
                // version selection.
                val action = ACShowViewAction(ccHost)
                action.fragment = CCNotificationSettingsFragment()
                action.mode = "push"
                action.execute()
            }
            // Contacts permission
            disclosureContactsPermissions?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureContactsPermissions?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            // The contacts and location rows both send the user to the system App info page for
            // this package, where they can change permissions; the labels update in `onResume`
            // when the user comes back.
            btnContactsPermissions?.setOnClickListener {
                // Open the device's App info screen
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // Builds a `package:<name>` URI, which the app-details settings action needs in
                // order to open this app's page instead of a general list.
                val uri = Uri.fromParts("package", ccHost.packageName, null)
                intent.data = uri
                startActivity(intent)
            }


            // Location permission
            disclosureLocationServices?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureLocationServices?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            btnLocationServices?.setOnClickListener {
                // Open the device's App info screen
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", ccHost.packageName, null)
                intent.data = uri
                startActivity(intent)
            }


            // App info
            try {
                // The text is the app name, a newline, the version prefix, a space and
                // `versionName`. For example, app name "Demo", prefix "Version" and versionName
                // "2.1" give "Demo\nVersion 2.1".
                val stringbuilderVersion = ccHost.getString(R.string.stringbuilder_version)
                val pInfo = ccHost.packageManager.getPackageInfo(ccHost.packageName, 0)
                val version = pInfo.versionName
                msgAppInfo?.text = ccHost.getString(R.string.app_name) + "\n" + stringbuilderVersion + " " + version
            }
            catch (ex: PackageManager.NameNotFoundException) {
                // If the package lookup fails, only the app name is shown.
                msgAppInfo?.text = ccHost.getString(R.string.app_name)
            }
            iconBtnMainMenu?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnMainMenu?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")
            // Returns to the host's root screen instead of going back one level.
            btnMainMenu?.setOnClickListener{
                ccHost.popToRoot()
            }

            // Privacy Policy
            btnPrivacyPolicyIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnPrivacyPolicyIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-info-circle")
            btnPrivacyPolicy?.setOnClickListener {
                val action = ACOpenURLAction(ccHost)
                // The URL is read when the button is tapped, not when the listener is attached.
                action.url = privacyPolicyUrl
                action.execute()
            }

            // Select Version
            if (!ccHost.isPubBuild) {
                val apiContentProvider = ccHost.apiContentProvider
                val version = apiContentProvider?.getSelectedApiVersionRow()
                if (version != null) {
                    labelSelectVersionStatus?.text = version.displayName
                    // A preview build whose selected row has exactly this status string shows the
                    // picker greyed out. No glyph or listener is attached, so tapping the row does
                    // nothing.
                    if (ccHost.isPrevBuild && version.version.status == "50_CL_QA") {
                        labelSelectVersionStatus?.setTextColor(ContextCompat.getColor(ccHost, R.color.grayedout))
                        showVersionPicker(true, ccHost.getString(R.string.tagline_prev_version))
                    }
                    else {
                        disclosureSelectVersion?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
                        disclosureSelectVersion?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
                        // Only this path makes the row tappable; it pushes the version-selection
                        // fragment. `showVersionPicker(true)` passes no tagline, so the message
                        // keeps the text it already has.
                        btnSelectVersion?.setOnClickListener {
                            ccHost.showFragment(CCFragSelectVersion(), ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        }
                        showVersionPicker(true)
                    }
                }
                else {
                    // With no selected row, the label is put together from the current API
                    // version. For example, a preview build with id 7 and version 3.2.1 shows
                    // "Preview ~ 7 3.2.1". Kotlin string concatenation writes any null part as
                    // "null".
                    val apiVer = ccHost.apiContentProvider?.getApiVer()
                    labelSelectVersionStatus?.text = (if (ccHost.isPrevBuild) "Preview" else apiVer?.status) + " ~ " + apiVer?.id + " " + apiVer?.major + "." + apiVer?.minor + "." + apiVer?.rev
                    labelSelectVersionStatus?.setTextColor(ContextCompat.getColor(ccHost, R.color.grayedout))
                    showVersionPicker(true, ccHost.getString(R.string.tagline_prev_version))
                }
            }
            else {
                showVersionPicker(false)
            }
            // A null API version or a null `notifications_menu` both count as 0. Zero hides the
            // two notification rows and their header; any other value leaves them as the layout
            // has them.
            val apiVer = ccHost.apiContentProvider?.getApiVer()
            val notificationsMenu = apiVer?.notifications_menu ?: 0
            if (notificationsMenu == 0) {
                btnNotificationPermissions?.visibility = View.GONE
                btnNotificationPrefs?.visibility = View.GONE
                msgNotifications?.visibility = View.GONE
            }
        }

        return view
    }

    /**
     * Showing and hiding change only the row and its message. A null tagline leaves the message's
     * current text unchanged.
     */
    private fun showVersionPicker(show: Boolean, tagline: String? = null) {
        if (show) {
            btnSelectVersion?.visibility = View.VISIBLE
            msgVersionPicker?.visibility = View.VISIBLE
            if (tagline != null) {
                msgVersionPicker?.text = tagline
            }
        }
        else {
            btnSelectVersion?.visibility = View.GONE
            msgVersionPicker?.visibility = View.GONE
        }
    }

    /**
     * Runs each time the screen comes back into view, including after the user returns from the
     * system App info page, so the labels reflect permission changes made there.
     */
    override fun onResume() {
        super.onResume()
        ccHost?.let {
            // The checks run in order, and both-granted must be tested first; otherwise a user
            // with both permissions would match the read-only branch. Only the case where neither
            // permission is granted uses the greyed-out colour.
            if (ContextCompat.checkSelfPermission(it, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(it, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                labelContactsPermissionsStatus?.text = it.getString(R.string.permissions_granted)
                labelContactsPermissionsStatus?.setTextColor(ContextCompat.getColor(it, R.color.primaryText))
            }
            else if (ContextCompat.checkSelfPermission(it, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                labelContactsPermissionsStatus?.text = it.getString(R.string.permissions_read_only)
                labelContactsPermissionsStatus?.setTextColor(ContextCompat.getColor(it, R.color.primaryText))
            }
            else if (ContextCompat.checkSelfPermission(it, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                labelContactsPermissionsStatus?.text = it.getString(R.string.permissions_write_only)
                labelContactsPermissionsStatus?.setTextColor(ContextCompat.getColor(it, R.color.primaryText))
            }
            else {
                labelContactsPermissionsStatus?.text = it.getString(R.string.permissions_not_granted)
                labelContactsPermissionsStatus?.setTextColor(ContextCompat.getColor(it, R.color.grayedout))
            }

            labelNotificationPermissionsStatus?.text = if (it.notificaitonsEnabled) getString(R.string.permissions_allow) else getString(R.string.permissions_deny)

            // Uses the framework's `hasLocationAccess` extension on the host. A granted result is
            // shown in the primary text colour; anything else is shown as not granted, in grey.
            if (it.hasLocationAccess()) {
                labelLocationServicesStatus?.text = it.getString(R.string.permissions_granted)
                labelLocationServicesStatus?.setTextColor(ContextCompat.getColor(it, R.color.primaryText))
            }
            else {
                labelLocationServicesStatus?.text = it.getString(R.string.permissions_not_granted)
                labelLocationServicesStatus?.setTextColor(ContextCompat.getColor(it, R.color.grayedout))
            }
            labelNotificationPermissionsStatus?.text = if (it.notificaitonsEnabled) getString(R.string.permissions_allow) else getString(R.string.permissions_deny)
        }
    }


    companion object {
        private const val TAG = "CCFragSettings"

        /**
         * A public constant naming this screen, while `TAG` stays private to the companion.
         */
        const val VIEW_NAME = "CCSettings"
    }
}
