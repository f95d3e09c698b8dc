package com.velvetro.ccframework.adapter.cc

import com.velvetro.acframework.data.ACViewPage
import com.velvetro.acframework.fragment.ACTutorialPageAdapter
import com.velvetro.acframework.fragment.ACTutorialPageFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.fragment.onboarding.CCAppOnboardingPageFragment

/**
 * Pages of an app onboarding group. The pages are CCAppOnboardingPageFragments, so their images
 * load from the CCAPI content (cc/<lang>/img/) instead of config/tutorial/.
 */
class CCAppOnboardingAdapter(host: CCHostActivity, onboards: List<ACViewPage>) : ACTutorialPageAdapter(host, onboards) {

    override fun makePage(): ACTutorialPageFragment {
        return CCAppOnboardingPageFragment()
    }
}
