/*
 * Reads and writes a provider record as JSON. The JSONObject constructor runs fromJSON, which
 * calls the base fromJSONShallow and then maps the "type" string to a ProviderType. toJSON adds
 * the type string to toJSONShallow's result. Exceptions in either direction are printed and
 * swallowed, and toJSON then returns an empty JSONObject.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class SCEProvider: JsonableBase {

    enum class ProviderType (private val stringValue: String, private val intValue: Int) {
        PRIMARYCARE("PrimaryCare", 0),
        DENTIST("Dentist", 1);

        /**
         * This string is both what toJSON writes and what fromJSON matches against, so the two
         * stay in step.
         */
        override fun toString(): String {
            return this.stringValue
        }
    }

    companion object {
        const val TAG = "SCEProvider"
        const val PROP_TYPE = "type"
    }

    var type: ProviderType? = null
    var name: String? = null
    var phone: String? = null

    constructor(): super()

    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }

    public override fun fromJSON(jso: JSONObject) {
        try {
            this.fromJSONShallow(jso)
            //type
            if (jso.has(PROP_TYPE)) {
                // An unrecognized type string is only logged, and type keeps its previous value.
                when (jso.getString(PROP_TYPE)) {
                    ProviderType.PRIMARYCARE.toString() -> {this.type = ProviderType.PRIMARYCARE}
                    ProviderType.DENTIST.toString() -> {this.type = ProviderType.DENTIST}
                    else -> {Log.e(TAG, "Error setting provider fromJson(): ${jso.getString(PROP_TYPE)}")}
                }
            }
        } catch (ex:Exception) {
            ex.printStackTrace()
        }
    }

    public override fun toJSON(): JSONObject {
        try {
            return super.toJSONShallow().apply {
                // A null type is passed as a null value, which org.json's put treats as removing
                // the key.
                this.put(PROP_TYPE, this@SCEProvider.type?.toString())
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return JSONObject()
    }


}
