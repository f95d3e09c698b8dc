package com.velvetro.acframework.asset

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Get the Directory Asset String
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @return
 */
fun getFileString(ctx: Context?, directory: String?, fileName: String): String? {
    return getFileString(ctx, directory, fileName, NOLANG)
}

/**
 * Get the lang/Directory Asset String
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @param lang
 * @return
 */
fun getFileString(ctx: Context?, directory: String?, fileName: String, lang: String): String? {
    val buffer = getFileBytes(ctx, directory, fileName, lang) ?: return null
    // Kotlin's String(ByteArray) decodes as UTF-8, matching the encoding toByteArray() uses when
    // writing.
    return String(buffer)
}

/**
 * Get the specified string
 *
 * @param ctx
 * @param fileName
 * @return
 */
fun getFileString(ctx: Context, fileName: String): String? {
    return getFileString(ctx, null, fileName, NOLANG)
}

/**
 * Put the specified string
 *
 * @param ctx
 * @param fileName
 * @param contents
 */
fun putFileString(ctx: Context, fileName: String, contents: String) {
    putFileString(ctx, null, fileName, NOLANG, contents)
}

/**
 * Put the target string
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @param contents
 */
fun putFileString(ctx: Context, directory: String, fileName: String, contents: String) {
    putFileString(ctx, directory, fileName, NOLANG, contents)
}

/**
 * Put the target string in the lang/directory
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @param lang
 * @param contents
 */
fun putFileString(ctx: Context, directory: String?, fileName: String, lang: String, contents: String) {
    val buffer = contents.toByteArray()
    putFileBytes(ctx, directory, fileName, lang, buffer)
}

/**
 * Get the specified bytes
 *
 * @param ctx
 * @param fileName
 * @return
 */
fun getFileBytes(ctx: Context, fileName: String): ByteArray? {
    return getFileBytes(ctx, null, fileName, NOLANG)
}

/**
 * Get the Directory Asset Bytes
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @return
 */
fun getFileBytes( ctx:Context?, directory: String?, fileName: String ): ByteArray? {
    return getFileBytes(ctx, directory, fileName, NOLANG)
}

/**
 * Get the lang/Directory Asset Bytes.
 * Internal files take precedence over assets.
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @param lang
 * @return
 */
