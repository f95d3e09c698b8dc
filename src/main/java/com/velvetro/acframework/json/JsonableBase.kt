/*
 * Gives a Jsonable reflective JSON mapping through the JsonUtil functions, and loading from and
 * saving to a JSON file through the asset helpers.
 */
package com.velvetro.acframework.json

import android.content.Context
import android.util.Log
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.putFileJSON
import org.json.JSONObject

abstract class JsonableBase : Jsonable {

    companion object {
        const val JSON_EXT = ".json"
        private const val TAG = "JsonableBase"
    }

    fun toJSONShallow(): JSONObject {
        return toJsonShallow(this) ?: JSONObject()
    }

    fun fromJSONShallow(jso: JSONObject) {
        fromJsonShallow(this, jso)
    }

    override fun toJSON(): JSONObject {

        // Any failure is logged and an empty object is returned, so a partly built result is
        // discarded.
        return try {
            toJson(this) ?: JSONObject()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "${e.message}")
            JSONObject()
        }
    }

    /**
     * Only the shallow pass runs, so the list properties that toJSON writes are not read back.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
        }
    }

    fun load(ctx: Context, directory: String, fileName: String) {
        // When getFileJSON gives null the object is left unchanged.
        getFileJSON(ctx, directory, fileName)?.also { jso ->
            fromJSON(jso)
        }
    }

    fun save(ctx: Context, directory: String, fileName: String) {
        putFileJSON(ctx, directory, fileName, toJSON())
    }

}
