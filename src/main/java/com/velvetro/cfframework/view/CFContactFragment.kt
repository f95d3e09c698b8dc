/*
 * Shows one contact's detail screen, filled from the shared CFContactViewModel: title, subtitle,
 * image, a list of office locations, a more-info button and a favorite toggle. onCreateView finds
 * the views and wires the location list. onActivityCreated hides the content behind a progress
 * bar, then observes the view model and reveals the content once a contact arrives. Favorite state
 * is kept in CFPrefsHelper. favoritesPressed changes it, and setSelectedStyle draws both the
 * in-page button and the host's right nav icon from the stored value.
 */
package com.velvetro.cfframework.view

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFFacilityAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.util.CFPrefsHelper
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

/**
 * Open so that a subclass can override the view fields and cfContact.
 */
open class CFContactFragment : CCBaseFragment() {

    var parentView: LinearLayout? = null
    var progressBar: ProgressBar? = null
    open var imgMain: ImageView? = null
    open var btnFavorite: LinearLayout? = null
    open var locationsContainer: RelativeLayout? = null
    open var titleView: TextView? = null
    open var subtitle: TextView? = null

    private var listLocations: RecyclerView? = null
    open var locationAdapter: CFFacilityAdapter? = null

    private var iconBtnFavorite: TextView? = null
    private var txtBtnFavorite: TextView? = null

    /**
     * Holds the last contact the view model delivered and stays null until the first one arrives.
     * favoritesPressed and the more-info click handler read this field rather than the observer's
     * local value.
     */
    open var cfContact: CFContact? = null