fun getFileBytes(ctx: Context?, directory: String?, fileName: String, lang: String): ByteArray? {
    var stream: InputStream? = null
    if (ctx == null) {
        return null
    }
    val internalFilePath = buildFilePath(directory, fileName, lang)
    val foundFile = File(ctx.filesDir, internalFilePath)
    val outputStream = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    // An internal file under filesDir takes precedence. The asset is read only when no such file
    // exists, so an IOException here logs and returns null without trying the asset.
    if (foundFile.exists()) {
        try {
            stream = FileInputStream(foundFile)
            // Copies in 4096-byte chunks until read returns -1, so files of any size are read
            // whole.
            var read = stream.read(buffer)
            while (read != -1) {
                outputStream.write(buffer, 0, read)
                read = stream.read(buffer)
            }
            return outputStream.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                stream?.close()
                outputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    } else {
        val assetManager = ctx.assets
        val assetFilePath = buildBasePath(directory, lang)
        // AssetManager.open throws for missing paths, so existence is checked by listing the
        // directory first.
        if (assetsExists(assetManager, assetFilePath, fileName)) {
            try {
                stream = assetManager.open(buildFilePath(directory, fileName, lang))
                var read = stream.read(buffer)
                while (read != -1) {
                    outputStream.write(buffer, 0, read)
                    read = stream.read(buffer)
                }
                return outputStream.toByteArray()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    stream?.close()
                    outputStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (!NOLANG.equals(lang, ignoreCase = true)) {
            // no luck finding a file with the asked-for lang -- Try just the directory/file.
            return getFileBytes(ctx, directory, fileName, NOLANG)
        }
    }
    // Reached after a read error or a missing NOLANG asset. A failed lang lookup has already
    // returned the NOLANG retry's result, so a miss is logged once, by that retry.
    Log.e(TAG, "FILE: " + "[" + lang + "/]" + directory + "/" + fileName + " not found.")
    return null
}

/**
 * Put the target bytes
 *
 * @param ctx
 * @param fileName
 * @param contents
 */
fun putFileBytes(ctx: Context, fileName: String, contents: ByteArray) {
    putFileBytes(ctx, null, fileName, NOLANG, contents)
}

/**
 * Put the target bytes
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @param contents
 */
fun putFileBytes(ctx: Context, directory: String, fileName: String, contents: ByteArray) {
    putFileBytes(ctx,directory,fileName, NOLANG,contents)
}

/**
 * Put the target bytes
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @param lang
 * @param contents
 */
fun putFileBytes(ctx: Context?, directory: String?, fileName: String, lang: String, contents: ByteArray
) {
    var outStream: OutputStream? = null
    if (ctx != null) {
        val filepath = buildFilePath(directory, fileName, lang)
        val foundFile = File(ctx.filesDir, filepath)
        val basePath = buildBasePath(directory, lang)
        val basePathFile = File(ctx.filesDir, basePath)
        try {
            // Parent directories must exist before createNewFile. mkdirs returns false when they
            // already exist, so its result is not checked.
            basePathFile.mkdirs()
            foundFile.createNewFile()
            // FileOutputStream truncates an existing file, so a put replaces the previous contents
            // entirely.
            outStream = FileOutputStream(foundFile)
            outStream.write(contents)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                outStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    } else {
        Log.e(TAG, "NULL CONTEXT in putFileBytes")
    }
}

/**
 * Build an internal file path
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @return
 */
fun buildFilePath(ctx: Context, directory: String, fileName: String): String {
    val basePath = buildBasePath(directory, NOLANG)
    return if (basePath.isEmpty()) {
        fileName
    } else {
        basePath + File.separator + fileName
    }
}

/**
 * Build an internal file path
 *
 * @param directory
 * @param fileName
 * @param lang
 * @return
 */
fun buildFilePath(directory: String?, fileName: String, lang: String): String {
    // For example, ("cfg", "x.json", "fr") gives "cfg/fr/x.json". With no directory and NOLANG,
    // the base is empty and the bare file name is returned.
    val basePath = buildBasePath(directory, lang)
    return if (basePath.isEmpty()) {
        fileName
    } else {
        basePath + File.separator + fileName
    }
}

const val NOLANG = "NOLANG"
private const val TAG = "ACAssetUtil"

/**
 * Build an internal Base path
 *
 * @param directory
 * @param lang
 * @return
 */
fun buildBasePath( directory: String?, lang: String? ): String {
    var basePath: String
    // Examples: (null, null) gives "". ("cfg", "NOLANG") gives "cfg". ("cfg", "fr") gives
    // "cfg/fr". (null, "fr") gives "fr". The lang comparison ignores case, so "nolang" also
    // means no language.
    if (lang != null || directory != null) {
        if (lang != null && !NOLANG.equals(lang, ignoreCase = true)) {
            basePath = if (directory == null) lang else directory + File.separator + lang
        } else {
            basePath = when (directory) {
                null -> { "" }
                else -> { directory }
            }
        }
    } else {
        basePath = ""
    }
    return basePath
}

/**
 * Check whether the asset directory lists the file.
 * A directory part in the file name is moved onto the directory.
 *
 * @param am
 * @param fullDirectory
 * @param fileName
 * @return
 */
private fun assetsExists(am: AssetManager, fullDirectory: String, fileName: String): Boolean {
    var directory = fullDirectory
    var leafName = fileName
    // AssetManager.list covers one directory level only. For example, "sub/a.json" under "cfg"
    // lists "cfg/sub" and looks for "a.json".
    val lastSlash = fileName.lastIndexOf("/")
    if (lastSlash > -1) {
        directory = buildFilePath(fullDirectory, fileName.substring(0, lastSlash), NOLANG)
        leafName = fileName.substring(lastSlash + 1)
    }
    try {
        val names = am.list(directory)
        // A null listing or an IOException counts as not found.
        if (names != null) {
            for (name in names) {
                if (name == leafName) {
                    return true
                }
            }
            return false
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return false
}

/**
 * Get the JSONObject
 *
 * @param ctx
 * @param fileName
 * @return
 */
fun getFileJSON(ctx: Context, fileName: String): JSONObject? {
    return getFileJSON(ctx, null, fileName, NOLANG)
}

/**
 * Get the JSONObject
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @return
 */
fun getFileJSON(ctx: Context, directory: String?, fileName: String): JSONObject? {
    return getFileJSON(ctx, directory, fileName, NOLANG)
}

/**
 * Get the JSONObject
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @param lang
 * @return
 */
fun getFileJSON(ctx: Context, directory: String?, fileName: String, lang: String): JSONObject? {
    val assetjson = getFileBytes(ctx, directory, fileName, lang) ?: return null
    try {
        val tokened = JSONTokener(String(assetjson)).nextValue()
        // A file holding a JSON array or a scalar fails this cast. The error is caught and logged,
        // and null is returned.
        return tokened as JSONObject
    } catch (e: Exception) {
        Log.e(TAG, "getFileJSON tokener error: " + e.message)
        e.printStackTrace()
    }
    return null
}

/**
 * Get the JSONArray
 *
 * @param ctx
 * @param fileName
 * @return
 */
fun getFileJSONArray(ctx: Context, fileName: String): JSONArray? {
    return getFileJSONArray(ctx, null, fileName, NOLANG)
}

/**
 * Get the JSONArray
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @param lang
 * @return
 */
@JvmOverloads
fun getFileJSONArray(ctx: Context, directory: String?, fileName: String, lang: String = NOLANG): JSONArray? {
    val assetjson = getFileBytes(ctx, directory, fileName, lang) ?: return null
    try {
        val tokened = JSONTokener(String(assetjson)).nextValue()
        // Content that is not an array fails the cast, and null is returned.
        return tokened as JSONArray
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

/**
 * Put the JSON in the intended directory/file.
 * use NULL for no subdirectory.
 *
 * @param ctx
 * @param fileName
 * @param jso
 */
fun putFileJSON(ctx: Context, fileName: String, jso: JSONObject) {
    putFileJSON(ctx, null, fileName, jso)
}

/**
 * Put the JSON in the intended directory/file.
 * use NULL for no subdirectory.
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @param jso
 */
fun putFileJSON(ctx: Context, directory: String?, fileName: String, jso: JSONObject) {
    putFileJSON(ctx, directory, fileName, NOLANG, jso)
}

/**
 * Put the JSON in the intended directory/file.
 * use NULL for no subdirectory.
 *
 * @param ctx
 * @param directory
 * @param fileName
 * @param lang
 * @param jso
 */
fun putFileJSON(ctx: Context, directory: String?, fileName: String, lang: String, jso: JSONObject) {
    val data = jso.toString().toByteArray()
    putFileBytes(ctx, directory, fileName, lang, data)
}

/**
 * Method to parse a string into a [JSONObject]
 *
 * @param inStr
 * @return
 */
fun stringToJSONObj(inStr: String?): JSONObject? {
    return try {
        if (inStr != null) {
            // Returns null for null input, malformed JSON, or JSON that is not an object.
            JSONTokener(inStr).nextValue() as JSONObject
        } else {
            null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
