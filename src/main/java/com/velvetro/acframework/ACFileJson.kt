package com.velvetro.acframework

import android.content.Context
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.putFileJSON
import org.json.JSONObject

/** Reads the JSON file of that name from filesDir, or else from the assets. */
fun Context.getFileJson(fileName: String): JSONObject? = getFileJSON(this, fileName)

/** Writes the JSON object to the file of that name in filesDir. */
fun Context.putFileJson(fileName: String, jso: JSONObject) = putFileJSON(this, fileName, jso)
