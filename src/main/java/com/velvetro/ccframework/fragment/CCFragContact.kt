/*
 * Shows one contact on screen. onCreateView inflates the layout and fills the header texts and
 * images from viewModel. It wires the add-to-contacts, main-menu and action-grid buttons, then
 * binds up to twenty field slots through the parallel id arrays. When the view model is a
 * CCAPISelectableContactViewModel, a selection button and the host's right nav are also driven
 * from the selection stored in ccPrefsHelper, and two dialogs change that selection. Writing to
 * the address book goes from tryAddDirectoryDetail through the PermissionsDispatcher check to
 * addDirectoryDetail, and permission results are forwarded back through
 * onRequestPermissionsResult. The model has to be set before the view is created, because
 * onCreateView reads it only once.
 */
package com.velvetro.ccframework.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowMapAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.action.CCShowMapAction
import com.velvetro.ccframework.adapter.cc.CCButtonContactAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewModel
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPISelectableContactViewModel
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.ccframework.util.SelectedContact
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.google.firebase.analytics.FirebaseAnalytics

import de.hdodenhof.circleimageview.CircleImageView

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher uses this annotation to tie the WRITE_CONTACTS handlers below to the
 * checked call made in tryAddDirectoryDetail and to the result forwarding in
 * onRequestPermissionsResult.
 */
@RuntimePermissions
class CCFragContact() : CCBaseFragment() {

    /**
     * Holds one ContactElement per displayed field, in field order. It is rebuilt by fillElements
     * and is empty when the model has no fields.
     */
    private var contactFields: MutableList<ContactElement>? = null
    /**
     * The data behind the whole screen. onCreateView reads it once, so a later change does not
     * redraw the views. Outside code assigns it through the model property.
     */
    var viewModel: CCAPIContactViewModel? = null
        private set

    /**
     * Assigned only in onCreateView, and only for selectable models. While it is null, every
     * isSelectedContact check yields null, which the callers treat as "not selected", and the
     * select or clear calls do nothing.
     */
    private var ccPrefsHelper: CCPrefsHelper? = null

    /**
     * Root layout id of each field slot; slot n uses R.id.element_n.
     */
    private val container1 = R.id.element_1
    private val container2 = R.id.element_2
    private val container3 = R.id.element_3
    private val container4 = R.id.element_4
    private val container5 = R.id.element_5
    private val container6 = R.id.element_6
    private val container7 = R.id.element_7
    private val container8 = R.id.element_8
    private val container9 = R.id.element_9
    private val container10 = R.id.element_10
    private val container11 = R.id.element_11
    private val container12 = R.id.element_12
    private val container13 = R.id.element_13
    private val container14 = R.id.element_14
    private val container15 = R.id.element_15
    private val container16 = R.id.element_16
    private val container17 = R.id.element_17
    private val container18 = R.id.element_18
    private val container19 = R.id.element_19
    private val container20 = R.id.element_20
    /**
     * Index i of this array and of the six arrays below all refer to layout slot i+1. fillElements
     * reads all seven at the same index, so they must keep the same order and the same length of
     * twenty.
     */
    private val containers: IntArray =
        intArrayOf(
            container1,
            container2,
            container3,
            container4,
            container5,
            container6,
            container7,
            container8,
            container9,
            container10,
            container11,
            container12,
            container13,
            container14,
            container15,
            container16,
            container17,
            container18,
            container19,
            container20
        )

    /**
     * TextView ids for each slot's icon glyph, in slot order.
     */
    private val icon1 = R.id.element_1_icon
    private val icon2 = R.id.element_2_icon
    private val icon3 = R.id.element_3_icon
    private val icon4 = R.id.element_4_icon
    private val icon5 = R.id.element_5_icon
    private val icon6 = R.id.element_6_icon
    private val icon7 = R.id.element_7_icon
    private val icon8 = R.id.element_8_icon
    private val icon9 = R.id.element_9_icon
    private val icon10 = R.id.element_10_icon
    private val icon11 = R.id.element_11_icon
    private val icon12 = R.id.element_12_icon
    private val icon13 = R.id.element_13_icon
    private val icon14 = R.id.element_14_icon
    private val icon15 = R.id.element_15_icon
    private val icon16 = R.id.element_16_icon
    private val icon17 = R.id.element_17_icon
    private val icon18 = R.id.element_18_icon
    private val icon19 = R.id.element_19_icon
    private val icon20 = R.id.element_20_icon
    private val icons: IntArray =
        intArrayOf(
            icon1,
            icon2,
            icon3,
            icon4,
            icon5,
            icon6,
            icon7,
            icon8,
            icon9,
            icon10,
            icon11,
            icon12,
            icon13,
            icon14,
            icon15,
            icon16,
            icon17,
            icon18,
            icon19,
            icon20
        )

