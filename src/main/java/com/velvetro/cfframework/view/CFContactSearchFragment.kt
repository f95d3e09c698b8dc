/*
 * A search form that collects doctor search criteria and opens the results view. The specialty,
 * city and insurance rows each open a dialog through the host's fragment manager, and the name
 * field is typed directly. The location row opens a distance dialog. All four ViewModels are
 * scoped to the host activity, so each component that uses the host as owner shares the same
 * instances. The fragment observes their values to fill the row labels. The search button copies
 * the selections into the contact ViewModel, pushes the results view, requeries and logs an
 * analytics event. onResume clears every ViewModel, so the form starts empty each time the screen
 * resumes.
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

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.view.dialog.CityDialog
import com.velvetro.cfframework.view.dialog.DistanceDialog
import com.velvetro.cfframework.view.dialog.InsuranceDialog
import com.velvetro.cfframework.view.dialog.SpecialtyDialog
import com.velvetro.cfframework.viewModel.CFCityViewModel
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFInsuranceViewModel
import com.velvetro.cfframework.viewModel.CFSpecialtyViewModel

/**
 * Open, with protected view fields, so subclasses can reach the same widgets after onCreateView
 * has assigned them.
 */
open class CFContactSearchFragment : CCBaseFragment() {

    companion object {
        const val TAG = "CFContactSearchFragment"
        const val VIEW_NAME = "CFContactSearch"
    }

    /**
     * Container of the form cells. It is the only field assigned even when ccHost is null; the
     * other view fields stay null in that case.
     */
    protected var parent: LinearLayout? = null

    protected var formNameEdit: EditText? = null

    protected var groupSpecialty: LinearLayout? = null
    protected var groupInsurance: LinearLayout? = null
    protected var groupLocation: LinearLayout? = null
    protected var groupCity: LinearLayout? = null

    protected var valueSpecialty: TextView? = null
    protected var valueInsurance: TextView? = null
    protected var valueLocation: TextView? = null
    protected var valueCity: TextView? = null

    protected var disclosureSpecialty: TextView? = null
    protected var disclosureInsurance: TextView? = null
    protected var disclosureLocation: TextView? = null
    protected var disclosureCity: TextView? = null

    protected var progressBarSpecialty: ProgressBar? = null
    protected var progressBarInsurance: ProgressBar? = null
    protected var progressBarCity: ProgressBar? = null

    protected var btnSearchGo: LinearLayout? = null
    protected var btnMainMenu: LinearLayout? = null
    protected var btnViewFavs: LinearLayout? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The view returned by super is ignored; the inflated search layout below is what this
        // method returns.
        super.onCreateView(inflater, container, savedInstanceState)
        val v: View = inflater.inflate(R.layout.cf_frag_contact_search, container, false)
        parent = v.findViewById(R.id.cells)

