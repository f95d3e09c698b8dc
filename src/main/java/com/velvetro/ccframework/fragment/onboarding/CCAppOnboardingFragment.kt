/*
 * Builds the onboarding pager's adapter from an onboard group and reports screen and dismissal
 * analytics. makeAdapter returns an adapter only when the host is a CCHostActivity and
 * onboardGroup has been set, so the group must be assigned before the adapter is made.
 * isVersionSpecific switches the event names and adds the group's iid to them.
 */
package com.velvetro.ccframework.fragment.onboarding

import android.util.Log
import com.velvetro.acframework.fragment.ACTutorialFragment
import com.velvetro.acframework.fragment.ACTutorialPageAdapter
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.CCAppOnboardingAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIDataOnboardGroup

class CCAppOnboardingFragment : ACTutorialFragment()
{
	// Properties
	var onboardGroup: CCAPIDataOnboardGroup? = null
	var isVersionSpecific: Boolean = false
	
	// ~~ Overridden Methods ~~
	override fun makeAdapter(): ACTutorialPageAdapter?
	{
		val host: CCHostActivity? = acHost as? CCHostActivity
		var rtn: ACTutorialPageAdapter? = null
		if( host != null )
		{
			if( onboardGroup == null )
				Log.e( TAG, "onboardGroup WAS NULL!!!" )
			else
				Log.e( TAG, "onboradGroup was ${onboardGroup?.name}" )
			
			val group = onboardGroup
			if( group != null )
			{
				// pageCount is set whenever the group exists, so a group with null onboards gives
				// zero pages and no adapter.
				pageCount = group.onboards?.size ?: 0
				group.onboards?.let { rtn = CCAppOnboardingAdapter( host, it ) }
			}
		}
		return rtn
	}
	override fun openAnalytics()
	{
		(acHost as? CCHostActivity)?.firebaseScreen( getString( R.string.analytics_screen_application_onboarding ) )
		
		if( isVersionSpecific )
		{
			acHost?.firebaseEvent( "show_version_onboarding", "onboard_group" to onboardGroup?.iid.toString() )
		}
	}
	
	override fun closeAnalytics()
	{
		// The title is read from the page shown at close. Any exception while reading it is
		// printed and treated as no title, so no dismissal event is sent.
		val title = try{ adapter?.getViewPage( currPage )?.title }
		            catch (e: Exception){ e.printStackTrace(); null }
		
		
		if( title != null )
		{
			if( isVersionSpecific )
				acHost?.firebaseEvent( "dismiss_version_onboarding", "onboard_group" to onboardGroup?.iid.toString(), "title" to title )
			else
				acHost?.firebaseEvent( "dismiss_onboarding", "title" to title )
		}
	}
	
	// ~~ Companion ~~
	companion object
	{
		private const val TAG: String = "CCAppOnbardingFrag"
	}
}