    /**
     * TextView ids for each slot's title, filled from the field's title.
     */
    private val title1 = R.id.element_1_title
    private val title2 = R.id.element_2_title
    private val title3 = R.id.element_3_title
    private val title4 = R.id.element_4_title
    private val title5 = R.id.element_5_title
    private val title6 = R.id.element_6_title
    private val title7 = R.id.element_7_title
    private val title8 = R.id.element_8_title
    private val title9 = R.id.element_9_title
    private val title10 = R.id.element_10_title
    private val title11 = R.id.element_11_title
    private val title12 = R.id.element_12_title
    private val title13 = R.id.element_13_title
    private val title14 = R.id.element_14_title
    private val title15 = R.id.element_15_title
    private val title16 = R.id.element_16_title
    private val title17 = R.id.element_17_title
    private val title18 = R.id.element_18_title
    private val title19 = R.id.element_19_title
    private val title20 = R.id.element_20_title
    private val titles: IntArray =
        intArrayOf(
            title1,
            title2,
            title3,
            title4,
            title5,
            title6,
            title7,
            title8,
            title9,
            title10,
            title11,
            title12,
            title13,
            title14,
            title15,
            title16,
            title17,
            title18,
            title19,
            title20
        )

    /**
     * TextView ids for each slot's secondary text, filled from the field's subtitle.
     */
    private val content1 = R.id.element_1_content
    private val content2 = R.id.element_2_content
    private val content3 = R.id.element_3_content
    private val content4 = R.id.element_4_content
    private val content5 = R.id.element_5_content
    private val content6 = R.id.element_6_content
    private val content7 = R.id.element_7_content
    private val content8 = R.id.element_8_content
    private val content9 = R.id.element_9_content
    private val content10 = R.id.element_10_content
    private val content11 = R.id.element_11_content
    private val content12 = R.id.element_12_content
    private val content13 = R.id.element_13_content
    private val content14 = R.id.element_14_content
    private val content15 = R.id.element_15_content
    private val content16 = R.id.element_16_content
    private val content17 = R.id.element_17_content
    private val content18 = R.id.element_18_content
    private val content19 = R.id.element_19_content
    private val content20 = R.id.element_20_content
    private val contents: IntArray =
        intArrayOf(
            content1,
            content2,
            content3,
            content4,
            content5,
            content6,
            content7,
            content8,
            content9,
            content10,
            content11,
            content12,
            content13,
            content14,
            content15,
            content16,
            content17,
            content18,
            content19,
            content20
        )

    /**
     * Ids of each slot's directions button container, which is only revealed for map actions.
     */
    private val containerbtn1 = R.id.element_1_btn
    private val containerbtn2 = R.id.element_2_btn
    private val containerbtn3 = R.id.element_3_btn
    private val containerbtn4 = R.id.element_4_btn
    private val containerbtn5 = R.id.element_5_btn
    private val containerbtn6 = R.id.element_6_btn
    private val containerbtn7 = R.id.element_7_btn
    private val containerbtn8 = R.id.element_8_btn
    private val containerbtn9 = R.id.element_9_btn
    private val containerbtn10 = R.id.element_10_btn
    private val containerbtn11 = R.id.element_11_btn
    private val containerbtn12 = R.id.element_12_btn
    private val containerbtn13 = R.id.element_13_btn
    private val containerbtn14 = R.id.element_14_btn
    private val containerbtn15 = R.id.element_15_btn
    private val containerbtn16 = R.id.element_16_btn
    private val containerbtn17 = R.id.element_17_btn
    private val containerbtn18 = R.id.element_18_btn
    private val containerbtn19 = R.id.element_19_btn
    private val containerbtn20 = R.id.element_20_btn
    private val containerBtns: IntArray =
        intArrayOf(
            containerbtn1,
            containerbtn2,
            containerbtn3,
            containerbtn4,
            containerbtn5,
            containerbtn6,
            containerbtn7,
            containerbtn8,
            containerbtn9,
            containerbtn10,
            containerbtn11,
            containerbtn12,
            containerbtn13,
            containerbtn14,
            containerbtn15,
            containerbtn16,
            containerbtn17,
            containerbtn18,
            containerbtn19,
            containerbtn20
        )

