/*
 * Shows the user's stored pharmacy on a single row and lets them set, call or remove it through a
 * small two-button dialog. onCreateView inflates the layout and caches its views, but only when a
 * host is attached. onResume then calls refreshPharmacyState, which reads the pharmacy from the
 * host and gives the row a click listener built by buildOnClickListener. That listener is built
 * from a DialogContents value and an occupied flag. The flag decides what each dialog button does:
 * with no pharmacy they pick a contact or open the create screen, and with one they dial it or
 * delete it. Every action that changes the stored pharmacy runs refreshPharmacyState again, so the
 * row text and its listener stay in step with the host.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEPharmacy

/**
 * This fragment allows the user to look up their pharmacy information
 */
class CCFragPharmacy : CCBaseFragment() {

    /**
     * The back stack tag comes from the companion TAG, so every instance of this fragment shares
     * one tag.
     */
    override var backstackTag: String = TAG

    /**
     * The pharmacy row; its click listener is replaced on every refresh, never set in
     * onCreateView.
     */
    private var btnPharmacy: RelativeLayout? = null
    private var pharmacyName: TextView? = null
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var disclosureBtnPharmacy: TextView? = null
    /**
     * These dialog view fields are reassigned each time a dialog is built, so they only ever point
     * at the views of the most recently opened dialog.
     */
    internal var dialogTitle: TextView? = null
    internal var btn1Icon: TextView? = null
    internal var btn1Text: TextView? = null
    internal var btn1: LinearLayout? = null
    internal var btn2Icon: TextView? = null
    internal var btn2Text: TextView? = null
    internal var btn2: LinearLayout? = null
    private var msgTop: TextView? = null
    /**
     * Holds the value last read from the host in refreshPharmacyState; null means no pharmacy is
     * stored.
     */
    internal var pharmacy: SCEPharmacy? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedState: Bundle?): View? {

        super.onCreateView(inflater, container, savedState)

        //prepare the resulting view
        val view = inflater.inflate(
                R.layout.ac_frag_pharmacy,
                container,
                false)

        //customize the view
        val ccHost = this.ccHost
        // Without a host the inflated view is returned uncustomized, every cached field stays
        // null, and all later safe calls on them do nothing.
        if (ccHost != null) {
            title = ccHost.getString(R.string.title_pharmacy)

            //store references
            msgTop = view.findViewById(R.id.msg_top) as TextView?
            btnPharmacy = view.findViewById(R.id.btn_pharmacy) as RelativeLayout?
            pharmacyName = view.findViewById(R.id.pharmacy_name) as TextView?

            btnMainMenu = view.findViewById(R.id.btn_main_menu) as LinearLayout?
            disclosureBtnPharmacy = view.findViewById(R.id.pharmacy_disclosure) as TextView?
            iconBtnMainMenu = view.findViewById(R.id.btn_main_menu_icon) as TextView?

            iconBtnMainMenu?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnMainMenu?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")
            disclosureBtnPharmacy?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureBtnPharmacy?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            //event listeners
            btnMainMenu?.setOnClickListener {
                // The main menu button drops the whole navigation stack back to its root rather
                // than popping one screen.
                ccHost.popToRoot()
            }

        }

        // The row is left without a listener here; onResume installs it through
        // refreshPharmacyState once the stored pharmacy is known.
        return view
    }

    /**
     * Icon names are keys into the ionicons set and are passed before the two button texts, so
     * callers must keep that argument order.
     */
    private inner class DialogContents(val title: String,
                                       val btn1Icon: String,
                                       val btn2Icon: String,
                                       val btn1Text: String,
                                       val btn2Text: String)

    /**
     * The occupied flag fixes each button's meaning when the listener is built, while the host is
     * looked up again on each click; a click with no host does nothing.
     */
    private fun buildOnClickListener(dialogContents: DialogContents, occupied: Boolean): View.OnClickListener {
        return View.OnClickListener { view ->
            val ccHost = this.ccHost
            if (ccHost != null) {
                val builder = AlertDialog.Builder(ccHost, R.style.dialog)

                val inflater = ccHost.layoutInflater
                // Inflated with no parent because the dialog, not this fragment's layout, becomes
                // its container.
                val dialogView = inflater.inflate(R.layout.ac_dialog, null)
                builder.setView(dialogView)

                val dialog = builder.create()
                val window = dialog.window
                // The dialog window is sized to its content and centered on screen.
                window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
                window?.setGravity(Gravity.CENTER)

                dialogTitle = dialogView.findViewById(R.id.title) as TextView?
                dialogTitle?.text = dialogContents.title
                btn1Icon = dialogView.findViewById(R.id.btn1_icon) as TextView?
                btn1Icon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("ionicons")
                btn1Icon?.text = ccHost.getIcon(ACHostActivity.ICONSET_IONICONS, dialogContents.btn1Icon)
                btn1Text = dialogView.findViewById(R.id.btn1_text) as TextView?
                btn1Text?.text = dialogContents.btn1Text
                btn1 = dialogView.findViewById(R.id.btn1) as LinearLayout?
                btn1?.setOnClickListener {
                    // In the empty state the first button asks the host for a contact; when
                    // occupied it dials the stored pharmacy instead.
                    if (!occupied) {
                        ccHost.tryGetContacts(
                                object : CCHostActivity.OnContactDataRetrieved {
                                    override fun dataRetrieved(name: String, phones: List<String>) {
                                        try {
                                            //save pharmacy info and update the view
                                            val pharmacy = SCEPharmacy()
                                            pharmacy.name = name
                                            // Only the first of the contact's numbers is kept, and
                                            // an empty string is stored when the contact has none.
                                            pharmacy.phone = if (phones.isNotEmpty()) phones[0] else ""
                                            ccHost.savePharmacy(pharmacy)
                                            // If any step above throws, the trace is printed and
                                            // the dialog stays open, since dismiss is never
                                            // reached.
                                            dialog.dismiss()
                                            firebaseEvent(
                                                    "update_meds",
                                                    "type" to ccHost.getString(R.string.analytics_event_value_save),
                                                    "field" to ccHost.getString(R.string.analytics_event_value_pharmacy)
                                            )
                                            // Refreshing makes the row show the new name and
                                            // switches its listener to the occupied dialog.
                                            refreshPharmacyState()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                })
                    } else {
                        //call the pharmacy
                        firebaseEvent("call_pharmacy")
                        val dialAction = ACDialAction(ccHost)
                        // The number is read from the host at click time, not from the cached
                        // pharmacy field.
                        dialAction.phone = ccHost.getPharmacy()?.phone
                        dialAction.execute()
                        dialog.dismiss()
                    }
                }
                btn2Icon = dialogView.findViewById(R.id.btn2_icon) as TextView?
                btn2Icon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("ionicons")
                btn2Icon?.text = ccHost.getIcon(ACHostActivity.ICONSET_IONICONS, dialogContents.btn2Icon)
                btn2Text = dialogView.findViewById(R.id.btn2_text) as TextView?
                btn2Text?.text = dialogContents.btn2Text
                btn2 = dialogView.findViewById(R.id.btn2) as LinearLayout?
                btn2?.setOnClickListener {
                    // This button hides the dialog rather than dismissing it, in both states.
                    dialog.hide()
                    if (!occupied) {
                        // After the create screen is pushed, onResume refreshes this screen when
                        // the user returns to it.
                        ccHost.showFragment(CCFragCreatePharmacy(),
                                ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                    } else {
                        ccHost.deletePharmacy()
                        // Deleting and then refreshing puts the row back into the grey "select
                        // contact" state with the empty-state dialog.
                        refreshPharmacyState()
                    }
                }

                dialog.show()
            }
        }
    }

    /**
     * Rebuilds the row from the host's current pharmacy; it must run after any change to that
     * pharmacy, or the row shows stale text and the wrong dialog.
     */
    internal fun refreshPharmacyState() {
        val ccHost = this.ccHost
        if (ccHost != null) {
            pharmacy = ccHost.getPharmacy()

            if (pharmacy != null) {
                pharmacyName?.text = pharmacy?.name
                pharmacyName?.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))

                // The first button's label is the call string, a single space, then the pharmacy's
                // name, so a blank name leaves just the call string and a space.
                btnPharmacy?.setOnClickListener(
                        buildOnClickListener(
                                DialogContents(
                                        ccHost.getString(R.string.dialog_call_or_select_pharmacy),
                                        "ion-md-call",
                                        "ion-md-remove-circle",
                                        ccHost.getString(R.string.stringbuilder_call) + " " +
                                                pharmacy?.name,
                                        ccHost.getString(R.string.dialog_remove_pharmacy)),
                                true))
            } else {
                // With no pharmacy the row shows a prompt in the greyed-out color in place of a
                // name.
                pharmacyName?.text = ccHost.getString(R.string.label_select_contact)
                pharmacyName?.setTextColor(ContextCompat.getColor(ccHost, R.color.grayedout))

                btnPharmacy?.setOnClickListener(
                        buildOnClickListener(
                                DialogContents(
                                        ccHost.getString(R.string.dialog_select_pharmacy),
                                        "ion-md-contact",
                                        "ion-md-add-circle",
                                        ccHost.getString(R.string.dialog_select_from_contacts),
                                        ccHost.getString(R.string.dialog_create_contact)),
                                false))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        //set the tagline text
        msgTop?.text = ccHost?.getString(R.string.tagline_pharmacy)

        // Refreshing on every resume also covers coming back from the create screen, which saves
        // the pharmacy without touching this fragment.
        refreshPharmacyState()
    }

    companion object {
        /**
         * Matches the class name and serves as this fragment's back stack tag.
         */
        private val TAG = "CCFragPharmacy"
    }
}
