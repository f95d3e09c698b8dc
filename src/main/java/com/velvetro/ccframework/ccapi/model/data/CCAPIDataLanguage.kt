/*
 * Models one language entry with four release stages (edit, QA, preview, published), each with an
 * integer version id and an optional nested CCAPIDataVerDef. The constructor runs fromJSON, which
 * lets the base-class shallow pass go first and then builds the nested defs. toJSON mirrors that
 * order and leaves out any def that is null. The find methods map a stage status string to that
 * stage's id, modified time or app version string, and map an id back to a status, falling back to
 * 0, null or "0.0.0" when nothing matches.
 */
package com.velvetro.ccframework.ccapi.model.data

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import java.util.Locale
import org.json.JSONObject

class CCAPIDataLanguage(jso: JSONObject) : JsonableBase() {

    companion object {
        private const val TAG: String = "CCAPIDataLanguage"
        /**
         * Stage status strings; the find methods compare against them ignoring case, so "30_qa"
         * selects the QA stage.
         */
        const val VER_PREV = "50_CL_QA"
        const val VER_PUB = "70_RELEASED"
        const val VER_EDIT = "10_EDIT"
        const val VER_QA = "30_QA"

        /**
         * JSON keys of the optional nested version defs, read in fromJSON and written in toJSON
         * only when the def is non-null.
         */
        private val PROP_PUB_VER_DEF: String = "pub_ver_def"
        private val PROP_PREV_VER_DEF: String = "prev_ver_def"
        private val PROP_EDIT_VER_DEF: String = "edit_ver_def"
        private val PROP_QA_VER_DEF: String = "qa_ver_def"
    }

    var lang: String = ""
    var active: Boolean = false
    /**
     * Stage version ids all start at 0, and findVerStatusById treats 0 as a match, so an id of 0
     * resolves to VER_EDIT while edit_ver is still 0.
     */
    var pub_ver: Int = 0
    var prev_ver: Int = 0
    var qa_ver: Int = 0
    var edit_ver: Int = 0

    var pub_ver_def: CCAPIDataVerDef? = null

    var prev_ver_def: CCAPIDataVerDef? = null

    var qa_ver_def: CCAPIDataVerDef? = null

    var edit_ver_def: CCAPIDataVerDef? = null

    /**
     * Recomputed from lang on every read, so it follows later changes to lang.
     */
    val locale: Locale get() = localeFromString(lang)

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // One try covers every step: if a key is present but its value is not a JSON object,
            // getJSONObject throws, the remaining defs are skipped and the exception is only
            // printed.
            fromJSONShallow(jso)

            // A missing key leaves the current def as it was rather than resetting it to null.
            if (jso.has(PROP_PUB_VER_DEF)) {
                val jsonVersionDef: JSONObject = jso.getJSONObject(PROP_PUB_VER_DEF)
                pub_ver_def = CCAPIDataVerDef(jsonVersionDef)
            }

            if (jso.has(PROP_PREV_VER_DEF)) {
                val jsonVersionDef: JSONObject = jso.getJSONObject(PROP_PREV_VER_DEF)
                prev_ver_def = CCAPIDataVerDef(jsonVersionDef)
            }

            if (jso.has(PROP_QA_VER_DEF)) {
                val jsonVersionDef: JSONObject = jso.getJSONObject(PROP_QA_VER_DEF)
                qa_ver_def = CCAPIDataVerDef(jsonVersionDef)
            }

            if (jso.has(PROP_EDIT_VER_DEF)) {
                val jsonVersionDef: JSONObject = jso.getJSONObject(PROP_EDIT_VER_DEF)
                edit_ver_def = CCAPIDataVerDef(jsonVersionDef)
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            if (pub_ver_def != null) {
                jso.put(PROP_PUB_VER_DEF, pub_ver_def!!.toJSON())
            }

            if (prev_ver_def != null) {
                jso.put(PROP_PREV_VER_DEF, prev_ver_def!!.toJSON())
            }

            if (qa_ver_def != null) {
                jso.put(PROP_QA_VER_DEF, qa_ver_def!!.toJSON())
            }

            if (edit_ver_def != null) {
                jso.put(PROP_EDIT_VER_DEF, edit_ver_def!!.toJSON())
            }

            return jso

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Reached only when serialising throws, so callers get an empty object instead of an
        // exception.
        return JSONObject()
    }

