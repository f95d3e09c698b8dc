/*
 * Reads per-language content files from the app's private storage under the "cc" directory and
 * turns them into model objects. It parses them with Gson or org.json, builds version-picker rows,
 * resolves image paths and unpacks zip archives. Every lookup goes through the small private
 * wrappers at the end of the class, which add the host activity and `api_lang_code` to the
 * top-level asset helpers, so all paths are scoped to one language. Version rows combine
 * `app.json` and `ver.json`. Unpacking works in two passes over the same archive, and every entry
 * path is checked by `entryFile` first.
 */
package com.velvetro.ccframework.ccapi

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView

import com.velvetro.acframework.asset.buildBasePath
import com.velvetro.acframework.asset.buildFilePath
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.asset.putFileBytes
import com.velvetro.acframework.asset.getBitmap
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataAppConfig
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataManifest
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataVer
import com.velvetro.ccframework.ccapi.model.data.VersionRow
import com.velvetro.ccframework.ccapi.model.view.CCAPIAlert
import com.velvetro.ccframework.ccapi.model.view.CCAPIContact
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewModel
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewTemplate
import com.velvetro.ccframework.ccapi.model.view.CCAPIDataOnboardGroup
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.ccapi.model.view.CCAPIMustacheTemplate
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETriageOption
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import org.json.JSONObject

/**
 * Holds the language code and the host activity; no other state is kept, so each getter re-reads
 * its file on every call.
 */
class CCAPIContentProvider(val api_lang_code: String, private val ccHost : CCHostActivity) {
    companion object {
        private const val TAG: String = "CCAPIContentProvider"

        /**
         * Resolves the archive under `filesDir` with `buildFilePath` for the given language; the
         * caller owns the returned `ZipFile` and must close it.
         */
        private fun getZipFile(ctx : Context, directory : String, filename : String, lang : String) : ZipFile? {
            val path = buildFilePath(directory, filename, lang)
            val file = File(ctx.filesDir, path)
            var zFile : ZipFile? = null
            try {
                zFile = ZipFile(file)
            } catch (ex: IOException) {
                // missing or unreadable archive: report it as null
            }

            return zFile
        }

        /**
         * Turns a directory entry into a directory; for a file entry it makes sure the parent
         * exists. Both paths go through `entryFile`, so a name escaping `outputDir` throws before
         * anything is created.
         */
        @Throws(IOException::class)
        private fun unzipEntry(zipfile: ZipFile, entry: ZipEntry, outputDir: String) {
            if (entry.isDirectory) {
                createDir(entryFile(outputDir, entry.name))
                return
            }

            val outputFile = entryFile(outputDir, entry.name)
            if (!outputFile.parentFile.exists()) {
                createDir(outputFile.parentFile)
            }

            var inputStream: BufferedInputStream? = null
            var outputStream: BufferedOutputStream? = null

            try {
                inputStream = BufferedInputStream(zipfile.getInputStream(entry))
                outputStream = BufferedOutputStream(FileOutputStream(outputFile))
            } finally {
                // Safe-call operators cover the case where a stream constructor threw and left its
                // variable null; output is flushed before it is closed.
                outputStream?.flush()
                outputStream?.close()
                inputStream?.close()
            }
        }

        /**
         * Both sides are made canonical, so `..` segments and symlinks are resolved before
         * comparing. Example: base `/f/out`, name `../x` gives `/f/x`, which lacks the `/f/out/`
         * prefix and throws. The added separator stops `/f/out2` from passing as inside `/f/out`;
         * an empty name yields the base itself, which is allowed.
         */
        @Throws(IOException::class)
        private fun entryFile(outputDir: String, name: String): File {
            val base = File(outputDir).canonicalFile
            val target = File(base, name).canonicalFile
            if (target != base && !target.path.startsWith(base.path + File.separator)) {
                throw IOException("Zip entry is outside of the target dir: $name")
            }
            return target
        }

        private fun createDir(dir: File) {
            if (dir.exists()) {
                return
            }
            if (!dir.mkdirs()) {
                throw RuntimeException("Cannot create dir $dir")
            }
        }

        /**
         * Joins with "/", so an empty `dir` just names `_location` itself; the `mkdirs` result is
         * ignored.
         */
        private fun dirChecker(_location: String, dir: String) {
            val f = File(_location + "/" + dir)
            if (!f.isDirectory) {
                f.mkdirs()
            }
        }
    }

    /**
     * Application context, used only for `filesDir` when building unzip paths.
     */
    private val ctx: Context = ccHost.applicationContext

