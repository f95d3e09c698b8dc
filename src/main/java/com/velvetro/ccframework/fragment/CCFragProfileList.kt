/*
 * Shows the health profiles saved on the host and lets the user open one, add a new one or open
 * the privacy policy. onCreateView loads a fresh SCEHealthProfileList from the host and turns each
 * profile into a CCRowData that carries the profile object. The adapter's click handler reads that
 * object back and pushes a CCFragProfile for it. All wiring happens only when ccHost is available;
 * otherwise the inflated layout is returned with no data or listeners.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCProfileListAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList

class CCFragProfileList : CCBaseFragment() {
	/**
	 * Rebuilt on every onCreateView, so returning to this screen reloads the stored profiles.
	 */
	internal var healthProfileList: SCEHealthProfileList? = null
	internal var adapter : CCProfileListAdapter? = null
	private var btnPrivacyPolicy : LinearLayout? = null
	private var btnPrivacyPolicyIcon : TextView? = null
	private var privacyPolicyUrl	: String? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		val view = inflater.inflate(R.layout.ac_frag_profile_list, container, false)
		val ccHost = this.ccHost
		if (ccHost != null)
		{

			title = ccHost.getString(R.string.title_profiles)

			// Read once at view creation; null when the host has no app config or no URL is set,
			// and the click handler below uses whatever value was stored here.
			privacyPolicyUrl = ccHost.ccAppConfig?.privacy_policy_url

			val rv = view.findViewById<RecyclerView>(R.id.list)
			val lvGroup = view.findViewById<LinearLayout>(R.id.group_list)
			val btnAddPerson : LinearLayout  = view.findViewById(R.id.btn_add)
			val addPersonIcon : TextView = view.findViewById(R.id.btn_add_icon)
			val addPersonText = view.findViewById<TextView>(R.id.btn_add_text)

			btnPrivacyPolicy = view.findViewById(
				R.id.btn_privacy_policy);
			btnPrivacyPolicyIcon = view.findViewById(
				R.id.btn_privacy_policy_icon);

			healthProfileList = SCEHealthProfileList()
			healthProfileList?.load(ccHost)

			// A missing list counts as zero profiles, which skips the adapter and the list group
			// entirely.
			val profileCount : Int = healthProfileList?.size() ?: 0
			if (profileCount > 0)
			{
				adapter = CCProfileListAdapter(inflater, ccHost)
				{

					// A row whose object is not a SCEHealthProfile, or a profile with no id, opens
					// CCFragProfile with id "0".
					val health: SCEHealthProfile? = it.getObject() as? SCEHealthProfile
					val profileId: String = health?.id ?: "0"

					val form = CCFragProfile()
					form.setHealthProfileId(profileId)
					ccHost.showFragment(
						form,
						ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
					)

				}
				val items = healthProfileList?.profiles
				var rows : ArrayList<CCRowData> = arrayListOf()
				items?.forEach {
					// Profiles without a name show an empty label, and the row id comes from the
					// profile id's hash, so equal ids give equal row ids.
					val row = CCRowData(it.name ?: "", it.id.hashCode())
					row.setObject(it)
					rows.add(row)
				}
				adapter?.setRowValues(rows)

				rv.adapter = adapter
				val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
				rv.addItemDecoration(dividerItemDecoration)

				// The list group is only switched to visible here, and the add button's label
				// changes from its layout default only when profiles exist.
				lvGroup.visibility = View.VISIBLE
				addPersonText.text = ccHost.getString(R.string.btn_create_another_profile)

			}

			addPersonIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
			addPersonIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-user-plus")

			// No profile id is set, so CCFragProfile opens without an existing profile.
			btnAddPerson.setOnClickListener {
				val form = CCFragProfile()
				ccHost.showFragment(form, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
			}

			btnPrivacyPolicyIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
			btnPrivacyPolicyIcon?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-info-circle")

			btnPrivacyPolicy?.setOnClickListener {
				val act = ACOpenURLAction(ccHost)
				act.url = privacyPolicyUrl
				act.execute()
			}

		}

		return view
	}

	override fun onStart() {
		super.onStart()
		firebaseScreenView(ccHost?.getString(R.string.analytics_screen_health_profiles))
	}

	companion object {
		private val TAG = "CCFragProfileList"
		const val VIEW_NAME = "CCHealthProfiles";
	}
}
