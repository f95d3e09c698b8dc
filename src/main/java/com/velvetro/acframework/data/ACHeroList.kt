/*
 * Builds a hero list, which is a set of cells from ACCellsBase plus a title and an optional image.
 * It is filled from JSON given at construction, or from a file in the config directory through
 * load.
 */
package com.velvetro.acframework.data

import android.content.Context

import com.velvetro.acframework.ACHostActivity

import org.json.JSONObject

/**
 * Filename:    ACHeroList
 * Project:     ACFramework
 */
class ACHeroList(host: ACHostActivity, jso: JSONObject) : ACCellsBase(host) {

    var title: String?              = null
    /**
     * Without an image, a new icon.png image is made on each read; it is not stored.
     */
    val imageSafe: ACImage
        get() { return image ?: ACImage("icon.png", ACImage.ScaleMode.MODE_NONE) }
    var image: ACImage?             = null
        protected set

    /**
     * Runs after the null initializers above, so the values parsed here are not reset by them.
     */
    init{
        fromJSON(jso)
    }

    fun setImage(imageName: String): ACHeroList {
        this.image = ACImage(imageName, ACImage.ScaleMode.MODE_NONE)
        return this
    }

    fun removeCell(index: Int) {
        cells.removeAt(index)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSON(jso)
            fromJSONShallow(jso)
            if (jso.has(PROP_IMAGE)) {
                image = ACImage(jso.getJSONObject(PROP_IMAGE), ACImage.ScaleMode.MODE_NONE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        private const val TAG = "ACHeroList"
        private const val DIRECTORY = "config"

        val PROP_IMAGE = "image"
    }

    fun load(ctx:Context, fileName:String){
        load(ctx, DIRECTORY, fileName)
    }

}
