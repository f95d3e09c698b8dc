package com.velvetro.ccframework.symptomchecker.data.encounter

import android.content.Context
import com.velvetro.acframework.json.JsonableBase

/**
 * The user's pharmacy, stored beside the health profiles. An empty name means no pharmacy is
 * stored.
 */
class SCEPharmacy : JsonableBase {

    var name: String = ""
    var phone: String = ""

    constructor() : super()

    ////////////////////
    // Caching
    ////////////////////

    fun load(ctx: Context) {
        // Uses directory "userdata" and file "pharmacy.json"; save writes the same pair.
        super.load(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME + JSON_EXT)
    }

    fun save(ctx: Context) {
        super.save(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME + JSON_EXT)
    }

    companion object {
        const val TAG = "SCEPharmacy"

        // Caching names

        const val CACHE_DIR_NAME = "userdata"
        const val CACHE_FILE_NAME = "pharmacy"
    }
}
