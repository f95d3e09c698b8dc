/*
 * Shows one facility's detail screen, filled from an activity-scoped CFFacilityViewModel.
 * onCreateView inflates the layout, keeps references to every row and sets the icon-font glyphs.
 * onActivityCreated shows a progress bar, then observes `selected` and `image`. Each facility that
 * arrives fills the header and shows only the contact and parking rows whose fields are non-blank,
 * then swaps the progress bar for the content. Tapping a row first logs a "connect to location"
 * analytics event with the facility title and a mode, then dials, opens a map, URL or email, or
 * pushes a parking page.
 */
package com.velvetro.cfframework.view

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.model.CFFacility
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

/**
 * Being open, subclasses can reuse this screen. The fragment arguments TITLE_PROPERTY and
 * SUBTITLE_PROPERTY choose which facility fields fill the header.
 */
open class CFFacilityFragment : CCBaseFragment() {

    /**
     * While no facility has arrived, the progress bar is shown and parentView is INVISIBLE; the
     * first facility reverses both.
     */
    private var progressBar: ProgressBar? = null
    private var parentView: LinearLayout? = null

    private var titleView: TextView? = null
    private var imgMain: ImageView? = null
    private var subtitle: TextView? = null

    private var btnHours: LinearLayout? = null
    private var btnAdd: LinearLayout? = null
    private var btnMainMenu: LinearLayout? = null

    /**
     * Each detail row is a container, an icon-font TextView and a content TextView. This code only
     * ever sets a container VISIBLE, so a row with a blank field keeps whatever visibility the
     * layout gives it.
     */
    private var container_phone: LinearLayout? = null
    private var icon_phone: TextView? = null
    private var content_phone: TextView? = null

    private var container_phone2: LinearLayout? = null
    private var icon_phone2: TextView? = null
    private var content_phone2: TextView? = null

    /**
     * There are five parking slots, which is why the parking loop caps its count at five.
     */
    private var container_parking: LinearLayout? = null
    private var icon_parking: TextView? = null
    private var content_parking: TextView? = null

    private var container_parking2: LinearLayout? = null
    private var icon_parking2: TextView? = null
    private var content_parking2: TextView? = null

    private var container_parking3: LinearLayout? = null
    private var icon_parking3: TextView? = null
    private var content_parking3: TextView? = null

    private var container_parking4: LinearLayout? = null
    private var icon_parking4: TextView? = null
    private var content_parking4: TextView? = null

    private var container_parking5: LinearLayout? = null
    private var icon_parking5: TextView? = null
    private var content_parking5: TextView? = null

    private var container_address: LinearLayout? = null
    private var icon_address: TextView? = null
    private var content_address: TextView? = null

    /**
     * This button row is made visible together with the address row, but no click listener is
     * attached to it here.
     */
    private var containerBtn_address: LinearLayout? = null
    private var iconBtn_address: TextView? = null

    private var container_fax: LinearLayout? = null
    private var icon_fax: TextView? = null
    private var content_fax: TextView? = null

    private var container_website: LinearLayout? = null
    private var icon_website: TextView? = null
    private var content_website: TextView? = null