    /**
     * Ids of the directions button's icon glyph in each slot.
     */
    private val iconBtn1 = R.id.element_1_btn_icon
    private val iconBtn2 = R.id.element_2_btn_icon
    private val iconBtn3 = R.id.element_3_btn_icon
    private val iconBtn4 = R.id.element_4_btn_icon
    private val iconBtn5 = R.id.element_5_btn_icon
    private val iconBtn6 = R.id.element_6_btn_icon
    private val iconBtn7 = R.id.element_7_btn_icon
    private val iconBtn8 = R.id.element_8_btn_icon
    private val iconBtn9 = R.id.element_9_btn_icon
    private val iconBtn10 = R.id.element_10_btn_icon
    private val iconBtn11 = R.id.element_11_btn_icon
    private val iconBtn12 = R.id.element_12_btn_icon
    private val iconBtn13 = R.id.element_13_btn_icon
    private val iconBtn14 = R.id.element_14_btn_icon
    private val iconBtn15 = R.id.element_15_btn_icon
    private val iconBtn16 = R.id.element_16_btn_icon
    private val iconBtn17 = R.id.element_17_btn_icon
    private val iconBtn18 = R.id.element_18_btn_icon
    private val iconBtn19 = R.id.element_19_btn_icon
    private val iconBtn20 = R.id.element_20_btn_icon
    private val iconBtns: IntArray =
        intArrayOf(
            iconBtn1,
            iconBtn2,
            iconBtn3,
            iconBtn4,
            iconBtn5,
            iconBtn6,
            iconBtn7,
            iconBtn8,
            iconBtn9,
            iconBtn10,
            iconBtn11,
            iconBtn12,
            iconBtn13,
            iconBtn14,
            iconBtn15,
            iconBtn16,
            iconBtn17,
            iconBtn18,
            iconBtn19,
            iconBtn20
        )

    /**
     * Ids of the directions button's label in each slot.
     */
    private val textBtn1 = R.id.element_1_btn_text
    private val textBtn2 = R.id.element_2_btn_text
    private val textBtn3 = R.id.element_3_btn_text
    private val textBtn4 = R.id.element_4_btn_text
    private val textBtn5 = R.id.element_5_btn_text
    private val textBtn6 = R.id.element_6_btn_text
    private val textBtn7 = R.id.element_7_btn_text
    private val textBtn8 = R.id.element_8_btn_text
    private val textBtn9 = R.id.element_9_btn_text
    private val textBtn10 = R.id.element_10_btn_text
    private val textBtn11 = R.id.element_11_btn_text
    private val textBtn12 = R.id.element_12_btn_text
    private val textBtn13 = R.id.element_13_btn_text
    private val textBtn14 = R.id.element_14_btn_text
    private val textBtn15 = R.id.element_15_btn_text
    private val textBtn16 = R.id.element_16_btn_text
    private val textBtn17 = R.id.element_17_btn_text
    private val textBtn18 = R.id.element_18_btn_text
    private val textBtn19 = R.id.element_19_btn_text
    private val textBtn20 = R.id.element_20_btn_text
    private val textBtns: IntArray =
        intArrayOf(
            textBtn1,
            textBtn2,
            textBtn3,
            textBtn4,
            textBtn5,
            textBtn6,
            textBtn7,
            textBtn8,
            textBtn9,
            textBtn10,
            textBtn11,
            textBtn12,
            textBtn13,
            textBtn14,
            textBtn15,
            textBtn16,
            textBtn17,
            textBtn18,
            textBtn19,
            textBtn20
        )

    /**
     * Backs the action grid. It is created only when the model has buttons, and the grid's item
     * click reads the tapped element back from it by position.
     */
    private var adapter: CCButtonContactAdapter? = null

