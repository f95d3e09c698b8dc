/*
 * Describes an image by name, with an optional scale mode and an optional render size and color.
 * It is built either from a name or from JSON, and the scale mode is stored as one of the strings
 * none, fit or stretch.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * Filename:    ACImage
 * Project:     ACFramework
 */

class ACImage : JsonableBase {

    var name: String?               = null
    var scaleMode: String?          = null
    var renderWidth: String?        = null
    var renderHeight: String?       = null
    var renderColor: String?        = null

    constructor(name: String, mode: ScaleMode) : super() {
        this.name = name
        setScaleMode(mode)
    }

    constructor(jso: JSONObject, mode: ScaleMode) : super() {
        fromJSON(jso)
        setScaleMode(mode)
    }

    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }

    /**
     * MODE_NONE changes nothing, so a scale mode read from JSON survives, while fit or stretch
     * overwrite it; none is never written here.
     */
    fun setScaleMode(value: ScaleMode): ACImage {
        if (value == ScaleMode.MODE_FIT) {
            scaleMode = MODE_FIT
        } else if (value == ScaleMode.MODE_STRETCH) {
            scaleMode = MODE_STRETCH
        }
        return this
    }

    enum class ScaleMode {
        MODE_NONE,
        MODE_FIT,
        MODE_STRETCH
    }

    companion object {

        val MODE_NONE = "none"
        val MODE_FIT = "fit"
        val MODE_STRETCH = "stretch"
    }

}