    /**
     * A missing or unreadable JSON file becomes an empty `JSONObject`, so these three getters
     * never return null.
     */
    fun getApiVer() : CCAPIDataVer { return CCAPIDataVer(getFileJSON("cc", "ver.json") ?: JSONObject())}
    fun getApiAppConfig() : CCAPIDataAppConfig { return CCAPIDataAppConfig(getFileJSON("cc", "appConfig.json") ?: JSONObject())}
    fun getApiManifest() : CCAPIDataManifest { return CCAPIDataManifest(getFileJSON("cc", "manifest.json") ?: JSONObject())}
    /**
     * `getFileString` can return null, and Gson returns null for a null string, so callers must
     * handle a null list.
     */
    fun getApiTriageOptions() : List<SCETriageOption>? {
        val response = getFileString("cc", "triageOptions.json")
        val itemType = object : TypeToken<List<SCETriageOption>>() {}.type
        return Gson().fromJson<List<SCETriageOption>>(response, itemType)
    }

    /**
     * Builds at most four rows in a fixed order: Published, Preview, QA, Edit. A row appears only
     * when its version number from `app.json` is above zero, and an unknown language yields an
     * empty list. A row is selected when `ver.json`'s status equals the row's status string, and
     * its label then gets the version appended. Example: `pub_ver` 12 with status `70_RELEASED`
     * and version 2.1.3 gives "Published 12 2.1.3", selected.
     */
    fun getApiVersionRows() : ArrayList<CCRowData> {
            val appObj = CCAPIDataApp(getFileJSON("cc", "app.json") ?: JSONObject())
            val appLng = appObj.findLanguage(api_lang_code)

            val chosen_ver = ccHost.verFlag
            val curVer    = getApiVer()
            val currentVerStatus = curVer.status

            // A mismatch is only logged; selection below follows `ver.json`, not `verFlag`.
            if (chosen_ver != curVer.status) {
                Log.e(TAG, "getApiVersionRows():: ver_flag ($chosen_ver) != currentVerStatus($currentVerStatus)")
            }

            var list: ArrayList<CCRowData> = ArrayList<CCRowData>()

            // Published version
            if ((appLng?.pub_ver ?: 0) > 0) {
                val verData = CCAPIDataVer()

                verData.id       = (appLng?.pub_ver ?: 0)
                verData.status   = "70_RELEASED"

                val row = VersionRow("Published ${verData.id}", verData)
                if (currentVerStatus == "70_RELEASED") {
                    row.isSelected = true
                    row.displayName = "${row.displayName} ${curVer.major}.${curVer.minor}.${curVer.rev}"
                }

                // The label shown is the possibly extended `displayName`, and the `VersionRow`
                // itself is attached for later lookup.
                list.add(CCRowData(row.displayName).apply { setObject(row) })
            }

            // Previewing Published version
            if ((appLng?.prev_ver ?: 0) > 0) {
                val verData = CCAPIDataVer()

                verData.id       = (appLng?.prev_ver ?: 0)
                verData.status   = "50_CL_QA"

                val row = VersionRow("Preview ${verData.id}", verData)
                if (currentVerStatus == "50_CL_QA") {
                    row.isSelected = true
                    row.displayName = "${row.displayName} ${curVer.major}.${curVer.minor}.${curVer.rev}"
                }

                list.add(CCRowData(row.displayName).apply { setObject(row) })
            }

            // QA version
            if ((appLng?.qa_ver ?: 0)  > 0) {
                val verData = CCAPIDataVer()

                verData.id       = (appLng?.qa_ver ?: 0)
                verData.status   = "30_QA"

                val row = VersionRow("QA ${verData.id}", verData)
                if (currentVerStatus == "30_QA") {
                    row.isSelected = true
                    row.displayName = "${row.displayName} ${curVer.major}.${curVer.minor}.${curVer.rev}"
                }

                list.add(CCRowData(row.displayName).apply { setObject(row) })
            }

            // Edit version
            if ((appLng?.edit_ver ?: 0) > 0) {
                val verData = CCAPIDataVer()

                verData.id       = (appLng?.edit_ver ?: 0)
                verData.status   = "10_EDIT"

                val row = VersionRow("Edit ${verData.id}", verData)
                if (currentVerStatus == "10_EDIT") {
                    row.isSelected = true
                    row.displayName = "${row.displayName} ${curVer.major}.${curVer.minor}.${curVer.rev}"
                }

                list.add(CCRowData(row.displayName).apply { setObject(row) })
            }

        return list
    }

    /**
     * Rebuilds the rows from disk and returns the first selected one. Each row carries a distinct
     * status, so at most one matches; null means `ver.json` holds none of the four statuses.
     */
    fun getSelectedApiVersionRow() : VersionRow? {
        val verRows = getApiVersionRows()
        for (i in 0..verRows.size-1) {
            val row = verRows[i].getObject() as VersionRow?
            if (row != null) {
                if (row.isSelected) {
                    return row
                }
            }
        }
        return null;
    }

