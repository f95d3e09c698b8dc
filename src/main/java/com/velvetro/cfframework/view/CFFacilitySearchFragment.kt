/*
 * Builds a facility search form whose city and location rows open dialogs, whose search button
 * starts a search, and whose other two buttons open favorites or return to the root view. The
 * fragment shares three view models scoped to the host activity. The city model's selection is
 * shown in the form and copied into the facility model when a search starts. The contact model's
 * zip, lat and lon are mirrored into the facility model as they change. On search, the facility
 * model's city and page are set, the "CFFacilityResults" view is pushed, requery is called and an
 * analytics event records the city and location. Both the city and facility models are cleared on
 * every resume.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.view.dialog.CityDialog
import com.velvetro.cfframework.view.dialog.DistanceDialog
import com.velvetro.cfframework.viewModel.CFCityViewModel
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

/**
 * The class is open and its view fields are protected, so subclasses can read them. Each field is
 * null until onCreateView runs, and all but parent stay null if ccHost was null at that point.
 */
open class CFFacilitySearchFragment : CCBaseFragment() {

    protected var formNameEdit: EditText? = null
    protected var groupCity: LinearLayout? = null
    protected var groupLocation: LinearLayout? = null
    protected var progressBarCity: ProgressBar? = null
    protected var valueCity: TextView? = null
    protected var valueLocation: TextView? = null
    protected var disclosureCity: TextView? = null
    protected var disclosureLocation: TextView? = null
    protected var btnSearchGo: LinearLayout? = null
    protected var btnViewFavs: LinearLayout? = null
    protected var btnMainMenu: LinearLayout? = null
    protected var parent: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.cf_frag_facility_search, container, false)

        // parent is assigned before the ccHost check, so it is the one field set even when the
        // rest of the form is left unwired.
        parent = view.findViewById(R.id.cells)

        val ccHost = this.ccHost
        if (ccHost != null) {
            title = ccHost.getString(R.string.find_a_doctor)

            formNameEdit = view.findViewById(R.id.form_name_edit)
            // Turning off view state saving keeps the name field from refilling itself with
            // earlier text when the view is recreated.
            formNameEdit?.isSaveEnabled = false

            // Dialogs
            groupCity = view.findViewById(R.id.city_group)
            groupLocation = view.findViewById(R.id.location_group)

            valueCity = view.findViewById(R.id.form_city_value)
            valueLocation = view.findViewById(R.id.form_location_value)

            disclosureCity = view.findViewById(R.id.form_city_disclosure)
            disclosureCity?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureCity?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            disclosureLocation = view.findViewById(R.id.form_location_disclosure)
            disclosureLocation?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureLocation?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            groupCity?.setOnClickListener {
                ccHost.hideKeyboard(ccHost, formNameEdit)

                val modal = CityDialog()
                modal.show(ccHost.supportFragmentManager, "CityDialog")
            }

            // ViewModelProvider with the activity as owner returns one instance per activity. The
            // selection therefore outlives this fragment's view and is seen by anything else that
            // asks the same activity for this class.
            val modelCity = ViewModelProvider(ccHost).get(CFCityViewModel::class.java)
            // The observer uses viewLifecycleOwner so it is removed with the view and not stacked
            // on recreation. A city whose toString is blank or whitespace, such as "  ", is shown
            // as "" rather than as the spaces.
            modelCity.selected.observe(viewLifecycleOwner) { city ->
                if (city.toString().isNotBlank()) {
                    view.findViewById<TextView>(R.id.form_city_value).text = city.toString()
                } else {
                    view.findViewById<TextView>(R.id.form_city_value).text = ""
                }
            }

            groupLocation?.setOnClickListener {
                ccHost.hideKeyboard(ccHost, formNameEdit)

                val modal = DistanceDialog()
                modal.show(ccHost.supportFragmentManager, "DistanceDialog")
            }

            val model = ViewModelProvider(ccHost).get(CFFacilityViewModel::class.java)

            progressBarCity = view.findViewById(R.id.progress_bar_city)

            // Search button
            btnSearchGo = view.findViewById(R.id.btn_search_go)
            val searchGoIcon = view.findViewById<TextView>(R.id.btn_search_go_icon)
            searchGoIcon.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
            searchGoIcon.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-search")

            btnSearchGo?.setOnClickListener {

                // Save search data to view model
                model.city.value = modelCity.selected.value?.name ?: ""
                // With no selected city, the city becomes "" rather than null. The page is reset
                // to 0 on every search, before the results view is pushed and requery runs.
                model.page.value = 0

                val showResultsAction = ACShowViewAction(ccHost)
                showResultsAction.view = "CFFacilityResults"
                showResultsAction.mode = "push"
                showResultsAction.execute()

                // Re-query the results
                model.requery()

                // Firebase event
                val bundle = Bundle()
                bundle.putString(ccHost.resources.getString(R.string.analytics_event_parameter_city), model.city.value)
                // Zip takes precedence for the location parameter. For example, zip "" with lat
                // "40.1" and lon "-75.2" logs the fixed current-location string instead. A null or
                // blank zip with either coordinate null or blank adds no location parameter at
                // all.
                if (model.zip.value?.isBlank() == false) {
                    bundle.putString(ccHost.resources.getString(R.string.analytics_event_parameter_location), model.zip.value)
                } else if (model.lat.value?.isBlank() == false
                    && model.lon.value?.isBlank() == false
                ) {
                    bundle.putString(ccHost.resources.getString(R.string.analytics_event_parameter_location), ccHost.resources.getString(R.string.analytics_event_value_curr_location))
                }

                val eventSearch = ccHost.resources.getString(R.string.analytics_event_search_providers)
                // The city parameter is always put, even when it is "".
                ccHost.customFirebaseEvent(eventSearch, bundle)
            }

            // View Favs btn
            btnViewFavs = view.findViewById(R.id.btn_view_favs)
            val viewFavsIcon = view.findViewById<TextView>(R.id.btn_view_favs_icon)
            viewFavsIcon.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
            viewFavsIcon.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-heart")

            btnViewFavs?.setOnClickListener {
                // Firebase event
                val eventViewFavs = ccHost.resources.getString(R.string.analytics_event_view_favs)
                // The favorites event carries no parameters, so a null bundle is passed.
                ccHost.customFirebaseEvent(eventViewFavs, null)

                ccHost.hideKeyboard(ccHost, formNameEdit)

                val showFavoritesAction = ACShowViewAction(ccHost)
                showFavoritesAction.view = "CFFavorites"
                showFavoritesAction.mode = "push"
                showFavoritesAction.execute()
            }

            // Main menu btn
            btnMainMenu = view.findViewById(R.id.btn_main_menu)
            val mainMenuIcon = view.findViewById<TextView>(R.id.btn_main_menu_icon)
            mainMenuIcon.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
            mainMenuIcon.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")

            btnMainMenu?.setOnClickListener {
                ccHost.hideKeyboard(ccHost, formNameEdit)
                // The keyboard is hidden before the back stack is popped to the root, while
                // formNameEdit still belongs to a live view.
                ccHost.popToRoot()
            }

            // The location dialogs write the provider search's model; what they write is handed on
            // to this search's model.
            val modelLocation = ViewModelProvider(ccHost).get(CFContactViewModel::class.java)
            // Each change to the contact model's zip, lat or lon is copied straight into the
            // facility model, so the search and its analytics event use whatever the location
            // dialog last wrote.
            modelLocation.zip.observe(viewLifecycleOwner) { zip -> model.zip.value = zip }
            modelLocation.lat.observe(viewLifecycleOwner) { lat -> model.lat.value = lat }
            modelLocation.lon.observe(viewLifecycleOwner) { lon -> model.lon.value = lon }

            // The location label follows only the zip. A location given by lat and lon alone
            // leaves the label showing whatever zip currently holds.
            model.zip.observe(viewLifecycleOwner) { zip -> valueLocation?.text = zip }

        }

        return view
    }

    /**
     * Clearing runs on every resume, including the first one after onCreateView and any return to
     * this view. The city and facility search values therefore do not carry over between visits.
     * The contact model is not cleared here.
     */
    override fun onResume() {
        super.onResume()

        val ccHost = this.ccHost
        if (ccHost != null) {
            var modelCity: CFCityViewModel
            var model: CFFacilityViewModel

            // Clear Location Settings
            modelCity = ViewModelProvider(ccHost).get(CFCityViewModel::class.java)
            modelCity.clear()

            // Clear facility search settings
            model = ViewModelProvider(ccHost).get(CFFacilityViewModel::class.java)
            model.clear()
        }
    }

    /**
     * The screen is logged on every start, so returning to this view logs it again.
     */
    override fun onStart() {
        super.onStart()

        val ccHost = this.ccHost
        if (ccHost != null) {
            ccHost.firebaseScreen(ccHost.getString(R.string.analytics_screen_find_a_doctor))
        }
    }

    companion object {

        const val TAG = "CFFacilitySearchFragment"
        /**
         * VIEW_NAME matches the name form used by ACShowViewAction's view field, as in
         * "CFFacilityResults" and "CFFavorites" elsewhere in this code.
         */
        const val VIEW_NAME = "CFFacilitySearch"
    }

}