        // With no host, none of the widgets below are looked up and no listeners or observers are
        // attached, so the form does nothing.
        ccHost?.let { ccHost ->
            title = ccHost.getString(R.string.find_a_doctor)

            formNameEdit = v.findViewById(R.id.form_name_edit)
            // Turning off state saving keeps the framework from restoring the previously typed
            // name when the view is recreated.
            formNameEdit?.isSaveEnabled = false

            groupSpecialty = v.findViewById(R.id.specialty_group)
            groupInsurance = v.findViewById(R.id.insurance_group)
            groupLocation = v.findViewById(R.id.location_group)
            groupCity = v.findViewById(R.id.city_group)

            valueSpecialty = v.findViewById(R.id.form_specialty_value)
            valueInsurance = v.findViewById(R.id.form_insurance_value)
            valueLocation = v.findViewById(R.id.form_location_value)
            valueCity = v.findViewById(R.id.form_city_value)

            disclosureSpecialty = v.findViewById(R.id.form_specialty_disclosure)
            disclosureInsurance = v.findViewById(R.id.form_insurance_disclosure)
            disclosureLocation = v.findViewById(R.id.form_location_disclosure)
            disclosureCity = v.findViewById(R.id.form_city_disclosure)

            // Each disclosure label uses the fontawesome typeface so that the icon text from
            // getIcon renders as an arrow glyph.
            disclosureSpecialty?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureSpecialty?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            disclosureInsurance?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureInsurance?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            disclosureLocation?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureLocation?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            disclosureCity?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureCity?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")

            // ViewModelProvider(ccHost) returns the activity-scoped instance, so a selection
            // stored there by any other holder of the host appears in the observer below.
            val specialtyViewModel = ViewModelProvider(ccHost).get(CFSpecialtyViewModel::class.java)

            groupSpecialty?.setOnClickListener {
                ccHost.hideKeyboard(ccHost, formNameEdit)
                SpecialtyDialog().show(ccHost.supportFragmentManager, "SpecialtyDialog")
            }

            // Bound to viewLifecycleOwner, so the observer stops when this view is destroyed. A
            // blank code clears the label instead of showing the selection's text.
            specialtyViewModel.selected.observe(viewLifecycleOwner, Observer { s ->
                if (!s.code.isBlank()) {
                    // The label is looked up again by id rather than through valueSpecialty; both
                    // point at the same view.
                    v.findViewById<TextView>(R.id.form_specialty_value).setText(s.toString())
                } else {
                    v.findViewById<TextView>(R.id.form_specialty_value).setText("")
                }
            })


            groupCity?.setOnClickListener {
                ccHost.hideKeyboard(ccHost, formNameEdit)
                CityDialog().show(ccHost.supportFragmentManager, "CityDialog")
            }

            val cityViewModel = ViewModelProvider(ccHost).get(CFCityViewModel::class.java)

            // Unlike specialty, the city check tests the whole toString() result for blankness,
            // not a code field.
            cityViewModel.selected.observe(viewLifecycleOwner, Observer { c ->
                if (!c.toString().isBlank()) {
                    v.findViewById<TextView>(R.id.form_city_value).setText(c.toString())
                } else {
                    v.findViewById<TextView>(R.id.form_city_value).setText("")
                }
            })

            groupInsurance?.setOnClickListener {
                ccHost.hideKeyboard(ccHost, formNameEdit)
                InsuranceDialog().show(ccHost.supportFragmentManager, "InsuranceDialog")
            }

            val insuranceViewModel = ViewModelProvider(ccHost).get(CFInsuranceViewModel::class.java)

            insuranceViewModel.selected.observe(viewLifecycleOwner, Observer { i ->
                if (!i.toString().isBlank()) {
                    v.findViewById<TextView>(R.id.form_insurance_value).setText(i.toString())
                } else {
                    v.findViewById<TextView>(R.id.form_insurance_value).setText("")
                }
            })

            // Fetched here because the search button and the location observers below all read or
            // watch it.
            val contactViewModel = ViewModelProvider(ccHost).get(CFContactViewModel::class.java)

            // The distance choice is not read back here directly; it shows up through the zip and
            // lon observers registered at the end of this block.
            groupLocation?.setOnClickListener {
                ccHost.hideKeyboard(ccHost, formNameEdit)
                DistanceDialog().show(ccHost.supportFragmentManager, "DistanceDialog")
            }

            progressBarSpecialty = v.findViewById(R.id.progress_bar_specialty)

            progressBarCity = v.findViewById(R.id.progress_bar_city)


            btnSearchGo = v.findViewById(R.id.btn_search_go)
            val btnSearchGoIcon: TextView = v.findViewById(R.id.btn_search_go_icon)
            btnSearchGoIcon.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnSearchGoIcon.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-search")
            btnSearchGo?.setOnClickListener {
                // Copy the selected criteria into the contact model and show the results
                contactViewModel.city.value = cityViewModel.selected.value?.name ?: ""
                contactViewModel.specialty.value = specialtyViewModel.selected.value?.code ?: ""
                contactViewModel.name.value = formNameEdit?.text.toString()
                contactViewModel.insurance.value = insuranceViewModel.selected.value?.id
                // Resetting to page 0 makes each new search start from the first page of results.
                contactViewModel.page.value = 0

                val showViewAction = ACShowViewAction(ccHost)
                showViewAction.view = "CFContactResults"
                showViewAction.mode = "push"
                showViewAction.execute()

                // The requery runs after the results view has been pushed, using the criteria
                // copied just above.
                contactViewModel.requery()

                // The analytics parameter keys come from string resources, so the event schema is
                // configured in resources rather than here.
                val params = Bundle()
                params.putString(
                        ccHost.resources.getString(R.string.analytics_event_parameter_specialty),
                        contactViewModel.specialty.value
                )
                params.putString(
                        ccHost.resources.getString(R.string.analytics_event_parameter_name),
                        contactViewModel.name.value
                )
                params.putString(
                        ccHost.resources.getString(R.string.analytics_event_parameter_city),
                        contactViewModel.city.value
                )
                // Zip takes priority over coordinates. For example, with zip "" and both lat and
                // lon set, the event carries the fixed current-location label, not the
                // coordinates. With no zip and no complete lat/lon pair, no location parameter is
                // added.
                if (contactViewModel.zip.value.isNullOrBlank().not()) {
                    params.putString(
                            ccHost.resources.getString(R.string.analytics_event_parameter_location),
                            contactViewModel.zip.value
                    )
                } else if (contactViewModel.lat.value.isNullOrBlank().not() && contactViewModel.lon.value.isNullOrBlank().not()) {
                    params.putString(
                            ccHost.resources.getString(R.string.analytics_event_parameter_location),
                            ccHost.resources.getString(R.string.analytics_event_value_curr_location)
                    )
                }
                val eventName = ccHost.resources.getString(R.string.analytics_event_search_providers)
                ccHost.customFirebaseEvent(eventName, params)
            }

            btnViewFavs = v.findViewById(R.id.btn_view_favs)
            val btnViewFavsIcon: TextView = v.findViewById(R.id.btn_view_favs_icon)
            btnViewFavsIcon.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnViewFavsIcon.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-heart")
            // Logs the favorites event before navigating. The event is sent with no parameters.
            btnViewFavs?.setOnClickListener {
                val eventName = ccHost.resources.getString(R.string.analytics_event_view_favs)
                ccHost.customFirebaseEvent(eventName, null)
                ccHost.hideKeyboard(ccHost, formNameEdit)
                val showViewAction = ACShowViewAction(ccHost)
                showViewAction.view = "CFFavorites"
                showViewAction.mode = "push"
                showViewAction.execute()
            }

            btnMainMenu = v.findViewById(R.id.btn_main_menu)
            val btnMainMenuIcon: TextView = v.findViewById(R.id.btn_main_menu_icon)
            btnMainMenuIcon.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnMainMenuIcon.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")
            // Returns to the root of the host's navigation stack instead of pushing a view.
            btnMainMenu?.setOnClickListener {
                ccHost.hideKeyboard(ccHost, formNameEdit)
                ccHost.popToRoot()
            }

            // Only longitude is tested: any non-blank value shows the use-location text, whatever
            // latitude holds.
            contactViewModel.lon.observe(viewLifecycleOwner, Observer { l ->
                if (l.isNullOrBlank()) {
                    valueLocation?.text = ""
                } else {
                    valueLocation?.text = ccHost.getText(R.string.use_location)
                }

            })

            // Both this observer and the one above write the same label, so whichever value
            // changes last decides what is shown. For example, a zip set after lon replaces the
            // use-location text with the zip.
            contactViewModel.zip.observe(viewLifecycleOwner, Observer { z ->
                valueLocation?.text = z
            })

        }

        return v
    }

    /**
     * Runs on every resume, including a return from the results view, so earlier selections never
     * carry over. Clearing the shared ViewModels also triggers the observers above, which blank
     * their labels.
     */
    override fun onResume() {
        super.onResume()
        // Reset all search criteria whenever the screen comes back
        ccHost?.let {
            val specialtyViewModel = ViewModelProvider(it).get(CFSpecialtyViewModel::class.java)
            specialtyViewModel.clear()

            val cityViewModel = ViewModelProvider(it).get(CFCityViewModel::class.java)
            cityViewModel.clear()

            val insuranceViewModel = ViewModelProvider(it).get(CFInsuranceViewModel::class.java)
            insuranceViewModel.clear()

            val contactViewModel = ViewModelProvider(it).get(CFContactViewModel::class.java)
            contactViewModel.clear()
        }
    }

    /**
     * The screen view is reported on each start, not once per fragment instance.
     */
    override fun onStart() {
        super.onStart()
        ccHost?.let {
            val eventName = it.getString(R.string.analytics_screen_find_a_doctor)
            it.firebaseScreen(eventName)
        }
    }
}
