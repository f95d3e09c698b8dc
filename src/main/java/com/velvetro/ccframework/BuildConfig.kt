package com.velvetro.ccframework

/**
 * Build settings of the ccframework. The build type is the same as the app's
 * (info.selfcare.northpointpeds.BuildConfig.BUILD_TYPE).
 */
object BuildConfig {
    const val BUILD_TYPE_NAME = "pub_prod"
}
