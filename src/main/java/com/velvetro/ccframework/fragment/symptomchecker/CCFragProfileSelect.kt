/*
 * Builds the symptom checker's entry screen. The user either picks a saved health profile or sets
 * an age group and gender by hand, and either path leads to the symptom browser. onCreateView
 * clears the host's encounter, wires the views and click handlers, and binds any saved profiles to
 * the grid. The segmented-control methods keep each button's selected state, its text colour and
 * the working fields workingGender and workingIsPeds in step. Every path to the browser builds a
 * new SCEEncounter, stores it on the host and pushes CCFragSymptomBrowser; reload and onResume
 * each load a fresh profile list from storage.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.sc.CCProfileBtnAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.CCFragProfileModal
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragSymptomsInstructions
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView

class CCFragProfileSelect : CCBaseFragment() {


	private var msgTop: TextView? = null
	private var msgBottom: TextView? = null

	private var btnSegmentedControlAdult: TextView? = null
	private var btnSegmentedControlChild: TextView? = null
	private var segmentedControlAge: LinearLayout? = null

	private var btnSegmentedControlMale: TextView? = null
	private var btnSegmentedControlFemale: TextView? = null
	private var btnSegmentedControlAny: TextView? = null

	private var iconBtnCheckSymptoms: TextView? = null
	private var iconBtnCreateProfile: TextView? = null // Circle Plus: fa-plus-circle , Person icon: fa-user-plus
	private var txtBtnCreateProfile: TextView? = null
	private var btnCheckSymptoms: LinearLayout? = null
	private var btnCreateProfile: LinearLayout? = null
	internal var listProfiles: ExpandableHeightGridView? = null

	private var iconBtnSymptomsInstructions: TextView? = null
	private var btnSymptomsInstructions: LinearLayout? = null

	internal var adapter: CCProfileBtnAdapter? = null
	internal var healthProfileList: SCEHealthProfileList? = null

	/**
	 * Stays null until onCreateView calls segmentedSelectAny; the check-symptoms handler maps a
	 * null value to ANY anyway.
	 */
	internal var workingGender: SCEHealthProfile.GenderType? = null
	/**
	 * Starts true. In a peds host the age control is never wired, so the manual path always sends
	 * CHILD. In a non-peds host onCreateView calls segmentedSelectAdult, which sets this to false
	 * before any tap.
	 */
	internal var workingIsPeds = true


	/**
	 * Returns the companion TAG, so every instance shares one back-stack tag.
	 */
	override val backstackTag: String get() {
		return TAG
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		super.onCreateView(inflater, container, savedInstanceState)

		val v = inflater.inflate(R.layout.ac_frag_select_profile_age_gender, container, false)

		// The local copy is smart-cast to non-null for the whole block and the click lambdas
		// inside it. If the host is null, no view is looked up or wired, and the bare inflated
		// layout is returned.
		val ccHost = ccHost
		if (ccHost != null) {
			// Any encounter already on the host is dropped each time the view is built; only the
			// click handlers below set a new one.
			ccHost.clearEncounter()
			// The right nav opens the same onboarding file, under the same preference key, that
			// onResume presents automatically.
			ccHost.setRightNavToModOnboarding(ccHost.smOnboardingFilename, "ModSCDontShow", ccHost.getString(R.string.analytics_screen_symptoms_onboarding))

			title = ccHost.getString(R.string.title_symptom_checker)

			msgTop = v.findViewById(R.id.msg_top)
			msgBottom = v.findViewById(R.id.msg_bottom)

			btnSegmentedControlAdult = v.findViewById(R.id.btn_adult)
			btnSegmentedControlChild = v.findViewById(R.id.btn_child)
			segmentedControlAge = v.findViewById(R.id.group_segmented_control_age)

			btnSegmentedControlMale = v.findViewById(R.id.btn_male)
			btnSegmentedControlFemale = v.findViewById(R.id.btn_female)
			btnSegmentedControlAny = v.findViewById(R.id.btn_any)

			iconBtnCheckSymptoms = v.findViewById(R.id.btn_check_symptoms_icon)
			iconBtnCreateProfile = v.findViewById(R.id.btn_create_profile_icon)
			txtBtnCreateProfile = v.findViewById(R.id.btn_create_profile_text)
			btnCheckSymptoms = v.findViewById(R.id.btn_check_symptoms)
			btnCreateProfile = v.findViewById(R.id.btn_create_profile)
			listProfiles = v.findViewById(R.id.list_select_profile)

			iconBtnSymptomsInstructions = v.findViewById(R.id.btn_symptoms_instructions_icon)
			btnSymptomsInstructions = v.findViewById(R.id.btn_symptoms_instructions)

			// Each of the three icon views gets the "fontawesome" typeface first, then its glyph
			// text from getIcon, so the glyph renders in that font.
			if (iconBtnCheckSymptoms != null) {
				iconBtnCheckSymptoms!!.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
			}
			if (iconBtnCheckSymptoms != null) {
				iconBtnCheckSymptoms!!.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-circle-right")
			}

			if (iconBtnCreateProfile != null) {
				iconBtnCreateProfile!!.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
			}
			if (iconBtnCreateProfile != null) {
				iconBtnCreateProfile!!.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-user-plus")
			}

			if (iconBtnSymptomsInstructions != null) {
				iconBtnSymptomsInstructions!!.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
			}
			if (iconBtnSymptomsInstructions != null) {
				iconBtnSymptomsInstructions!!.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-info-circle")
			}

			// The adapter is always created, but it is attached to the grid only when at least one
			// profile loads. With zero profiles the grid has no adapter and keeps its layout text.
			adapter = CCProfileBtnAdapter(inflater)
			healthProfileList = SCEHealthProfileList()
			if (healthProfileList != null) {
				healthProfileList!!.load(ccHost)
			}
			if (healthProfileList != null && healthProfileList!!.size() > 0) {
				showViewsForExistingProfiles()
				if (listProfiles != null) {
					listProfiles!!.isFocusable = false
				} // Force ListView items to be not-clickable (pass clicks through to parent)
				if (listProfiles != null) {
					listProfiles!!.isExpanded = true
				} // Force ListView to be fully expanded
				if (listProfiles != null) {
					listProfiles!!.adapter = adapter
				}
				if (adapter != null) {
					adapter!!.list = healthProfileList!!.profiles
				}
			}

			if (btnCheckSymptoms != null) {
				// Manual path with no profile. For example, in a peds host with Female tapped, the
				// encounter gets CHILD and FEMALE.
				btnCheckSymptoms!!.setOnClickListener {
					val encounter = SCEEncounter(ccHost)
					encounter.setAge(if (workingIsPeds) SCEEncounter.AgeGroup.CHILD else SCEEncounter.AgeGroup.ADULT)
					encounter.setGender(workingGender ?: SCEHealthProfile.GenderType.ANY)
					ccHost.encounter = encounter

					ccHost.showFragment(CCFragSymptomBrowser(), ACTransactionConfig(ACBaseFragment.NavMode.PUSH))

					// Logged with the no-profile value, which tells it apart from the grid path's
					// profile value.
					firebaseEvent("check_symptoms", "profile" to ccHost.getString(R.string.analytics_event_value_no_profile))
				}
			}

			if (btnCreateProfile != null) {
				// Unlike the grid's incomplete-profile path, this modal is given no
				// healthProfileId, only this fragment as returnToFrag.
				btnCreateProfile!!.setOnClickListener {
					val modal = CCFragProfileModal()
					modal.returnToFrag = this@CCFragProfileSelect
					// Presented as an overlay that slides up in and slides down out on pop, while
					// the screen underneath uses dont_move in both directions.
					ccHost.showFragment(modal, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY, com.velvetro.acframework.R.animator.frag_slide_up, com.velvetro.acframework.R.animator.dont_move, com.velvetro.acframework.R.animator.dont_move, com.velvetro.acframework.R.animator.frag_slide_out_down))
				}
			}

			// Runs before the listeners are attached, so every fresh view starts with Any selected
			// and workingGender set to ANY.
			segmentedSelectAny()
			if (btnSegmentedControlMale != null) {
				btnSegmentedControlMale!!.setOnClickListener { segmentedSelectMale() }
			}
			if (btnSegmentedControlFemale != null) {
				btnSegmentedControlFemale!!.setOnClickListener { segmentedSelectFemale() }
			}
			if (btnSegmentedControlAny != null) {
				btnSegmentedControlAny!!.setOnClickListener { segmentedSelectAny() }
			}

			if (btnSymptomsInstructions != null) {
				btnSymptomsInstructions!!.setOnClickListener {
					ccHost.hideRightNav()

					firebaseEvent("select_symptoms_instructions")

					// If the content provider is null, menu stays null and the instructions
					// fragment is pushed without setMenu being called.
					val contentProvider = ccHost.scContentProvider
					val menu = contentProvider?.getSupplementalCCAPIMenu(ccHost.getString(R.string.title_symptoms_instructions), ccHost.isPeds)

					val instructionsFrag = CCFragSymptomsInstructions()
					if (menu != null) {
						instructionsFrag.setMenu(menu)
					}
					ccHost.showFragment(instructionsFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
				}
			}

			// The age control is shown and wired only in a non-peds host, and Adult is preselected
			// there. A peds host hides it and keeps workingIsPeds true.
			if (!ccHost.isPeds) {
				showViewsForFullAge()
				segmentedSelectAdult()
				if (btnSegmentedControlAdult != null) {
					btnSegmentedControlAdult!!.setOnClickListener { segmentedSelectAdult() }
				}
				if (btnSegmentedControlChild != null) {
					btnSegmentedControlChild!!.setOnClickListener { segmentedSelectChild() }
				}
			}

			if (listProfiles != null) {
				// Tapping a profile in the grid either starts an encounter from that profile or
				// opens the modal for it.
				listProfiles!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, rowid ->
					// Get the object
					val profile = adapter?.getProfile(position)

					// A complete profile leads to the browser. A null or incomplete profile falls
					// to the else branch and opens the edit modal.
					if (profile != null && profile.isComplete) {
						// In a peds host, a profile aged 18 or older is refused with a toast and
						// no encounter is made. For example, ageInYears 18 is rejected and 17
						// passes.
						if (ccHost.isPeds && profile.ageInYears >= 18) {
							// Adult profiles cannot be used for peds app
							Toast.makeText(ccHost, ccHost.getString(R.string.toast_adult_profile_cant_be_used_in_peds_app), Toast.LENGTH_LONG).show()
						} else {
							val encounter = SCEEncounter(ccHost)
							// The age group is set from whole years first and then the exact age
							// from days, so both values reach the encounter. A profile aged
							// exactly 18 gets ADULT, as the peds check above counts it.
							encounter.setAge(if (profile.ageInYears < 18) SCEEncounter.AgeGroup.CHILD else SCEEncounter.AgeGroup.ADULT)
							encounter.setAge(profile.ageInDays)
							// A profile with no gender is sent as ANY, matching the manual path's
							// fallback.
							encounter.setGender(profile.gender ?: SCEHealthProfile.GenderType.ANY)
							encounter.name = profile.name
							// The profile's id and self flag are copied so the encounter stays
							// tied to the saved profile.
							encounter.healthProfileId = profile.id
							encounter.isHealthProfileIsSelf = profile.isSelf
							ccHost.encounter = encounter

							ccHost.showFragment(CCFragSymptomBrowser(), ACTransactionConfig(ACBaseFragment.NavMode.PUSH))

							firebaseEvent("check_symptoms", "profile" to ccHost.getString(R.string.analytics_event_value_profile))
						}
					} else {
						val modal = CCFragProfileModal()
						modal.returnToFrag = this@CCFragProfileSelect
						// When the adapter returns no profile, the modal receives the id "0".
						modal.healthProfileId = profile?.id ?: "0"
						ccHost.showFragment(modal, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY, com.velvetro.acframework.R.animator.frag_slide_up, com.velvetro.acframework.R.animator.dont_move, com.velvetro.acframework.R.animator.dont_move, com.velvetro.acframework.R.animator.frag_slide_out_down))
					}
				}
			}
		}

		return v
	}


	// show the profile list | change Bottom msg and create-profile button text
	private fun showViewsForExistingProfiles() {
		// Each view is null-checked, so a layout without one of these ids skips that step. If
		// ccHost is null, the texts are set from a null string.
		if (listProfiles != null) {
			listProfiles!!.visibility = View.VISIBLE
		}

		if (msgBottom != null) {
			msgBottom!!.text = ccHost?.getString(R.string.tagline_or_select_profile)
		}

		if (txtBtnCreateProfile != null) {
			txtBtnCreateProfile!!.text = ccHost?.getString(R.string.btn_create_another_profile)
		}
	}


	// show the Age segmented control | set Top msg (tagline)
	private fun showViewsForFullAge() {
		if (segmentedControlAge != null) {
			segmentedControlAge!!.visibility = View.VISIBLE
		}

		if (msgTop != null) {
			msgTop!!.text = ccHost?.getString(R.string.tagline_profile_select)
		}
	}


	/**
	 * The gender methods share one pattern: the chosen button becomes selected with
	 * primaryContrast text, the other two become unselected with primary text, and then
	 * workingGender is set. With a null host nothing changes, not even workingGender.
	 */
	protected fun segmentedSelectMale() {
		val ccHost = ccHost
		if (ccHost != null) {
			if (btnSegmentedControlMale != null) {
				btnSegmentedControlMale!!.isSelected = true
			}
			if (btnSegmentedControlFemale != null) {
				btnSegmentedControlFemale!!.isSelected = false
			}
			if (btnSegmentedControlAny != null) {
				btnSegmentedControlAny!!.isSelected = false
			}

			if (btnSegmentedControlMale != null) {
				btnSegmentedControlMale!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryContrast))
			}
			if (btnSegmentedControlFemale != null) {
				btnSegmentedControlFemale!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primary))
			}
			if (btnSegmentedControlAny != null) {
				btnSegmentedControlAny!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primary))
			}

			workingGender = SCEHealthProfile.GenderType.MALE
		}
	}


	/**
	 * Same pattern as segmentedSelectMale, with Female as the chosen button and FEMALE as the
	 * stored value.
	 */
	protected fun segmentedSelectFemale() {
		val ccHost = ccHost
		if (ccHost != null) {
			if (btnSegmentedControlFemale != null) {
				btnSegmentedControlFemale!!.isSelected = true
			}
			if (btnSegmentedControlMale != null) {
				btnSegmentedControlMale!!.isSelected = false
			}
			if (btnSegmentedControlAny != null) {
				btnSegmentedControlAny!!.isSelected = false
			}

			if (btnSegmentedControlFemale != null) {
				btnSegmentedControlFemale!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryContrast))
			}
			if (btnSegmentedControlMale != null) {
				btnSegmentedControlMale!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primary))
			}
			if (btnSegmentedControlAny != null) {
				btnSegmentedControlAny!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primary))
			}

			workingGender = SCEHealthProfile.GenderType.FEMALE
		}
	}


	/**
	 * Same pattern with Any as the chosen button. It runs once during onCreateView, so it also
	 * sets the initial state.
	 */
	protected fun segmentedSelectAny() {
		val ccHost = ccHost
		if (ccHost != null) {
			if (btnSegmentedControlAny != null) {
				btnSegmentedControlAny!!.isSelected = true
			}
			if (btnSegmentedControlMale != null) {
				btnSegmentedControlMale!!.isSelected = false
			}
			if (btnSegmentedControlFemale != null) {
				btnSegmentedControlFemale!!.isSelected = false
			}

			if (btnSegmentedControlAny != null) {
				btnSegmentedControlAny!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryContrast))
			}
			if (btnSegmentedControlMale != null) {
				btnSegmentedControlMale!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primary))
			}
			if (btnSegmentedControlFemale != null) {
				btnSegmentedControlFemale!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primary))
			}

			workingGender = SCEHealthProfile.GenderType.ANY
		}
	}


	/**
	 * The age pair follows the gender pattern over two buttons. Adult clears workingIsPeds, so the
	 * manual path sends ADULT.
	 */
	protected fun segmentedSelectAdult() {
		val ccHost = ccHost
		if (ccHost != null) {
			if (btnSegmentedControlAdult != null) {
				btnSegmentedControlAdult!!.isSelected = true
			}
			if (btnSegmentedControlChild != null) {
				btnSegmentedControlChild!!.isSelected = false
			}

			if (btnSegmentedControlAdult != null) {
				btnSegmentedControlAdult!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryContrast))
			}
			if (btnSegmentedControlChild != null) {
				btnSegmentedControlChild!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primary))
			}

			workingIsPeds = false
		}
	}


	/**
	 * Mirror of segmentedSelectAdult: Child becomes selected and workingIsPeds becomes true, so
	 * the manual path sends CHILD.
	 */
	protected fun segmentedSelectChild() {
		val ccHost = ccHost
		if (ccHost != null) {
			if (btnSegmentedControlAdult != null) {
				btnSegmentedControlAdult!!.isSelected = false
			}
			if (btnSegmentedControlChild != null) {
				btnSegmentedControlChild!!.isSelected = true
			}

			if (btnSegmentedControlChild != null) {
				btnSegmentedControlChild!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryContrast))
			}
			if (btnSegmentedControlAdult != null) {
				btnSegmentedControlAdult!!.setTextColor(ContextCompat.getColor(ccHost, R.color.primary))
			}

			workingIsPeds = true
		}
	}


	/**
	 * Loads a fresh profile list from storage. Only when it holds at least one profile does this
	 * show the profile views, attach the adapter, swap in the new list and call
	 * notifyDataSetChanged. With zero profiles none of those views or the adapter are touched, and
	 * only the title is reset.
	 */
	override fun reload() {
		val ccHost = ccHost
		if (ccHost != null) {
			healthProfileList = SCEHealthProfileList()
			if (healthProfileList != null) {
				healthProfileList!!.load(ccHost)
			}
			// A null list counts as size 0, so it takes the same branch as an empty one.
			if ((if (healthProfileList == null) 0 else healthProfileList!!.size()) > 0) {
				showViewsForExistingProfiles()
				if (listProfiles != null) {
					listProfiles!!.isFocusable = false
				} // Force ListView items to be not-clickable (pass clicks through to parent)
				if (listProfiles != null) {
					listProfiles!!.isExpanded = true
				} // Force ListView to be fully expanded
				if (listProfiles != null) {
					listProfiles!!.adapter = adapter
				}
				if (healthProfileList != null) {
					if (adapter != null) {
						adapter!!.list = healthProfileList!!.profiles
					}
				}
				if (adapter != null) {
					adapter!!.notifyDataSetChanged()
				}
			}
			// The title is reset whether or not any profiles loaded.
			ccHost.setTitle(ccHost.getString(R.string.title_symptom_checker))
		}
	}


	/**
	 * Replaces healthProfileList with a freshly loaded list. The adapter is not given this list
	 * here.
	 */
	override fun onResume() {
		super.onResume()

		val ccHost = ccHost
		if (ccHost != null) {
			healthProfileList = SCEHealthProfileList()
			if (healthProfileList != null) {
				healthProfileList!!.load(ccHost)
			}

			// Show the onboarding/getting started screens (if not turned off in settings)
			var prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
			// An absent key counts as true, so the overlay appears on each resume until the key is
			// stored as false. setPrefsKey hands the onboarding fragment that same key.
			if (prefs.getBoolean("ModSCDontShow", true)) { // default to TRUE
				val onboardingFrag = CCFragModularOnboarding()
				onboardingFrag.setData(ccHost.smOnboardingFilename, ccHost)
				onboardingFrag.setPrefsKey("ModSCDontShow")
				onboardingFrag.setAnalyticsScreen(ccHost.getString(R.string.analytics_screen_symptoms_onboarding))
				// Presented as an overlay without custom animators, unlike the profile modal.
				ccHost.showFragment(onboardingFrag, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
			}
		}
	}


	override fun onStart() {
		super.onStart()
		// Logs a screen view on every start. If the host is null, the screen name passed is null.
		firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptoms_age_and_gender))
	}


	companion object {
		/**
		 * Returned by backstackTag for this fragment.
		 */
		const val TAG = "CCFragProfileSelect"
		const val VIEW_NAME = "CCSymptoms"
	}
}