    // App Menu
    fun getApiMenu(id: Int?) : CCAPIMenu? {return if (id != null) {getApiMenu(id.toString())} else null}
    /**
     * The response is passed to Gson without a null check; a missing file gives a null menu.
     */
    fun getApiMenu(id: String?) : CCAPIMenu? {
        var response : String? = getFileString("cc", "menu/${id}.json")
        return Gson().fromJson(response, CCAPIMenu::class.java)
    }

    // Contact
    fun getApiContact(id: Int) : CCAPIContact? {return getApiContact(id.toString())}
    /**
     * A null id or a missing file returns null before Gson is called.
     */
    fun getApiContact(id: String?) : CCAPIContact? {
        if (id == null) return null
        var response : String? = getFileString("cc", "contact/${id}.json") ?: return null
        return Gson().fromJson(response, CCAPIContact::class.java)
    }

    // Template
    fun getApiContactViewTemplate(id: Int) : CCAPIContactViewTemplate? {return getApiContactViewTemplate(id.toString())}
    /**
     * Same lookup pattern as contacts; the parsed template is re-serialized and logged for
     * inspection.
     */
    fun getApiContactViewTemplate(id: String?) : CCAPIContactViewTemplate? {
        if (id == null) return null
        var response : String? = getFileString("cc", "contactView/${id}.json") ?: return null
        var template = Gson().fromJson(response, CCAPIContactViewTemplate::class.java)
        Log.i("TEMPLATE", Gson().toJson(template))
        return template
    }

    // Contact View Model
    fun getApiContactViewModel(contactId: Int, templateId: Int) : CCAPIContactViewModel? {
        return getApiContactViewModel(contactId.toString(), templateId.toString())
    }
    /**
     * Loads both files independently; the view model exists only when both the contact and the
     * template were found.
     */
    fun getApiContactViewModel(contactId: String, templateId: String) : CCAPIContactViewModel? {
        val contact  = getApiContact(contactId)
        val template = getApiContactViewTemplate(templateId)

        return if (contact != null && template != null)
            CCAPIContactViewModel(contact, template)
            else null
    }

    // Alert
    fun getApiAlert(id: Int) : CCAPIAlert? {return getApiAlert(id.toString())}
    /**
     * Any failure while reading or parsing, including a missing file, is printed and turned into a
     * null result. The alert is built with the host activity before its JSON is applied.
     */
    fun getApiAlert(id: String) : CCAPIAlert? {
        var alert : CCAPIAlert? = null
        try {
            val response = getFileString("cc", "alert/${id}.json")
            Log.i(TAG, "getApiAlert: Alert = $response")
            alert = CCAPIAlert(ccHost)
            alert.fromJSON(JSONObject(response))
        } catch(e : Exception) {
            e.printStackTrace()
            alert = null
        }
        return alert
    }

    // Mustache Template
    fun getApiMustacheTemplate(id: Int) : CCAPIMustacheTemplate {return getApiMustacheTemplate(id.toString())}
    /**
     * Read and parsed like the menu, from `mustache/<id>.json`.
     */
    fun getApiMustacheTemplate(id: String) : CCAPIMustacheTemplate {
        var response : String? = getFileString("cc", "mustache/${id}.json")
        var template = Gson().fromJson(response, CCAPIMustacheTemplate::class.java)
        Log.i("TEMPLATE", Gson().toJson(template))
        return template
    }

    // App Onboarding
    fun getApiAppOnboarding(id: Int?) : CCAPIDataOnboardGroup? {return getApiAppOnboarding(if (id != null) {id.toString()} else {"0"})}
    /**
     * A null `Int` id is mapped to "0" by the overload above, so it reads `onboardGroup/0.json`.
     */
    fun getApiAppOnboarding(id: String) : CCAPIDataOnboardGroup? {
        var response : String? = getFileString("cc", "onboardGroup/${id}.json")
        var onboardGroup = Gson().fromJson(response, CCAPIDataOnboardGroup::class.java)
        Log.i("ONBOARD", Gson().toJson(onboardGroup))
        return onboardGroup
    }

    // Utility Functions
    fun putApiFileBytes(directory : String, fileName : String, contents : ByteArray) {
        // Writes the bytes under the current language through the shared asset helper.
        putFileBytes(ccHost, directory, fileName, api_lang_code, contents)
    }

    fun setApiDrawable(fileName : Int, iv : ImageView) : Boolean {return setApiDrawable(fileName.toString(), iv)}
    /**
     * The image path is `cc/<lang>/img/<fileName>`, for example `cc/en/img/5` for id 5; the
     * helper's Boolean result is returned unchanged.
     */
    fun setApiDrawable(fileName : String, iv : ImageView) : Boolean {
        val imgPrefix = "cc"
        val imgPath = "${imgPrefix}/$api_lang_code/img/$fileName"
        return setDrawable(ccHost, imgPath, iv)
    }

