package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.json.JsonableBase

/**
 * A content image: its id and file extension, stored as cc/<lang>/img/<iid>.<ext>.
 */
class CCAPIImageDef : JsonableBase() {
    var iid: Int = 0
    var ext: String? = null
}