    /**
     * Builds the screen in one pass: header texts, hero or thumbnail image, fixed buttons, the
     * action grid and then the field slots. When ccHost or viewModel is null, the inflated layout
     * is returned without being filled or wired.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedState)
        // The view is not attached to the container here; the fragment machinery adds the returned
        // view itself.
        val rootView =
            inflater.inflate(R.layout.ac_frag_contact, container, false /* attachToRoot */)

        // Logged before any null check, so a missing model still sends the event with a null item
        // name.
        firebaseEvent("view_contact", FirebaseAnalytics.Param.ITEM_NAME to viewModel?.title)


        val heroImage = rootView.findViewById<ImageView>(R.id.img_hero)
        val thumbnailImage = rootView.findViewById<CircleImageView>(R.id.img_thumbnail_circle)
        val title = rootView.findViewById<TextView>(R.id.txt_title)
        val subtitle = rootView.findViewById<TextView>(R.id.txt_subtitle)
        val description = rootView.findViewById<TextView>(R.id.txt_description)
        val message = rootView.findViewById<TextView>(R.id.txt_message)
        val badgeMessage = rootView.findViewById<LinearLayout>(R.id.badge_message)
        val list_btn = rootView.findViewById<ExpandableHeightGridView>(R.id.list_btn)

        // Kept in fields rather than locals because setUISelected updates them again later, from
        // the dialogs and from onResume.
        btnSelectable = rootView.findViewById<LinearLayout>(R.id.btn_selectable)
        iconBtnSelectable = rootView.findViewById<TextView>(R.id.btn_selectable_icon)
        titleBtnSelectable = rootView.findViewById<TextView>(R.id.btn_selectable_text)

        // Every filling step below depends on the host activity; without it only the bare layout
        // is shown.
        ccHost?.let { thisActivity ->

            this.title = thisActivity.getString(R.string.title_contact)

            viewModel?.let {
                // Only selectable models get the selection button, the right-nav selector and the
                // label as the activity title.
                if (it is CCAPISelectableContactViewModel) {
                    ccPrefsHelper = thisActivity.ccPrefsHelper

                    // These ids are captured once here, and every click checks the stored
                    // selection against them. Passing null as the label matches the way the lookup
                    // in updateRightNav builds its key.
                    val elementID = it.contact?.iid
                    val elementTemplateID = it.template?.iid

                    val mLabel = it.getLabel()


                    btnSelectable?.visibility = View.VISIBLE
                    // Brings the button icon, its text and the right nav in line with whatever
                    // selection is already stored before the user taps anything.
                    updateRightNav(it)

                    // The dialog is chosen from the stored state at click time. A currently
                    // selected contact offers removal, and any other contact offers selection.
                    btnSelectable?.setOnClickListener {
                        if (ccPrefsHelper?.isSelectedContact(
                                SelectedContact(
                                    elementID,
                                    elementTemplateID,
                                    null
                                )
                            ) == true
                        ) {
                            showSelectableContactDialogRemove(mLabel)
                        } else {
                            showSelectableContactDialogSelect(mLabel)
                        }
                    }

                    // Replaces the generic title_contact title set above with the model's label.
                    thisActivity.setTitle(mLabel)
                }
                title.text = it.title

                // A null or empty subtitle removes the view from the layout entirely instead of
                // leaving a blank line.
                if (it.subtitle.isNullOrEmpty()) {
                    subtitle.visibility = View.GONE
                } else {
                    subtitle.text = it.subtitle
                }

                if (it.description.isNullOrEmpty()) {
                    description.visibility = View.GONE
                } else {
                    description.text = it.description
                }

                // The whole badge container is hidden, not only its text, so no empty badge frame
                // remains.
                if (it.message.isNullOrEmpty()) {
                    badgeMessage.visibility = View.GONE
                } else {
                    message.text = it.message
                }

                val btnAddToContacts = rootView.findViewById<LinearLayout>(R.id.btn_add_to_contacts)
                val btnAddToContactsIcon =
                    rootView.findViewById<TextView>(R.id.btn_add_to_contacts_icon)

                // The glyph text and the typeface set just after it belong together; a glyph shown
                // without the fontawesome typeface does not render as the icon.
                btnAddToContactsIcon.text = thisActivity.getIcon(
                    ACHostActivity.ICONSET_FONTAWESOME,
                    "fa-plus"
                )
                btnAddToContactsIcon.typeface =
                    thisActivity.typefaceManager
                        ?.getTypefaceSafe("fontawesome")

                val btnMainMenu = rootView.findViewById<LinearLayout>(R.id.btn_main_menu)
                val btnMainMenuIcon = rootView.findViewById<TextView>(R.id.btn_main_menu_icon)

                btnMainMenuIcon.typeface =
                    thisActivity.typefaceManager
                        ?.getTypefaceSafe("fontawesome")

                btnMainMenuIcon.text = thisActivity.getIcon(
                    ACHostActivity.ICONSET_FONTAWESOME,
                    "fa-th"
                )

                // Returns the host to its root screen, leaving this fragment.
                btnMainMenu.setOnClickListener {
                    thisActivity.popToRoot()
                }

                // One try covers both image loads. Any exception hides both the hero and the
                // thumbnail rather than leaving a half-filled header.
                try {

                    Log.e(TAG, "Hero filename=" + it.filename_img_hero)
                    // A null filename is passed as an empty string. A null result, which comes
                    // from a missing apiContentProvider, is treated the same as a failed load.
                    val didSetHeroDrawable =
                        thisActivity.apiContentProvider
                            ?.setApiDrawable(it.filename_img_hero ?: "", heroImage)

                    // The thumbnail is only used when no hero image could be set
                    if (didSetHeroDrawable != true) {
                        Log.i(TAG, "Thumbnail filename=" + it.filename_img_thumbnail)
                        val didSetThumbDrawable =
                            thisActivity.apiContentProvider?.setRoundedApiDrawable(
                                it.filename_img_thumbnail ?: "",
                                thumbnailImage
                            )
                        Log.i(TAG, "didSetThumbDrawable=" + didSetThumbDrawable)

                        // The circular thumbnail appears only when it actually loaded. Otherwise
                        // it is removed, so no empty circle shows.
                        if (didSetThumbDrawable == true) {
                            thumbnailImage.visibility = View.VISIBLE
                        } else {
                            thumbnailImage.visibility = View.GONE
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    heroImage.visibility = View.GONE
                    thumbnailImage.visibility = View.GONE
                }

                // Logs the address-book mode and then goes through the permission-checked path.
                // addDirectoryDetail is never called directly here.
                btnAddToContacts.setOnClickListener { _ ->
                    firebaseEvent(
                        "connect_to_contact",
                        "contact" to it.title,
                        "mode" to thisActivity.getString(R.string.analytics_event_value_address_book)
                    )

                    tryAddDirectoryDetail()
                }

                // With no buttons the adapter stays null and the grid keeps the visibility set in
                // the layout.
                if (!it.buttons.isEmpty()) {
                    adapter = CCButtonContactAdapter(thisActivity, it.buttons)
                    list_btn.isFocusable = false
                    // The expanded grid measures all of its rows, so it grows to full height
                    // inside the scrolling page instead of scrolling on its own.
                    list_btn.isExpanded = true
                    list_btn.adapter = adapter
                    // The tapped position indexes the adapter's elements, so positions and the
                    // button list stay in the same order.
                    list_btn.setOnItemClickListener { parent, view, position, id ->

                        val element = adapter?.getElement(position)


                        try {
                            // If building or running the action throws, the exception is only
                            // printed and the analytics event below is skipped, so events record
                            // only actions that ran.
                            element?.makeCCAction(thisActivity)?.subclassAction?.execute()

                            firebaseEvent("connect_to_contact",
                                "contact" to it.title,
                                "mode" to element?.title
                            )
                        } catch (e: Exception) {

                            e.printStackTrace()
                        }

                    }
                    list_btn.visibility = View.VISIBLE
                }

                // Runs after the header so that the field slots are bound last, using the same
                // viewModel.
                fillElements(rootView)
            }
        }

        return rootView
    }

    /**
     * These three fields are set in onCreateView and stay null until then, so setUISelected has no
     * effect on them before the view exists.
     */
    private var btnSelectable: LinearLayout? = null
    private var titleBtnSelectable: TextView? = null
    private var iconBtnSelectable: TextView? = null

    /**
     * Reads the selection stored for this contact's iid and template iid and redraws the button
     * and right nav to match.
     */
    private fun updateRightNav(
        vModel: CCAPISelectableContactViewModel
    ) {
        val elementID = vModel.contact?.iid
        val elementTemplateID = vModel.template?.iid
        val mLabel = vModel.getLabel()

        Log.e(TAG, "SETTING Right Nav to Selector");

        // Comparing with true turns a null answer, such as when ccPrefsHelper is unset, into the
        // unselected state.
        if (ccPrefsHelper?.isSelectedContact(SelectedContact(elementID, elementTemplateID, null)) == true) {
            setUISelected(true, mLabel)
        } else {
            setUISelected(false, mLabel)
        }
    }

    /**
     * Sets the icon, the right-nav selector and the button text for one state. It casts viewModel
     * to CCAPISelectableContactViewModel, so it must only run while the model is of that type;
     * otherwise the cast throws.
     */
    private fun setUISelected(isSelected: Boolean, mLabel: String) {

        ccHost?.let {
            // The ionicons typeface is required for the favorite glyphs set below to render.
            iconBtnSelectable?.typeface =
                it.typefaceManager?.getTypefaceSafe("ionicons")

            if (isSelected) {
                iconBtnSelectable?.text = it.getIcon(
                    ACHostActivity.ICONSET_IONICONS,
                    it.getString(R.string.icon_favorite_selected)
                )
                // The host receives this fragment and the label so its right-nav control reflects
                // the same state as the in-page button.
                it.setRightNavToSelector(true, this, mLabel)

                // The selected text uses the "my" string and the unselected text uses the "select"
                // string, both formatted with the model's label.
                titleBtnSelectable?.text = it.getFlexibleString(
                    R.string.with_context_selectable_contact_label_my, (viewModel as CCAPISelectableContactViewModel).getLabel()
                )

            } else {
                iconBtnSelectable?.text = it.getIcon(
                    ACHostActivity.ICONSET_IONICONS,
                    it.getString(R.string.icon_favorite_unselected)
                )
                it.setRightNavToSelector(false, this, mLabel)

                titleBtnSelectable?.text =
                    it.getFlexibleString(
                        R.string.with_context_selectable_contact_label_select, (viewModel as CCAPISelectableContactViewModel).getLabel()
                    )

            }
        }
    }

    /**
     * Asks whether to drop the current selection. Confirming clears the stored selection and
     * redraws as unselected, while cancelling only closes the dialog and changes nothing.
     */
    fun showSelectableContactDialogRemove(mLabel: String) {
        ccHost?.let {
            MaterialDialog(it).show {

                title(
                    text = it.getFlexibleString(
                        R.string.with_context_selectable_contact_label_select,
                        mLabel
                    )
                )
                // The label is lowercased with the default locale so it reads inside a sentence.
                message(
                    text = it.getFlexibleString(
                        R.string.with_context_selectable_contact_label_message,
                        mLabel.toLowerCase()
                    )
                )
                positiveButton(
                    text = it.getFlexibleString(
                        R.string.with_context_selectable_contact_label_remove,
                        mLabel
                    )
                ) {
                    firebaseEvent("deselect_contact", FirebaseAnalytics.Param.ITEM_NAME to viewModel?.contact?.title)

                    // clearSelectedContact takes no contact argument, so it clears whatever
                    // selection is stored, not only this contact.
                    ccPrefsHelper?.clearSelectedContact()
                    setUISelected(false, mLabel)
                }
                negativeButton(
                    text = it.getString(R.string.alert_btn_cancel)
                ) { dialog -> dialog.dismiss() }
            }
        }
    }

    /**
     * Asks whether to make this contact the selection. Confirming stores it and redraws as
     * selected, while cancelling changes nothing.
     */
    fun showSelectableContactDialogSelect(mLabel: String) {
        ccHost?.let {
            MaterialDialog(it).show {

                title(
                    text = it.getFlexibleString(
                        R.string.with_context_selectable_contact_label_select,
                        mLabel
                    )
                )
                message(
                    text = it.getFlexibleString(
                        R.string.with_context_selectable_contact_label_message,
                        mLabel.toLowerCase()
                    )
                )
                positiveButton(
                    text = it.getFlexibleString(
                        R.string.with_context_selectable_contact_label_select,
                        mLabel
                    )
                ) {
                    firebaseEvent("select_contact",
                        FirebaseAnalytics.Param.ITEM_NAME to viewModel?.contact?.title
                    )
                    // Unlike the lookups, which pass null, this stores the label as the third
                    // value along with the contact iid and template iid.
                    ccPrefsHelper?.setSelectedContact(
                        SelectedContact(
                            viewModel?.contact?.iid,
                            viewModel?.template?.iid, mLabel
                        )
                    )
                    setUISelected(true, mLabel)
                }
                negativeButton(
                    text = it.getString(R.string.alert_btn_cancel)
                ) { dialog -> dialog.dismiss() }
            }
        }
    }

    /**
     * Public access point for the screen's model. The getter returns viewModel, and the setter
     * must run before onCreateView to have any visible effect.
     */
    var model: CCAPIContactViewModel?
        get() = viewModel
        set(viewModel) {

        if (viewModel is CCAPISelectableContactViewModel) {
            this.viewModel = CCAPISelectableContactViewModel()
        }
        this.viewModel = viewModel
    }

    /**
     * Binds one model field to one numbered layout slot. All of the work happens in init, and the
     * looked-up views are kept in the fields below.
     */
    private inner class ContactElement(
        v: View,
        element: CCAPIElement,
        containerId: Int,
        containerBtnId: Int,
        iconId: Int,
        titleId: Int,
        contentId: Int,
        iconBtnId: Int,
        textBtnId: Int
    ) {
        /**
         * The slot's root view, which is always found and made visible.
         */
        internal var container: LinearLayout
        /**
         * The views below stay null when ccHost was absent during init.
         */
        internal var icon: TextView? = null
        internal var title: TextView? = null
        internal var content: TextView? = null

        /**
         * These stay null unless the field's action is a map action.
         */
        internal var containerBtn: LinearLayout? = null
        internal var iconBtn: TextView? = null
        internal var textBtn: TextView? = null

        init {
            // Slots that get no field are never touched here and keep the visibility set in the
            // layout.
            container = v.findViewById<LinearLayout>(containerId)
            container.visibility = View.VISIBLE


            // Without a host the slot is shown, but it gets no click action, icon or texts.
            ccHost?.let {

                // The action is built once when the slot is bound, and the same instance runs on
                // every tap.
                val action = element.makeCCAction(it).subclassAction

                // The analytics event is sent before the action runs, so it is recorded even if
                // execute throws.
                container.setOnClickListener {
                    firebaseEvent("connect_to_contact",
                        "contact" to viewModel?.title,
                        "mode" to element.title
                    )
                    action.execute()
                }


                icon = v.findViewById<TextView>(iconId)
                // Both the icon name and the font name must be present before the glyph is set. A
                // missing iconset falls back to 0.
                if (element.icon?.name != null && element.icon?.font_name != null) {
                    icon?.text =
                        it.getIcon(element.icon?.iconset ?: 0, element.icon?.name)
                    icon?.typeface = element.icon?.getTypeface(it)
                    if (element.icon?.color != null) {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse. Nothing in this constructor, fillElements or onCreateView catches
                        // that.
                        icon?.setTextColor(Color.parseColor(element.icon?.color))
                    }
                }
                title = v.findViewById<TextView>(titleId)
                // A null title or subtitle leaves whatever text the layout already holds.
                if (element.title != null) {
                    title?.text = element.title
                }
                content = v.findViewById<TextView>(contentId)
                if (element.subtitle != null) {
                    content?.text = element.subtitle
                }


                // Both the ac and the cc map action types count as map actions.
                // Only these slots reveal the directions button.
                if (action.type == ACShowMapAction.ACTION_TYPE_SHOW_MAP
                    || action.type == CCShowMapAction.ACTION_TYPE_CC_SHOW_MAP
                ) {
                    // Only here is the directions button found and shown. It gets a label and an
                    // icon in this code but no click listener.
                    containerBtn = v.findViewById<LinearLayout>(containerBtnId)
                    containerBtn?.visibility = View.VISIBLE

                    iconBtn = v.findViewById<TextView>(iconBtnId)
                    textBtn = v.findViewById<TextView>(textBtnId)

                    textBtn?.text =
                        it.getString(R.string.btn_get_directions)

                    iconBtn?.text = it.getIcon(
                        ACHostActivity.ICONSET_FONTAWESOME,
                        "fa-map-o"
                    )

                    iconBtn?.typeface =
                        it.typefaceManager?.getTypefaceSafe("fontawesome")
                }
            }
        }
    }

    /**
     * Inserts the contact into the device address book in one batch: a local raw contact, then
     * each phone, email and address the contact has, then the display name. It needs
     * WRITE_CONTACTS and is reached through tryAddDirectoryDetail.
     */
    @NeedsPermission(Manifest.permission.WRITE_CONTACTS)
    internal fun addDirectoryDetail() {
        try {
            val ops = ArrayList<ContentProviderOperation>()
            // This is 0 because nothing has been added yet. Each data row refers back to the raw
            // contact created by the operation at this index, so the RawContacts insert must stay
            // first in ops.
            val rawContactInsertIndex = ops.size // Use this index to link data back to same contact


            // do the insert to RawContacts base table
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null) // local only
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build()
                )


            // Each phone row is added only when its number is non-null. An empty string still
            // produces a row.
            if (viewModel?.contact?.office_phone != null) {
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            rawContactInsertIndex
                        )
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            viewModel?.contact?.office_phone
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK
                        )
                        .build()
                )
            }

            // The mobile number is stored with the work-mobile type, not the plain mobile type.
            if (viewModel?.contact?.mobile_phone != null) {
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            rawContactInsertIndex
                        )
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            viewModel?.contact?.mobile_phone
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
                        )
                        .build()
                )
            }

            // The other number is stored with TYPE_OTHER.
            if (viewModel?.contact?.other_phone != null) {
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            rawContactInsertIndex
                        )
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            viewModel?.contact?.other_phone
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
                        )
                        .build()
                )
            }

            // The home number is stored with TYPE_HOME.
            if (viewModel?.contact?.home_phone != null) {
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            rawContactInsertIndex
                        )
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            viewModel?.contact?.home_phone
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME
                        )
                        .build()
                )
            }


            // The email is stored as a work address.
            if (viewModel?.contact?.email != null) {
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex
                        )
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Email.DATA,
                            viewModel?.contact?.email
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_WORK
                        )
                        .build()
                )
            }

            // The address is built twice, once for the check and once for the value. It is stored
            // as a single formatted postal row.
            if (viewModel?.contact?.buildFormattedMapAddress() != null) {
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                            rawContactInsertIndex
                        )
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.StructuredPostal.DATA,
                            viewModel?.contact?.buildFormattedMapAddress()
                        )
                        .build()
                )
            }

            // add display name to contact
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        rawContactInsertIndex
                    )
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    )
                    .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        viewModel?.title
                    )
                    .build()
            )

            // All rows are applied together through the contacts authority. When ccHost is null,
            // nothing is written.
            ccHost?.contentResolver?.applyBatch(ContactsContract.AUTHORITY, ops)

            // A missing title still yields a confirmation message, because it is formatted with an
            // empty string.
            Toast.makeText(ccHost,
                ccHost?.getFlexibleString(
                    R.string.with_context_added_to_contacts,
                    viewModel?.title
                        ?: ""
                ), Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            // Any failure, including one from applyBatch, is shown briefly using the exception's
            // own message.
            Toast.makeText(ccHost, e.message, Toast.LENGTH_SHORT)
                .show()
        }

    }

    /**
     * Shown before the system prompt when a rationale is due. proceed continues to the system
     * permission request, and cancel ends the request without it.
     */
    @OnShowRationale(Manifest.permission.WRITE_CONTACTS)
    internal fun showRationaleForAddDirectoryDetail(request: PermissionRequest) {
        AlertDialog.Builder(ccHost)
            .setMessage(R.string.permission_writecontacts_rationale)
            .setPositiveButton(R.string.permissions_allow) { dialog, button -> request.proceed() }
            .setNegativeButton(R.string.permissions_deny) { dialog, button -> request.cancel() }
            .show()
    }

    /**
     * Runs when the user refuses WRITE_CONTACTS. No contact is written.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_CONTACTS)
    internal fun showDeniedForAddDirectoryDetail() {
        Toast.makeText(
            ccHost,
            R.string.permission_writecontacts_denied,
            Toast.LENGTH_LONG
        )
            .show()
    }

    /**
     * Runs when the user has blocked further prompts. The permission has to be granted from system
     * settings before addDirectoryDetail can run.
     */
    @OnNeverAskAgain(Manifest.permission.WRITE_CONTACTS)
    internal fun showNeverAskForAddDirectoryDetail() {
        Toast.makeText(
            ccHost,
            R.string.permission_writecontacts_neverask,
            Toast.LENGTH_SHORT
        )
            .show()
    }

    /**
     * Creates a fresh list and binds fields to slots in order. The first field goes to slot 1, the
     * second to slot 2, and so on.
     */
    private fun fillElements(v: View) {

        // With no fields, no slot is made visible and the list is left empty.
        if (viewModel?.fields == null) {
            contactFields = ArrayList()
        } else {
            contactFields = ArrayList<ContactElement>()

            // Field i is bound to layout slot i+1 through the parallel id arrays, so only the
            // first twenty fields, one for each slot, are shown.
            viewModel?.fields?.take(containers.size)?.forEachIndexed { i, element ->

                contactFields?.add(
                    ContactElement(
                        v, element, containers[i], containerBtns[i], icons[i],
                        titles[i], contents[i], iconBtns[i], textBtns[i]
                    )
                )

            }

        }
    }

    /**
     * The only entry point used for saving the contact. The check decides whether to show the
     * rationale, request the permission or call addDirectoryDetail straight away.
     */
    private fun tryAddDirectoryDetail() {
        // NOTE: delegating the permission request to generated method
        addDirectoryDetailWithPermissionCheck()
    }

    /**
     * Passes the system result on to the PermissionsDispatcher handler. That handler then calls
     * addDirectoryDetail or one of the denial handlers above, so without this line a grant made
     * from the prompt would never write the contact.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onStart() {
        super.onStart()

        // Sends a screen view each time the fragment starts, including on return from another
        // screen.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_contact))
    }

    /**
     * Each resume shows the host's right nav again and redraws the selection from storage, for
     * selectable models only.
     */
    override fun onResume() {
        super.onResume()
        if (viewModel is CCAPISelectableContactViewModel) {
            ccHost?.showRightNav()
            updateRightNav(viewModel as CCAPISelectableContactViewModel)
        }
    }

    companion object {

        /**
         * Log tag used by the image and right-nav log lines above.
         */
        private const val TAG = "CCFragContact"

        const val VIEW_NAME_ALT = "CCSelectableContact"
        const val VIEW_NAME = "CCContact"
    }
}
