package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * An image page (image<id>.json): a first-aid topic or a picture shown with a care guide. imageref
 * is the image file's name under sc/<lang>/.
 *
 * The fields are read from the top level, or from the object named after the file ("image" for
 * "image12.json") when the file wraps them, as topic files do under "topic".
 */
class SCImage(jso: JSONObject, val fileName: String) : JsonableBase() {

    var id: String? = null
    var title: String? = null
    var text: String? = null
    var imageref: String? = null
    var copyright: String? = null

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso.optJSONObject(fileName.takeWhile { it.isLetter() }) ?: jso)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
