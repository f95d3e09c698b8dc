/*
 * Builds the symptom problem screen for one topic: it shows the topic's definition list, a
 * horizontal strip of its images, and four choice buttons that each push another fragment onto the
 * host. setSCTopic must run before the view is created, because onCreateView reads mTopic and
 * returns no view when it is null. The view is built only when the fragment is attached to a
 * ccHost, which supplies the encounter, content provider, strings, icons and navigation. Each
 * click handler logs an analytics event first and then navigates. The topic is passed to the
 * related care guides screen and its id to the causes screen.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.sc.CCImageAdapter
import com.velvetro.ccframework.adapter.sc.CCIsThisAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCImage
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETopicStub
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView

class CCFragProblem : CCBaseFragment() {

	private var defList: ExpandableHeightListView? = null
	private var msgTop : TextView? = null
	/**
	 * Set only through setSCTopic. It stays null until then, and a null value makes onCreateView
	 * return no view at all.
	 */
	private var mTopic: SCTopic? = null
	private var encounter : SCEEncounter? = null

	private var btnYesIcon : TextView? = null
	private var btnNoIcon : TextView? = null
	private var btnSkipIcon : TextView? = null
	private var btnCausesIcon : TextView? = null

	private var btnSkipDisclosure : TextView? = null
	private var btnCausesDisclosure : TextView? = null

	private var btnYes : LinearLayout? = null
	private var btnNo : LinearLayout? = null
	private var btnSkip : RelativeLayout? = null
	private var btnCauses : RelativeLayout? = null

	private var adapter : CCIsThisAdapter? = null

	private var mRecyclerView: RecyclerView? = null
	private var mLayoutManager: RecyclerView.LayoutManager? = null
	/**
	 * Kept across view recreations, so onCreateView clears it before refilling it. Without the
	 * clear, images would be listed twice after the view is recreated.
	 */
	private var mDataset: MutableList<SCImage> = mutableListOf()
	private var mAdapter: RecyclerView.Adapter<*>? = null

	private var imageGroup : LinearLayout? = null

	override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
		super.onCreateView(inflater,container,savedInstanceState)

		// Inflated before the topic check. When the topic is missing, this view is thrown away and
		// null is returned.
		val view = inflater.inflate(R.layout.ac_frag_problem,container,false)

		if (mTopic == null) {
			Log.e(TAG, "onCreateView() : mTopic was null")
			return null
		}

		// Without a ccHost the plain layout is returned with nothing bound and no listeners set.
		val host = ccHost ?: return view

		encounter = host.encounter

		// Records this topic on the encounter as a "symptom" view each time the view is created,
		// using empty strings when the id or title is null.
		encounter?.topicViewed(SCETopicStub(mTopic?.id ?: "", mTopic?.title ?: "", "symptom"))

		title = mTopic?.title ?: ""

		// A topic with no definition or details gets an empty list, so the definition list simply
		// shows no rows.
		val details = mTopic?.definition?.details ?: ArrayList()

		adapter = CCIsThisAdapter(inflater, details)

		defList = view.findViewById(R.id.lst_isthis)
		msgTop = view.findViewById(R.id.msg_top)
		btnYesIcon = view.findViewById(R.id.btn_yes_icon)
		btnNoIcon = view.findViewById(R.id.btn_no_icon)
		btnSkipIcon = view.findViewById(R.id.btn_skip_icon)
		btnCausesIcon = view.findViewById(R.id.btn_causes_icon)

		btnSkipDisclosure = view.findViewById(R.id.btn_skip_disclosure)
		btnCausesDisclosure = view.findViewById(R.id.btn_causes_disclosure)
		btnYes = view.findViewById(R.id.btn_yes)
		btnNo = view.findViewById(R.id.btn_no)
		btnSkip = view.findViewById(R.id.btn_skip)
		btnCauses = view.findViewById(R.id.btn_causes)
		imageGroup = view.findViewById(R.id.image_group)

		encounter?.let {
			msgTop?.text = host.getFlexibleString(R.array.with_context_is_this,it)
		}

		defList?.adapter = adapter
		// Expanded so the list takes the height of all its rows inside the surrounding layout.
		defList?.isExpanded = true

		mDataset.clear()

		// Images the content provider cannot resolve are skipped
		mTopic?.images?.forEach {
			// An image with a null id is looked up as "0". When scContentProvider itself is null,
			// every lookup yields null, so the dataset stays empty and the image group is hidden.
			mDataset.add(host.scContentProvider?.getImage(it.id ?: "0") ?: return@forEach)
		}

		// Example: a topic with three image stubs that all fail to resolve leaves the dataset at
		// size 0, so the whole image section is removed from the layout.
		if (mDataset.size == 0) {
			imageGroup?.visibility = View.GONE
		}

		mRecyclerView = view.findViewById(R.id.recycler_view)
		mLayoutManager = LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false)
		mRecyclerView?.layoutManager = mLayoutManager
		// The image adapter is attached only when a content provider exists. Otherwise the
		// RecyclerView has no adapter and shows nothing.
		host.scContentProvider?.let {
			mRecyclerView?.adapter = CCImageAdapter(
				mDataset,
				it,
				object : CCImageAdapter.OnItemClickListener {
					override fun onItemClick(mImage: SCImage) {
						firebaseEvent("view_image",
							"image_title" to mImage.title,
							"image_id" to mImage.id,
							"care_guide" to mTopic?.title,
							"care_guide_id" to mTopic?.id,
							"age_group" to encounter?.getAgeGroupLabel()
						)
						// Opens the tapped image as a special topic of type "specialtopic-fa",
						// keyed by the image id rather than the topic id.
						val action = ACShowViewAction(host)
						action.template = "specialtopic"
						action.title = mImage.title

						val dest = CCFragSpecialTopic()
						dest.resource = mImage.id
						dest.type = "specialtopic-fa"
						dest.setAnalyticsScreen(host.getString(R.string.analytics_screen_image_topic))
						dest.showViewAction = action
						host.showFragment(dest, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
					}
				}
			)
		}



		// These views display icon glyphs, so they need this typeface for the strings set below to
		// render as icons.
		btnYesIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
		btnNoIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
		btnSkipIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
		btnCausesIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
		btnSkipDisclosure?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
		btnCausesDisclosure?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")

		btnSkipDisclosure?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
		btnCausesDisclosure?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")



		btnYesIcon?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-check-square")
		btnNoIcon?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-exclamation-triangle")
		btnSkipIcon?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-home")
		btnCausesIcon?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-info-circle")

		btnYes?.setOnClickListener {
			firebaseEvent("view_what_to_do",
				"age_group" to encounter?.getAgeGroupLabel(),
				"title" to mTopic?.title,
				"id" to mTopic?.id
			)
			// No topic is handed to this fragment here.
			host.showFragment(
				CCFragWhatToDo(),
				ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
			)

		}

		btnSkip?.setOnClickListener {
			firebaseEvent("view_care_advice",
				"age_group" to encounter?.getAgeGroupLabel(),
				"title" to mTopic?.title,
				"id" to mTopic?.id
			)
			val action = ACShowViewAction(host)
			action.template = "careadvice"
			// The pushed screen is titled from a string resource that takes the topic title, with
			// an empty title when the topic has none.
			action.title = host.getFlexibleString(R.string.with_context_care_advice_for, mTopic?.title ?: "")

			val ca = CCFragCareAdvice()
			ca.showViewAction = action
			host.showFragment(
				ca,
				ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
			)
		}

		btnCauses?.setOnClickListener {
			firebaseEvent("view_care_guide_causes",
				"age_group" to encounter?.getAgeGroupLabel(),
				"title" to mTopic?.title,
				"id" to mTopic?.id
			)
			val action = ACShowViewAction(host)
			action.template = "specialtopic"
			action.title = mTopic?.title

			val dest = CCFragSpecialTopic()
			// Same destination class as the image tap, but keyed by the topic id and typed
			// "specialtopic-c".
			dest.resource = mTopic?.id
			dest.type = "specialtopic-c"
			dest.setAnalyticsScreen(host.getString(R.string.analytics_screen_causes_and_more_info))
			dest.showViewAction = action
			host.showFragment(
				dest,
				ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
			)
		}

		// Which No handler is used is decided once, when the view is built. For example, a null
		// altTopic or an empty altTopics list gives a button that only shows a long toast. One or
		// more alternate topics make it push the related care guides screen with this topic.
		if (mTopic?.altTopic?.altTopics.isNullOrEmpty()) {
			btnNo?.setOnClickListener {
				Toast.makeText(
					host,
					host.getString(R.string.toast_no_related_symptoms_found),
					Toast.LENGTH_LONG
				).show()
			}


		} else {
			btnNo?.setOnClickListener {
				firebaseEvent("view_related_care_guides",
					"age_group" to encounter?.getAgeGroupLabel(),
					"title" to mTopic?.title,
					"id" to mTopic?.id
				)
				val dest = CCFragRelatedCareguides()
				dest.mTopic = mTopic
				host.showFragment(
					dest,
					ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
				)
			}
		}

		return view
	}

	/**
	 * Call this before the fragment's view is created. A later call has no effect on a view that
	 * is already built, until that view is recreated.
	 */
	fun setSCTopic(mTopic : SCTopic) {
		this.mTopic = mTopic
	}

	override fun onStart() {
		super.onStart()
		// Runs on every start, so returning to this screen from a pushed fragment logs the screen
		// view again.
		firebaseScreenView(ccHost?.getString(R.string.analytics_screen_problem))
	}

	companion object {
		private val TAG = "ACProblemFrag"
	}

}
