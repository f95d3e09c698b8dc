package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/** One page of a tutorial: its title, message and image file. */
class ACViewPage() : JsonableBase() {
    var title: String? = null
    var message: String? = null
    var image_and: String? = null

    constructor(jso: JSONObject) : this() {
        fromJSON(jso)
    }
}
