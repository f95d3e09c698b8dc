/*
 * Shows modular onboarding pages, read from a locale-specific JSON config, in a ViewPager whose
 * adapter moves forward on a next-page click. setData and setPrefsKey store values that
 * onCreateView hands to a new adapter, so they must be called before the view is created. Later
 * calls don't reach an existing adapter. The analytics screen is logged on each start once
 * setAnalyticsScreen has been called.
 */
package com.velvetro.ccframework.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.CCModularOnboardingAdapter
import com.velvetro.ccframework.ccapi.model.view.CCModularOnboarding
import com.velvetro.ccframework.fragment.CCBaseFragment

class CCFragModularOnboarding: CCBaseFragment()
{
    // Variables
    private var prefsKey: String? = null
    
    private var pager: ViewPager? = null
    private var data: CCModularOnboarding? = null
    private var adapter: CCModularOnboardingAdapter? = null
    private var analyticsScreen: String? = null
    
    // Overridden Methods
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)
        // The root of the inflated layout is cast to a ViewPager, and that pager becomes the
        // fragment's view; the view returned by super is not used.
        pager = inflater.inflate( R.layout.ac_frag_mod_onboarding, container, false ) as ViewPager
    
        adapter = CCModularOnboardingAdapter( childFragmentManager )
        adapter?.data = data
        adapter?.prefsKey = prefsKey
        adapter?.nextPageListener = NextPageListener()
        pager?.adapter = adapter
        
        return pager
    }
    
    // Public Methods
    fun setData( fileName: String, ccHost: CCHostActivity )
    {
        // The config folder uses the working locale's ccapi_locale and falls back to en-US when no
        // locale is set, for example config/onboarding/en-US/ followed by fileName.
        data = CCModularOnboarding(
            getFileJSON(ccHost,"config/onboarding/${ccHost.workingAppLocale?.ccapi_locale ?: "en-US"}", fileName ),
            ccHost
        )
    }
    
    fun setPrefsKey( prefsKey: String )
    {
        this.prefsKey = prefsKey
    }
    
    fun setAnalyticsScreen( analyticsScreen: String )
    {
        this.analyticsScreen = analyticsScreen
    }
    
    override fun onStart()
    {
        super.onStart()
        analyticsScreen?.let{ firebaseScreenView(it) }
    }
    
    // Inner Classes
    inner class NextPageListener: View.OnClickListener
    {
        override fun onClick( v: View )
        {
            try
            {
                // Moves forward one page with smooth scrolling. Only an IndexOutOfBoundsException
                // from this call leads to the back press below.
                pager?.setCurrentItem( pager!!.currentItem + 1, true )
            }
            catch( e: IndexOutOfBoundsException )
            {
                // We tried to go past the end, so finish
                ccHost?.onBackPressed()
            }
        }
    }
    
    // Companion
    companion object
    {
        const val TAG = "CCFragModularOnb"
    }
}