    open var btnMoreInfo: LinearLayout? = null
    open var btnMainMenu: LinearLayout? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)

        val view: View = inflater.inflate(R.layout.cf_frag_contact, container, false)

        // Without a host the inflated layout is returned before any lookups, so every view field
        // stays null and later safe calls on them do nothing.
        val ccHost = ccHost ?: return view

        val manager = LinearLayoutManager(ccHost)

        progressBar = view.findViewById<View>(R.id.progress_bar) as ProgressBar
        parentView = view.findViewById<View>(R.id.parent) as LinearLayout

        locationsContainer = view.findViewById<View>(R.id.container_locations) as RelativeLayout

        titleView = view.findViewById<View>(R.id.txt_title) as TextView
        subtitle = view.findViewById<View>(R.id.txt_subtitle) as TextView
        imgMain = view.findViewById<View>(R.id.img_main) as ImageView
        // A neutral background shows until the selected observer swaps in the contact placeholder
        // or the image observer sets a bitmap.
        imgMain?.setImageResource(R.drawable.def_alpha_bg)

        listLocations = view.findViewById<View>(R.id.list_locations) as RecyclerView
        locationAdapter = CFFacilityAdapter(ccHost, false)

        listLocations?.isFocusable = false
        listLocations?.adapter = locationAdapter
        listLocations?.layoutManager = manager
        listLocations?.itemAnimator = DefaultItemAnimator()

        // A row tap first pushes the facility view, then asks CFFacilityViewModel to load the
        // tapped facility. That view model is taken from the host activity, so any fragment that
        // gets it from the same host shares this instance.
        listLocations?.addOnItemTouchListener(object: CFRecyclerItemClickListener(ccHost, object: CFRecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(v: View, position: Int) {

                val action: ACShowViewAction = ACShowViewAction(ccHost)
                action.view = "CFFacility"
                action.mode = "push"
                action.execute()

                // If the adapter returns no object or no id for the position, facility id 0 is
                // requested.
                val facilityId = locationAdapter?.getObject(position)?.id ?: 0L

                val cfFacVM: CFFacilityViewModel = ViewModelProvider(ccHost).get(CFFacilityViewModel::class.java)
                cfFacVM.getIndividual(facilityId)
            }
        }) {})

        btnFavorite = view.findViewById(R.id.btn_favorites)
        iconBtnFavorite = view.findViewById(R.id.btn_favorites_icon)
        txtBtnFavorite = view.findViewById(R.id.btn_favorites_text)

        btnMoreInfo = view.findViewById(R.id.btn_more_info)
        val moreInfoIcon =  view.findViewById<TextView>(R.id.btn_more_info_icon)
        moreInfoIcon.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-circle-right")
        moreInfoIcon.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")

        btnMainMenu = view.findViewById(R.id.btn_main_menu)
        val mainMenuIcon =  view.findViewById<TextView>(R.id.btn_main_menu_icon)
        mainMenuIcon.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
        mainMenuIcon.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")


        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The content stays hidden behind the progress bar until the first contact arrives.
        title = ""
        progressBar?.visibility = View.VISIBLE
        parentView?.visibility = View.INVISIBLE


        val ccHost = ccHost ?: return

        val viewModel: CFContactViewModel = ViewModelProvider(ccHost).get(CFContactViewModel::class.java)
        // Runs on every emission of selected. Each run overwrites the fields and sets the click
        // listeners again, so the handlers always read the current cfContact.
        viewModel.selected.observe(viewLifecycleOwner, androidx.lifecycle.Observer { contact ->

            cfContact = contact
            titleView?.text = contact.title
            subtitle?.text = contact.subtitle
            imgMain?.setImageDrawable(ContextCompat.getDrawable(layoutInflater.context, R.drawable.contact_placeholder))
            title = contact.title ?: ""
            ccHost.setTitle(title)

            // If office_defs is null, the list is not updated and the container keeps the
            // visibility it already has.
            contact.office_defs?.apply {
                locationAdapter?.updateList(this)
                locationsContainer?.visibility = View.VISIBLE
            }

            // The button is shown only when info is non-null and non-empty. Otherwise its
            // visibility is left unchanged.
            if(contact.info != null && contact.info?.isNotEmpty()!!) {
                btnMoreInfo?.visibility = View.VISIBLE
                btnMoreInfo?.setOnClickListener {

                    ccHost.firebaseScreen(ccHost.getString(R.string.analytics_screen_more_info))

                    val eventBundle: Bundle = Bundle()
                    eventBundle.putString(ccHost.resources.getString(R.string.analytics_event_parameter_title), cfContact?.title)

                    ccHost.customFirebaseEvent(ccHost.resources.getString(R.string.analytics_event_select_prov_moreinfo), eventBundle)

                    val frag: CFMustacheFragment = CFMustacheFragment()
                    val moreInfoValues = HashMap<String, Any>()

                    // order the info sections by their type
                    val sorted = cfContact?.info.orEmpty().sortedWith(compareBy {
                        // Lower numbers sort first. For example, "Medical School" (30) comes
                        // before "Internship" (40). The two board-certified types tie at 20 and,
                        // because sortedWith is stable, keep their original order. Any unlisted
                        // type goes last at 80.
                        when(it.type) {
                            "Affiliations" -> 10
                            "Board Certified" -> 20
                            "Board Certified Specialties" -> 20
                            "Internship" -> 40
                            "Medical School" -> 30
                            "Residency" -> 50
                            "Fellowship" -> 60
                            "Insurances Accepted" -> 70
                            else -> 80
                        }
                    })
                    // The sorted list is passed to setCIObj under the key "more_info". The
                    // unsorted info is only logged.
                    moreInfoValues.put("more_info", sorted)

                    cfContact?.info?.forEach{ Log.e(TAG, it.toString()) }

                    frag.setCIObj(ccHost, moreInfoValues)

                    // A null title, subtitle or image_url becomes an empty string, so the map
                    // holds only non-null values.
                    val contactValues = HashMap<String, String>()
                    contactValues.put("title", cfContact?.title ?: "")
                    contactValues.put("subtitle", cfContact?.subtitle ?: "")
                    contactValues.put("image_url", cfContact?.image_url ?: "")

                    frag.setObj(ccHost, contactValues)

                    val action = ACShowViewAction(ccHost)
                    action.title = "More Info"
                    action.template = "more-info"
                    // mode is set after the action is handed to the fragment. Because it is the
                    // same object, the fragment still sees "push".
                    frag.showViewAction = action

                    action.mode = "push"

                    ccHost.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                }
            }

            val cfPrefsHelper: CFPrefsHelper = CFPrefsHelper(ccHost)
            // The favorite look is read from stored preferences on each emission, so it matches
            // what was saved for this contact id.
            setSelectedStyle(cfPrefsHelper.isFavorited(cfContact?.id))

            progressBar?.visibility = View.GONE
            parentView?.visibility = View.VISIBLE
        })

        // This observer runs independently of the selected observer. Whichever of the two sets
        // imgMain last decides what shows.
        viewModel.image.observe(viewLifecycleOwner, androidx.lifecycle.Observer { bitmap: Bitmap ->
            try {
                imgMain?.setImageBitmap(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "could not parse image URI ${e.message}")
            }

        })

        // Returns the host to its root screen.
        btnMainMenu?.setOnClickListener {
            ccHost.popToRoot()
        }

        // The in-page button and the nav-bar action call the same method, so both paths log the
        // same events and update the same stored state.
        btnFavorite?.setOnClickListener { favoritesPressed() }

        // The nav-bar heart runs the same toggle as the in-page button. onPause clears it and
        // onResume shows it again.
        ccHost.setRightNavAction(object: ACNavBarAction {
            override fun onAction() {
                favoritesPressed()
            }
        })
    }

    /**
     * Checks the stored state, logs a deselect or select event with the contact's title, then
     * removes or saves the favorite. It ends by reading the state back from preferences rather
     * than flipping a flag, so the icon follows what was actually stored.
     */
    fun favoritesPressed() {
        val ccHost = ccHost ?: return

        val title = cfContact?.title ?: ""

        val eventBundle: Bundle = Bundle()
        eventBundle.putString(ccHost.resources.getString(R.string.analytics_event_parameter_title), title)

        // With no contact loaded, the id is null. The save branch then does nothing, because
        // cfContact?.apply skips a null contact.
        val id: Long? = cfContact?.id
        if (CFPrefsHelper(ccHost).isFavorited(id)) {
            ccHost.customFirebaseEvent(ccHost.resources.getString(R.string.analytics_event_deselect_fav), eventBundle)
            CFPrefsHelper(ccHost).removeFavorite(id)
        } else {
            ccHost.customFirebaseEvent(ccHost.resources.getString(R.string.analytics_event_select_fav), eventBundle)

            cfContact?.apply {
                // Saving stores the whole contact, while removing needs only the id.
                CFPrefsHelper(ccHost).saveFavorite(this)
            }
        }

        setSelectedStyle(CFPrefsHelper(ccHost).isFavorited(id))
    }

    /**
     * When selected, shows a filled heart with the remove text. Otherwise it shows an outline
     * heart with the add text. Both states also set the matching icon on the host's right nav
     * button.
     */
    protected fun setSelectedStyle(selected: Boolean) {
        val ccHost = ccHost ?: return

        if (selected) {

            iconBtnFavorite?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-heart")
            iconBtnFavorite?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            txtBtnFavorite?.text = ccHost.resources.getString(R.string.btn_remove_favs)

            ccHost.setRightNavIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-heart")

        } else {
            iconBtnFavorite?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-heart-o")
            iconBtnFavorite?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")

            txtBtnFavorite?.text = ccHost.resources.getString(R.string.btn_add_favs)

            ccHost.setRightNavIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-heart-o")
        }
    }

    override fun onStart() {
        super.onStart()
        // Logs the provider-details screen each time the fragment starts, including when the user
        // comes back to it.
        ccHost?.firebaseScreen(ccHost?.getString(R.string.analytics_screen_provider_details))
    }

    override fun onResume() {
        super.onResume()
        val ccHost = ccHost ?: return
        // onPause cleared the nav-bar heart; it comes back for the contact shown.
        cfContact?.let { setSelectedStyle(CFPrefsHelper(ccHost).isFavorited(it.id)) }
    }

    override fun onPause() {
        super.onPause()
        ccHost?.clearRightNav()
    }

    companion object {
        /**
         * The name this screen goes by, as other views are named by strings such as "CFFacility".
         */
        const val VIEW_NAME: String = "CFContact"
        const val TAG = "CFContactFragment"
    }
}