    fun findVerIdByStatus(status: String): Int {
        var ver = 0
        // Unknown statuses fall through to the else branch and return 0, the same value as an
        // unset id.
        if (status.equals(CCAPIDataLanguage.VER_EDIT, true)) {
            ver = edit_ver
            Log.i(TAG, "findVerIdByStatus() returning edit_ver $edit_ver")
        } else if (status.equals(CCAPIDataLanguage.VER_QA, true)) {
            ver = qa_ver
            Log.i(TAG, "findVerIdByStatus() returning qa_ver $qa_ver")
        } else if (status.equals(CCAPIDataLanguage.VER_PREV, true)) {
            ver = prev_ver
            Log.i(TAG, "findVerIdByStatus() returning prev_ver $prev_ver")
        } else if (status.equals(CCAPIDataLanguage.VER_PUB, true)) {
            ver = pub_ver
            Log.i(TAG, "findVerIdByStatus() returning pub_ver $pub_ver");
        } else {
            Log.e(TAG, "did not find ver for status: $status");
        }
        return ver
    }

    fun findVerStatusById(id: Int): String? {
        var ver: String? = null
        // Checked in the order edit, QA, preview, published, so when two stages share an id the
        // earlier one wins; with edit_ver = 3 and qa_ver = 3, id 3 gives VER_EDIT. Returns null
        // when no stage matches.
        if (id == edit_ver) {
            ver = CCAPIDataLanguage.VER_EDIT
        } else if (id == qa_ver) {
            ver = CCAPIDataLanguage.VER_QA
        } else if (id == prev_ver) {
            ver = CCAPIDataLanguage.VER_PREV
        } else if (id == pub_ver) {
            ver = CCAPIDataLanguage.VER_PUB
        } else {
            Log.e(TAG, "did not find ver for id: $id");
        }
        return ver
    }

    fun findModified(status: String): Long {
        var dateModified: Long = 0
        try {
            // Returns 0 both for an unknown status and for a stage whose def is null.
            if (status.equals(CCAPIDataLanguage.VER_EDIT, true)) {
                if (edit_ver_def != null) {
                    dateModified = edit_ver_def!!.modified
                }
            }
            else if (status.equals(CCAPIDataLanguage.VER_QA, true)) {
                if (qa_ver_def != null) {
                    dateModified = qa_ver_def!!.modified
                }
            }
            else if (status.equals(CCAPIDataLanguage.VER_PREV, true)) {
                if (prev_ver_def != null) {
                    dateModified = prev_ver_def!!.modified
                }
            }
            else if (status.equals(CCAPIDataLanguage.VER_PUB, true)) {
                if (pub_ver_def != null) {
                    dateModified = pub_ver_def!!.modified
                }
            }
            else {
                Log.e(TAG, "did not find modified for status: $status, returning 0");
            }
        }
        catch (ex: Exception) {
            Log.e(TAG, "did not find modified for status (null def): $status, returning 0");
            ex.printStackTrace()
        }
        return dateModified
    }

    fun findAppVer(status: String): String {
        var verString = "0.0.0"
        try {
            if (status.equals(CCAPIDataLanguage.VER_EDIT, true)) {
                // Only app_ver_and_def is consulted and app_ver_ios_def is never read; the Elvis
                // operator keeps "0.0.0" when the stage def, its app_ver_and_def or its
                // versionString is null.
                verString = edit_ver_def?.app_ver_and_def?.versionString ?: verString
            }
            else if (status.equals(CCAPIDataLanguage.VER_QA, true)) {
                verString = qa_ver_def?.app_ver_and_def?.versionString ?: verString
            }
            else if (status.equals(CCAPIDataLanguage.VER_PREV, true)) {
                verString = prev_ver_def?.app_ver_and_def?.versionString ?: verString
            }
            else if (status.equals(CCAPIDataLanguage.VER_PUB, true)) {
                verString = pub_ver_def?.app_ver_and_def?.versionString ?: verString
            }
            else {
                Log.e(TAG, "did not find fw_ver_and for status: $status, returning \"0.0.0\"");
            }
        }
        catch (ex: Exception) {
            Log.e(TAG, "did not find fw_ver_and for status (null def): $status, returning \"0.0.0\"");
            ex.printStackTrace()
        }
        return verString
    }
}
