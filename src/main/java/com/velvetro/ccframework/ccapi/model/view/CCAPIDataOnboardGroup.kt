package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.data.ACViewPage

/**
 * A group of onboarding pages, read with Gson from cc/<lang>/onboardGroup/<id>.json. Each page
 * has a title, a message and an image file name.
 */
class CCAPIDataOnboardGroup {
    var iid: Int = 0
    var name: String? = null
    var onboards: List<ACViewPage>? = null
}
