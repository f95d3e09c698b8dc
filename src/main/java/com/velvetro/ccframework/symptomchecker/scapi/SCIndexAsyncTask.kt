package com.velvetro.ccframework.symptomchecker.scapi

import android.content.Context
import android.util.Log
import com.velvetro.acframework.asset.buildBasePath
import com.velvetro.ccframework.BuildConfig
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads a zip archive and extracts it into the app's files directory, reporting back when done.
 */
class SCIndexAsyncTask(// ui params
    ctx: Context,
    cc_api_lang_code: String
) {
    /**
     * Callback for the result; nothing is reported while it is unset.
     */
    internal var finishedItem: IIdxTaskFinished? = null
    internal var count = 0
    /**
     * Value passed to allDone: params[1] on a run that extracts files, "0" after any failure or
     * when no file was written.
     */
    internal var seconds = "1"

    val mOutputPath: String
    internal var _location = ""

    init {
        this.mOutputPath = ctx.filesDir.toString() + File.separator + buildBasePath("sc", cc_api_lang_code)
    }

    // Declaring our interface
    interface IIdxTaskFinished {
        fun allDone(msg: String)
    }

    // Providing a setter method
    fun setFinishedItem(taskFinished: IIdxTaskFinished) {
        this.finishedItem = taskFinished
    }

    //  Called when the app is done doing its work
    fun onExecuteCompleted() {

        val tmpFinishedItem = finishedItem
        if (tmpFinishedItem != null) {

            // count is the number of files extracted, so a run that wrote nothing (including fewer
            // than two params) reports "0".
            if (this.count == 0) {
                this.seconds = "0"
            }

            if (tmpFinishedItem != null) {
                tmpFinishedItem.allDone(this.seconds)
            }

        }
    }

    /**
     * Downloads the zip at params[0] and extracts it; params[1] is the value reported on success.
     */
    suspend fun execute(params: Array<String>) {

        // Network and file work run on the IO dispatcher; completion is reported afterwards in the
        // caller's context.
        withContext(Dispatchers.IO) {

                try {

                    if (params.size >= 2) {

                        val url = URL(params[0])
                        this@SCIndexAsyncTask.seconds = params[1]

                        val conn = url.openConnection() as HttpURLConnection
                        val input = BufferedInputStream(conn.inputStream)
                        if (BuildConfig.BUILD_TYPE_NAME != "pub_prod") {
                            Log.i("SCIndexAsyncTask", "doInBackground(): url=" + url + " avail="+input.available())
                        }
                        val zipInputStream = ZipInputStream(input)


                        // file path save - using output from above
                        this@SCIndexAsyncTask._dirChecker(this@SCIndexAsyncTask.mOutputPath)

                        // default is 1024 buff size is ok.
                        val buffer = ByteArray(1024)
                        var count: Int

                        // iterate files in zip
                        var zipEntry = zipInputStream.nextEntry

                        while (zipEntry != null) {

                            val filename: String

                            // if folder then create then.. otherwise write the file
                            if (zipEntry.isDirectory) {
                                filename = zipEntry.name
                                // The folder is made inside the output directory; an entry
                                // name that resolves outside it throws, which ends extraction
                                // through the catch below.
                                this@SCIndexAsyncTask._dirChecker(this@SCIndexAsyncTask.resolveEntryFile(filename).path)
                            } else {

                                // A file in a folder that has no entry of its own gets its folders made here.
                                val fileOutputStream = FileOutputStream(this@SCIndexAsyncTask.resolveEntryFile(zipEntry.name).apply { parentFile?.mkdirs() })

                                Log.d("IndexAsynctask", "doInBackground(): Saving As " + zipEntry.name)

                                // Copy the current entry until read returns -1, which marks the
                                // end of that entry, not of the archive.
                                count = zipInputStream.read(buffer)
                                while (count != -1) {
                                    fileOutputStream.write(buffer, 0, count)
                                    count = zipInputStream.read(buffer)
                                }

                                zipInputStream.closeEntry()
                                fileOutputStream.close()
                                this@SCIndexAsyncTask.count++
                            }
                            zipEntry = zipInputStream.nextEntry
                        }
                        zipInputStream.close()
                        input.close()
                    }

                } catch (e: Exception) {
                    Log.e("SCIndexAsyncTask", "doInBackground(): " + e.message)
                    e.printStackTrace()
                    // Files written before the failure stay on disk; "0" is kept because
                    // completion only overwrites seconds when count is 0.
                    this@SCIndexAsyncTask.seconds = "0"

                }
            }

        // Runs after both success and failure.
        onExecuteCompleted()
    }


    // resolves a zip entry name to a file inside the output directory
    private fun resolveEntryFile(name: String): File {
        // Canonical paths resolve ".." and symlinks, so the check compares real locations: entry
        // "../x" under base /a/b resolves to /a/x and is rejected.
        val base = File(mOutputPath).canonicalFile
        val target = File(base, name).canonicalFile
        // The added separator stops a sibling such as /a/bc from passing as inside /a/b.
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw IOException("Zip entry is outside of the output directory: $name")
        }
        return target
    }

    // creates the directory if it does not exist yet
    internal fun _dirChecker(dir: String) {
        val f = File(_location + dir)

        if (!f.isDirectory) {
            f.mkdirs()
        }
    }
}