    fun setRoundedApiDrawable(fileName : Int, iv : ImageView) : Boolean {return setRoundedApiDrawable(fileName.toString(), iv)}
    /**
     * Same path as `setApiDrawable`; the only difference is the `false` passed as the helper's
     * fourth argument.
     */
    fun setRoundedApiDrawable(fileName : String, iv : ImageView) : Boolean {
        val imgPrefix = "cc"
        val imgPath = "${imgPrefix}/$api_lang_code/img/$fileName"
        return setDrawable(ccHost, imgPath, iv, false)
    }

    /**
     * Uses the same image path as the drawable setters; the helper may return null.
     */
    fun getApiBitmap(fileName: String) : Bitmap? {
        val imgPrefix = "cc"
        val imgPath = "${imgPrefix}/$api_lang_code/img/$fileName"
        return getBitmap(ccHost, imgPath)
    }

    @Throws(IOException::class)
    fun unzipApiFile(inputDirectory : String, inputFilename : String, outputDirectory : String) {
        // Unpacks using the current language for both the input and output paths.
        unzipFile(inputDirectory, inputFilename, outputDirectory, api_lang_code)
    }

    /**
     * These wrappers share names with the imported helpers, but the extra host and language
     * arguments select the top-level versions, so there is no recursion.
     */
    private fun getFileJSON(directory: String, fileName: String) : JSONObject? {
        return getFileJSON(ccHost, directory, fileName, api_lang_code)
    }
    private fun getFileString(directory: String, fileName: String) : String? {
        return getFileString(ccHost, directory, fileName, api_lang_code)
    }
    @Throws(IOException::class)
    private fun unzipFile(inputDirectory : String, inputFilename : String, outputDirectory : String, lang : String) {
        // Both paths are absolute under `filesDir`; the input is a file path and the output a base
        // directory, each scoped to `lang`.
        val mInputPath : String  = ctx.filesDir.toString() + File.separator + buildFilePath(inputDirectory, inputFilename, lang)
        val mOutputPath : String = ctx.filesDir.toString() + File.separator + buildBasePath(outputDirectory, lang)
        Log.e(TAG, "unzipApiFile()::mInputPath=$mInputPath")
        Log.e(TAG, "unzipApiFile()::mOutputPath=$mOutputPath")

        // A null archive skips the first pass. The second pass then fails to open the input, and
        // that failure reaches the caller.
        var zFile : ZipFile? = getZipFile(ctx, inputDirectory, inputFilename, lang)

        // Errors in this pass, including entries rejected by entryFile, propagate to the caller.
        // Errors in the later pass are logged and then passed on too.
        if (zFile != null) {
            var entry: ZipEntry
            // First pass: walks the entries with random access, handing each to `unzipEntry`.
            var entries: Enumeration<out ZipEntry> = zFile.entries()
            while (entries.hasMoreElements()) {
                entry = entries.nextElement()
                unzipEntry(zFile, entry, mOutputPath)
            }
            zFile.close()
        }

        // Ensures the output root exists before the streaming pass writes into it.
        dirChecker(mOutputPath, "")
        try {
            val fis = FileInputStream(mInputPath)
            val zis = ZipInputStream(fis)

            var ze = zis.getNextEntry()
            while (ze != null) {
                Log.v("Decompress", "Unzipping " + ze.getName() + " to location " + mOutputPath)
                if (ze.isDirectory()) {
                    // Directory entries are also checked by `entryFile`; a null name becomes "",
                    // which resolves to the output root and is accepted.
                    val dirFile = entryFile(mOutputPath, ze.getName() ?: "")
                    if (!dirFile.isDirectory) {
                        dirFile.mkdirs()
                    }
                } else {
                    Log.e(TAG, "unzipApiFile()::FileOutputStream path=$mOutputPath${File.separator}${ze.getName()}")
                    val fout = FileOutputStream(entryFile(mOutputPath, ze.getName() ?: ""))
                    // Copies the current entry in 8192-byte chunks; `read` returns -1 at the end
                    // of this entry, not of the archive.
                    val bufferSize = 8192
                    val buffer = ByteArray(bufferSize)
                    var bytesRead = 0

                    bytesRead = zis.read(buffer)
                    while (bytesRead != -1) {
                        fout.write(buffer, 0, bytesRead)
                        bytesRead = zis.read(buffer)
                    }

                    fout.close()
                    // Closes the current entry so the next `getNextEntry` starts cleanly at the
                    // following header.
                    zis.closeEntry()
                }
                ze = zis.getNextEntry()
            }
            zis.close()
        } catch (e: Exception) {
            Log.e("Decompress", "unzip", e)
            // Logs under the "Decompress" tag, then rethrows, so the caller sees the original
            // exception.
            throw e
        }
    }
}
