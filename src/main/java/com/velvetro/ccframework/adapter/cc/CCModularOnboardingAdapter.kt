/*
 * ViewPager adapter that builds one CCFragModularOnboardingPage per index from the pages held in
 * data. getItem passes each new page the prefsKey, its page data, the total page count and the
 * next-page listener. It also stores the index under "idx" in the fragment arguments. These
 * properties are read when a page is created, so values set afterwards don't reach pages that
 * already exist. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is moved to the
 * resumed state.
 */
package com.velvetro.ccframework.adapter.cc

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.velvetro.ccframework.ccapi.model.view.CCModularOnboarding
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboardingPage

class CCModularOnboardingAdapter( fm: FragmentManager): FragmentStatePagerAdapter(fm,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    var data : CCModularOnboarding? = null
    var nextPageListener: CCFragModularOnboarding.NextPageListener? = null
    var prefsKey: String? = null

    companion object {
        private val TAG = "ModOnboardingAdapter"
    }
    /**
     * When data is null the page gets only prefsKey and its idx argument.
     */
    override fun getItem(index: Int): Fragment {
        var f = CCFragModularOnboardingPage()
        f.prefsKey = prefsKey
        data?.let {
             f.setData(it.pages.get(index))
             f.setNumPages(it.size)
            nextPageListener?.let{
                f.setNextPageListener(it)
            }

        }
        val bundle = Bundle()
        bundle.putInt("idx", index)
        f.arguments = bundle
        return f
    }

    override fun getCount(): Int {
        // Null data gives zero pages; otherwise the count is data.size, the same total passed to
        // each page.
        return if(data == null) 0 else data?.size ?: 0
    }
}