    private var container_email: LinearLayout? = null
    private var icon_email: TextView? = null
    private var content_email: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedState: Bundle?): View {
        // The result of the super call is not used; the view returned below comes from this
        // fragment's own layout.
        super.onCreateView(inflater, container, savedState)

        // If there is no host, the title falls back to an empty string so that it is never null.
        title = ccHost?.getString(R.string.location_details) ?: ""
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.cf_frag_facility, container, false)

        progressBar = view.findViewById(R.id.progress_bar)
        parentView = view.findViewById(R.id.parent)

        titleView = view.findViewById(R.id.txt_title)
        subtitle = view.findViewById(R.id.txt_subtitle)
        imgMain = view.findViewById(R.id.img_main)
        btnHours = view.findViewById(R.id.btn_hours)

        // The glyph text only renders as an icon when paired with the fontawesome typeface, so
        // every icon view gets both.
        val btn_hours_icon: TextView = view.findViewById(R.id.btn_hours_icon)
        btn_hours_icon.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-circle-right")
        btn_hours_icon.typeface = ccHost?.typefaceManager?.getTypefaceSafe(
                "fontawesome")

        btnAdd = view.findViewById(R.id.btn_add_to_contacts)
        val btn_add_icon: TextView = view.findViewById(R.id.btn_add_to_contacts_icon)
        btn_add_icon.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-plus")
        btn_add_icon.typeface = ccHost?.typefaceManager?.getTypefaceSafe(
                "fontawesome")

        btnMainMenu = view.findViewById(R.id.btn_main_menu)
        val btn_main_menu_icon : TextView = view.findViewById(R.id.btn_main_menu_icon)
        btn_main_menu_icon.typeface = ccHost?.typefaceManager?.getTypefaceSafe(
                "fontawesome")
        btn_main_menu_icon.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")

        container_phone = view.findViewById(R.id.element_phone)
        icon_phone = view.findViewById(R.id.element_phone_icon)
        content_phone = view.findViewById(R.id.element_phone_content)

        container_phone2 = view.findViewById(R.id.element_phone2)
        icon_phone2 = view.findViewById(R.id.element_phone2_icon)
        content_phone2 = view.findViewById(R.id.element_phone2_content)

        container_parking = view.findViewById(R.id.element_parking)
        icon_parking = view.findViewById(R.id.element_parking_icon)
        content_parking = view.findViewById(R.id.element_parking_content)

        container_parking2 = view.findViewById(R.id.element_parking2)
        icon_parking2 = view.findViewById(R.id.element_parking2_icon)
        content_parking2 = view.findViewById(R.id.element_parking2_content)

        container_parking3 = view.findViewById(R.id.element_parking3)
        icon_parking3 = view.findViewById(R.id.element_parking3_icon)
        content_parking3 = view.findViewById(R.id.element_parking3_content)

        container_parking4 = view.findViewById(R.id.element_parking4)
        icon_parking4 = view.findViewById(R.id.element_parking4_icon)
        content_parking4 = view.findViewById(R.id.element_parking4_content)

        container_parking5 = view.findViewById(R.id.element_parking5)
        icon_parking5 = view.findViewById(R.id.element_parking5_icon)
        content_parking5 = view.findViewById(R.id.element_parking5_content)

        container_address = view.findViewById(R.id.element_address)
        icon_address = view.findViewById(R.id.element_address_icon)
        content_address = view.findViewById(R.id.element_address_content)

        containerBtn_address = view.findViewById(R.id.element_address_btn)
        iconBtn_address = view.findViewById(R.id.element_address_btn_icon)

        container_fax = view.findViewById(R.id.element_fax)
        icon_fax = view.findViewById(R.id.element_fax_icon)
        content_fax = view.findViewById(R.id.element_fax_content)

        container_website = view.findViewById(R.id.element_website)
        icon_website = view.findViewById(R.id.element_website_icon)
        content_website = view.findViewById(R.id.element_website_content)

        container_email = view.findViewById(R.id.element_email)
        icon_email = view.findViewById(R.id.element_email_icon)
        content_email = view.findViewById(R.id.element_email_content)

        return view
    }

    /**
     * All observing happens here, after the host activity exists, because the view model is scoped
     * to that activity.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = ccHost
        // When there is no host, nothing is observed and no click listeners are attached, so the
        // screen stays in its layout state.
        if (activity != null) {
            // This clears the activity's own title; the fragment's `title` was set separately in
            // onCreateView.
            activity.setTitle("")

            progressBar?.visibility = View.VISIBLE
            parentView?.visibility = View.INVISIBLE
            // Because the view model is taken from the activity, this fragment gets the same
            // instance, and so the same `selected` facility, as any other code in that activity
            // that uses it.
            val model = ViewModelProvider(activity).get(CFFacilityViewModel::class.java)
            // Using viewLifecycleOwner detaches the observer when the view is destroyed. The block
            // runs again for each new facility and for the current value when the view is
            // recreated.
            model.selected.observe(viewLifecycleOwner) { facility: CFFacility ->
                var facilityTitle = facility.title
                if (facilityTitle == null) {
                    facilityTitle = facility.short_title
                }
                // The placeholder is set on every emission, so the image observer below must
                // supply a bitmap to replace it.
                imgMain?.setImageDrawable(ContextCompat.getDrawable(layoutInflater.context,
                        R.drawable.facility_placeholder))

                // The argument is read as Any and compared with equals, so a missing key gives
                // "Title" and any unrecognised or non-String value also falls through to
                // facility.title. For example, TitleProperty = "Short" shows short_title.
                val titleSelection: Any = arguments?.get(TITLE_PROPERTY) ?:
                        TITLE_PROPERTY_TITLE
                titleView?.text = when (titleSelection) {
                    TITLE_PROPERTY_SUBTITLE -> facility.subtitle
                    TITLE_PROPERTY_SHORT_TITLE -> facility.short_title
                    else -> facility.title
                }

                // SubtitleProperty uses its own key, so "Subtitle" here is separate from the same
                // string used as a title choice. "none" clears the text, which then hides the
                // subtitle.
                val subtitleSelection: Any = arguments?.get(SUBTITLE_PROPERTY) ?:
                        SUBTITLE_PROPERTY_SUBTITLE
                subtitle?.text = when (subtitleSelection) {
                    SUBTITLE_PROPERTY_DISTANCE -> facility.distance
                    SUBTITLE_PROPERTY_NONE -> null
                    else -> facility.subtitle
                }
                // Null, empty or whitespace-only subtitles collapse with GONE, so they take no
                // space in the header.
                if (subtitle?.text.isNullOrBlank()) {
                    subtitle?.visibility = View.GONE
                } else {
                    subtitle?.visibility = View.VISIBLE
                }

                if (!facility.office_phone.isNullOrBlank()) {
                    container_phone?.visibility = View.VISIBLE
                    applyIcon(icon_phone, "ion-md-call")
                    content_phone?.text = facility.office_phone
                    // The listener captures this facility and activity, so a tap always acts on
                    // the facility shown when the row was filled.
                    container_phone?.setOnClickListener{
                        val bundle = Bundle()
                        bundle.putString(activity.resources.getString(
                                R.string.analytics_event_parameter_title), facilityTitle)
                        bundle.putString(activity.resources.getString(
                                R.string.analytics_event_parameter_mode), activity.resources.getString(
                                R.string.analytics_event_value_phone))
                        activity.customFirebaseEvent(activity.resources.getString(
                                R.string.analytics_event_connect_to_location), bundle)

                        val dialAction = ACDialAction(activity)
                        dialAction.phone = facility.office_phone
                        dialAction.execute()
                    }
                }

                // The second phone row works like the first but reads other_phone and logs the
                // phone2 mode, so analytics can tell the two numbers apart.
                if (!facility.other_phone.isNullOrBlank()) {
                    container_phone2?.visibility = View.VISIBLE
                    applyIcon(icon_phone2, "ion-md-call")
                    content_phone2?.text = facility.other_phone
                    container_phone2?.setOnClickListener{
                        val bundle = Bundle()
                        bundle.putString(activity.resources.getString(
                                R.string.analytics_event_parameter_title), facilityTitle)
                        bundle.putString(activity.resources.getString(
                                R.string.analytics_event_parameter_mode), activity.resources.getString(
                                R.string.analytics_event_value_phone2))
                        activity.customFirebaseEvent(activity.resources.getString(
                                R.string.analytics_event_connect_to_location), bundle)

                        val dialAction = ACDialAction(activity)
                        dialAction.phone = facility.other_phone
                        dialAction.execute()
                    }
                }

                // Both checks are needed: parking is a nullable list, and an empty list leaves
                // every parking slot untouched.
                if (facility.parking != null && facility.parking?.isNotEmpty() == true) {
                    val parking_array = arrayOf(container_parking, container_parking2,
                            container_parking3, container_parking4, container_parking5)
                    val icon_array = arrayOf(icon_parking, icon_parking2, icon_parking3,
                            icon_parking4, icon_parking5)
                    val content_array = arrayOf(content_parking, content_parking2,
                            content_parking3, content_parking4, content_parking5)
                    // At most five parking entries fit in the layout
                    val count = facility.parking?.size?.let { if (it <= 5) it else 5 }
                    if (count != null && count > 0) {
                        for (i in 0 until count) {
                            // An entry with a blank title is skipped but still uses its index, so
                            // slot i always shows entry i. For example, entries [A, blank, C] fill
                            // slots one and three.
                            if (facility.parking?.get(i)?.title?.isNotBlank() == true) {
                                val parkingRow: LinearLayout? = parking_array[i]
                                val parkingIcon = icon_array[i]
                                val parkingContent = content_array[i]

                                parkingRow?.visibility = View.VISIBLE
                                applyIcon(parkingIcon, "fa-external-link")
                                parkingContent?.text = facility.parking?.get(i)?.title

                                // Only entries with a non-blank description get a click listener;
                                // the others are shown as plain text.
                                if (facility.parking?.get(i)?.description?.isNotBlank() == true) {
                                    // The description is read once here and captured by the
                                    // listener, so later changes to the list do not affect what a
                                    // tap shows.
                                    val description = facility.parking?.get(i)?.description
                                    parkingRow?.setOnClickListener {
                                        val bundle = Bundle()
                                        bundle.putString(activity.resources.getString(
                                                R.string.analytics_event_parameter_title),
                                                facilityTitle)
                                        bundle.putString(activity.resources.getString(
                                                R.string.analytics_event_parameter_mode),
                                                activity.resources.getString(
                                                R.string.analytics_event_value_parking))
                                        activity.customFirebaseEvent(activity.resources.getString(
                                                R.string.analytics_event_connect_to_location),
                                                bundle)

                                        // The parking page is a CFMustacheFragment with the
                                        // "parking" template, fed a one-entry map under
                                        // parking_info, and pushed onto the host's navigation
                                        // stack.
                                        val fragment = CFMustacheFragment()
                                        val obj = HashMap<String, String>()
                                        obj["parking_info"] = description ?: ""
                                        fragment.setObj(activity, obj)
                                        val action = ACShowViewAction(activity)
                                        action.title = "Parking Info"
                                        action.template = "parking"
                                        fragment.showViewAction = action
                                        activity.showFragment(fragment, ACTransactionConfig(
                                                ACBaseFragment.NavMode.PUSH))
                                    }
                                }
                            }
                        }
                    }
                }

                // The address row and its button row are shown only when multilineAddress is
                // non-blank.
                if (!facility.multilineAddress.isNullOrBlank()) {
                    container_address?.visibility = View.VISIBLE
                    applyIcon(icon_address, "fa-map-marker")
                    content_address?.text = facility.multilineAddress

                    containerBtn_address?.visibility = View.VISIBLE
                    applyIcon(iconBtn_address, "fa-map-o")
                    container_address?.setOnClickListener{
                        val bundle = Bundle()
                        bundle.putString(activity.resources.getString(
                                R.string.analytics_event_parameter_title), facilityTitle)
                        bundle.putString(activity.resources.getString(
                                R.string.analytics_event_parameter_mode), activity.resources.getString(
                                R.string.analytics_event_value_address))
                        activity.customFirebaseEvent(activity.resources.getString(
                                R.string.analytics_event_connect_to_location), bundle)

                        // The URI comes from the facility's buildMapUri. The intent names the
                        // Google Maps activity explicitly, so it goes there rather than through a
                        // chooser.
                        val geoUri = facility.buildMapUri()
                        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUri))
                        mapIntent.setClassName("com.google.android.apps.maps",
                                "com.google.android.maps.MapsActivity")
                        activity.startActivity(mapIntent)
                    }
                }

                // Fax is display-only and gets no click action or analytics event.
                if (!facility.fax.isNullOrBlank()) {
                    container_fax?.visibility = View.VISIBLE
                    applyIcon(icon_fax, "fa-fax")
                    content_fax?.text = facility.fax
                }

                // Only url1 is shown; the URL action opens it after the analytics event is logged.
                if (!facility.url1.isNullOrBlank()) {
                    container_website?.visibility = View.VISIBLE
                    applyIcon(icon_website, "fa-external-link")
                    content_website?.text = facility.url1
                    container_website?.setOnClickListener{
                        val bundle = Bundle()
                        bundle.putString(activity.resources.getString(
                                R.string.analytics_event_parameter_title), facilityTitle)
                        bundle.putString(activity.resources.getString(
                                R.string.analytics_event_parameter_mode), activity.resources.getString(
                                R.string.analytics_event_value_website))
                        activity.customFirebaseEvent(activity.resources.getString(
                                R.string.analytics_event_connect_to_location), bundle)

                        val openURLAction =
                                ACOpenURLAction(activity)
                        openURLAction.url = facility.url1
                        openURLAction.execute()
                    }
                }

                // The email action pre-fills the facility address as recipient and a subject from
                // resources.
                if (!facility.email.isNullOrBlank()) {
                    container_email?.visibility = View.VISIBLE
                    applyIcon(icon_email, "fa-envelope-o")
                    content_email?.text = facility.email
                    container_email?.setOnClickListener{
                        val bundle = Bundle()
                        bundle.putString(activity.resources.getString(
                                R.string.analytics_event_parameter_title), facilityTitle)
                        bundle.putString(activity.resources.getString(
                                R.string.analytics_event_parameter_mode), activity.resources.getString(
                                R.string.analytics_event_value_email))
                        activity.customFirebaseEvent(activity.resources.getString(
                                R.string.analytics_event_connect_to_location), bundle)

                        val mailAction = ACSendEmailAction(activity)
                        mailAction.toRecipients = facility.email
                        mailAction.subject = activity.resources.getString(R.string.facility_email_subject)
                        mailAction.execute()
                    }
                }

                // The content is revealed only after every row has been filled, so the first
                // facility never appears half-populated.
                progressBar?.visibility = View.GONE
                parentView?.visibility = View.VISIBLE

                // The listener is replaced on each emission, so add-to-contacts always uses the
                // latest facility.
                btnAdd?.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString(activity.resources.getString(
                            R.string.analytics_event_parameter_title), facilityTitle)
                    bundle.putString(activity.resources.getString(
                            R.string.analytics_event_parameter_mode), activity.resources.getString(
                            R.string.analytics_event_value_add_to_contacts))
                    activity.customFirebaseEvent(activity.resources.getString(
                            R.string.analytics_event_connect_to_location), bundle)

                    activity.tryAddFacilityToContacts(facility)
                }
            }
            // A null bitmap clears the image view. If setting the bitmap throws, the exception is
            // logged and the previous image stays.
            model.image.observe(viewLifecycleOwner) { img: Bitmap? ->
                try {
                    imgMain?.setImageBitmap(img)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("CFContactFragment", "could not parse image URI " + e.message)
                }
            }

            // The main menu button pops the host's navigation back to its root. It is wired once,
            // outside the facility observer.
            btnMainMenu?.setOnClickListener {
                activity.popToRoot()
            }
        }
    }

    /**
     * The screen-view event is sent on every onStart, so returning to this fragment logs it again.
     */
    override fun onStart() {
        super.onStart()
        ccHost?.firebaseScreen(
                ccHost?.getString(R.string.analytics_screen_location_details))
    }

    companion object {
        const val TAG = "CFFacilityFragment"
        const val VIEW_NAME = "CFFacility"

        /**
         * These are the argument keys and values read in onActivityCreated. The title and subtitle
         * choices share the string "Subtitle" but are stored under different keys, so they never
         * conflict.
         */
        const val TITLE_PROPERTY = "TitleProperty"
        const val TITLE_PROPERTY_TITLE = "Title"
        const val TITLE_PROPERTY_SUBTITLE = "Subtitle"
        const val TITLE_PROPERTY_SHORT_TITLE = "Short"

        const val SUBTITLE_PROPERTY = "SubtitleProperty"
        const val SUBTITLE_PROPERTY_SUBTITLE = "Subtitle"
        const val SUBTITLE_PROPERTY_DISTANCE = "Distance"
        const val SUBTITLE_PROPERTY_NONE = "none"
    }
}
