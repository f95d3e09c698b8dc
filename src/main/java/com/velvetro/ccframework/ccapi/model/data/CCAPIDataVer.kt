package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * The content version of one language, read from cc/<lang>/ver.json. Besides the version itself
 * it names the menus and onboarding groups of that version; a menu or group id of 0 means none.
 */
class CCAPIDataVer() : JsonableBase() {
    var id: Int = 0
    /** Release status such as "70_RELEASED"; see the VER_ constants of CCAPIDataLanguage. */
    var status: String = ""
    var major: Int = 0
    var minor: Int = 0
    var rev: Int = 0
    var modified: Long = 0
    /** Menu id of the main tile menu. */
    var nav_menu: Int = 0
    /** Onboarding group shown on first launch. */
    var onboard_group: Int = 0
    /** Onboarding group shown once after an update to this version. */
    var update_onboard_group: Int = 0
    /** Menu id of the notification settings, 0 when notifications are off. */
    var notifications_menu: Int = 0

    constructor(jso: JSONObject) : this() {
        fromJSON(jso)
    }
}
