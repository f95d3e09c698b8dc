package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * An image that a topic shows under "images". Only the id is kept; the image itself is read from
 * image<id>.json as an SCImage.
 */
class SCTopic_Image(jso: JSONObject) : JsonableBase() {

    var id: String? = null

    init {
        fromJSON(jso)
    }
}
