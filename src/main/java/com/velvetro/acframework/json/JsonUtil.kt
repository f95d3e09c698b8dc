/*
 * Maps objects to and from org.json values by reflection over their public getter and setter
 * methods, and adds small helpers that wrap collections in a JSONArray or parse strings.
 * toJsonShallow and fromJsonShallow handle primitive and String properties. toJson builds on
 * toJsonShallow and adds list properties whose elements are Jsonable. Keys come from the accessor
 * name with its fourth character lowercased, so both directions agree, and methods annotated
 * JsonIgnore are skipped in every reflective pass.
 */
package com.velvetro.acframework.json

import android.util.Log
import com.velvetro.acframework.data.parseISODate
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.lang.reflect.InvocationTargetException
import java.util.Date

private const val TAG = "JsonUtilKt"


@Throws(Exception::class)
fun toJsonShallow(o: Any?): JSONObject? {
    o ?: return null

    val result = JSONObject()
    o.javaClass.methods.forEach { m ->
        val name: String = m.name
        val returnClass = m.returnType
        if (name.startsWith("get") && (returnClass.isPrimitive || returnClass == String::class.java)) {
            val paramTypes = m.parameterTypes
            if (paramTypes.isEmpty()) {
                //look for annotation
                if (m.annotations.none { it.annotationClass.java == JsonIgnore::class.java }) {
                    // Example: getUserName gives "user" + "Name" = "userName", and getX gives "x".
                    var propertyName = name.substring(3, 4).lowercase()
                    if (name.length > 4) {
                        propertyName += name.substring(4)
                    }

                    if (m.invoke(o) != null) {
                        result.put(propertyName, m.invoke(o))
                    }
                }
            }
        }
    }
    return result
}


@Throws(Exception::class)
fun fromJsonShallow(o: Any?, jso: JSONObject?) {
    o ?: return
    jso ?: return

    o.javaClass.methods.forEach { m ->
        val name = m.name
        if (m.parameterTypes.size != 1)
            return@forEach

        val paramType = m.parameterTypes[0]

        if (name.startsWith("set") && (paramType.isPrimitive || paramType == String::class.java)) {
            // look for annotation
            if (m.annotations.none { it.annotationClass.java == JsonIgnore::class.java }) {
                var propertyName = name.substring(3, 4).lowercase()
                if (name.length > 4) {
                    propertyName += name.substring(4)
                }

                if (jso.has(propertyName)) {
                    try {
                        // Parameter types with no branch, such as short, byte or char, fall
                        // through without calling the setter; floats are read as double and
                        // narrowed.
                        when (paramType) {
                            Int::class.javaPrimitiveType -> m.invoke(o, jso.getInt(propertyName))
                            Long::class.javaPrimitiveType -> m.invoke(o, jso.getLong(propertyName))
                            Float::class.javaPrimitiveType -> m.invoke(o, jso.getDouble(propertyName).toFloat())
                            Double::class.javaPrimitiveType -> m.invoke(o, jso.getDouble(propertyName))
                            Boolean::class.javaPrimitiveType -> m.invoke(o, jso.getBoolean(propertyName))
                            String::class.java -> m.invoke(o, jso.getString(propertyName))
                            Date::class.java -> m.invoke(o, parseISODate(jso.getString(propertyName)))
                        }
                    } catch (e: InvocationTargetException) {
                        Log.e(TAG, "${e.message}")
                    }
                }
            }
        }
    }
}

//search for jsonable property
@Throws(Exception::class)
fun toJson(o: Any): JSONObject? {
    // The shallow result is non-null here because o is non-null; list-valued getters are then
    // added as arrays of their elements' toJSON output.
    return o.let(::toJsonShallow)?.also { jso ->
        o.javaClass.methods.forEach { m ->
            val name = m.name
            if (name.startsWith("get") && m.parameterTypes.isEmpty()) {
                val annotations = m.annotations
                if (annotations.none { it.annotationClass.java == JsonIgnore::class.java } ) {
                    try {
                        val obj = m.invoke(o)
                        (obj as? List<Jsonable>)?.let { objArray ->
                            JSONArray().also { jsa ->
                                objArray.forEach { jsonable ->
                                    jsa.put(jsonable.toJSON())
                                }
                                var propertyName = name.substring(3, 4).lowercase()
                                if (name.length > 4) {
                                    propertyName += name.substring(4)
                                }
                                jso.put(propertyName, jsa)
                            }
                        }

                    } catch (e: ClassCastException) {
                        // list elements are not Jsonable, property skipped
                    }
                }
            }
        }
    }
}

// JSON array from collection of jsonable objects
fun getJsonableArray(ij: Iterable<Jsonable>?): JSONArray? {
    if (ij == null) return null
    val jsa = JSONArray()
    ij.forEach { jsonable ->
        jsa.put(jsonable.toJSON())
    }
    return jsa
}

// return JSON array from Int list
fun getIntArray(ci: Collection<Int>?): JSONArray? {
    if (ci == null) return null
    val jsa = JSONArray()
    ci.forEach { i ->
        jsa.put(i)
    }
    return jsa
}

// return JSON array from String list
fun getStringArray(cs: Collection<String>?): JSONArray? {
    if (cs == null) return null
    val jsa = JSONArray()
    cs.forEach { s ->
        jsa.put(s)
    }
    return jsa
}

fun parseJSON(jsonString: String?): JSONObject {
    // Null or empty text yields an empty JSONObject; any other text must parse to an object, or
    // the tokenizer or the cast throws.
    return if (jsonString.isNullOrEmpty()) JSONObject() else JSONTokener(jsonString).nextValue() as JSONObject
}

fun parseJSONArray(jsonString: String?): JSONArray? {
    // Unlike parseJSON, only null is special-cased, and an empty string reaches the tokenizer.
    return if (jsonString == null) null else JSONTokener(jsonString).nextValue() as JSONArray
}

// get array of strings from JSON property
// return read array, null if not present, wrong format
fun getStringArray(jso: JSONObject?, propertyName: String?): MutableList<String>? {
    if (jso == null || propertyName == null || !jso.has(propertyName))
        return null

    // The result is assigned before the loop, so if reading an element throws, the elements read
    // so far are returned; it stays null only if getJSONArray fails.
    var result: MutableList<String>? = null
    try {
        val jsa = jso.getJSONArray(propertyName)
        result = ArrayList<String>(jsa.length())
        for (i in 0 until jsa.length()) {
            result.add(jsa.getString(i))
        }
    } catch (e: Exception) {
        Log.e(TAG, "property $propertyName ${e.message}")
    }
    return result
}

// create JSON
// @param list list of strings
// @return JSON array for collection. Simple strings
fun createJSONArray(list: List<String>?): JSONArray? {
    // Null gives null; otherwise the strings are copied in list order.
    list?.let {
        val jsa = JSONArray()
        list.forEach { s ->
            jsa.put(s)
        }
        return jsa
    }
    return null
}
