/*
 * A plain code-and-name pair for an organisation whose JSON conversion is left to the inherited
 * shallow helpers. Failures are printed, and toJSON then falls back to an empty object.
 */
package com.velvetro.acframework.data.auth

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class ACOrg : JsonableBase {

    var org_code: String? = null
    var org_name: String? = null

    constructor() {}

    constructor(org_code: String, org_name: String) {
        this.org_code = org_code
        this.org_name = org_name
    }

    //
    // JsonableBase
    //
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {
        try {
            return super.toJSONShallow()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return JSONObject()
    }

}
