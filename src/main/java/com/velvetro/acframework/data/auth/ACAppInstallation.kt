/*
 * Provides a per-installation identifier: the first call writes a random UUID to a file in the
 * app's private files directory, and later calls return that file's contents. The value is cached
 * in memory for the life of the process. The two private helpers are reached only through id.
 */
package com.velvetro.acframework.data.auth

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

internal object ACAppInstallation {
    /**
     * Null until id has run once in this process, then holds the value read back from the file.
     */
    private var sID: String? = null
    private const val INSTALLATION = "INSTALLATION"

    /**
     * Synchronized so that two concurrent first calls cannot both create the file; any read or
     * write failure is rethrown wrapped in RuntimeException.
     */
    @Synchronized fun id(context: Context): String {
        if (sID == null) {
            val installation = File(context.filesDir, INSTALLATION)
            try {
                if (!installation.exists())
                    writeInstallationFile(installation)
                sID = readInstallationFile(installation)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }

        }
        return sID ?: throw RuntimeException("sID was null in ACAppInstallation")
    }

    @Throws(IOException::class)    private fun readInstallationFile(installation: File): String {
        val f = RandomAccessFile(installation, "r")
        val bytes = ByteArray(f.length().toInt())
        f.readFully(bytes)
        f.close()
        // Decodes as UTF-8, the same charset toByteArray used when the file was written.
        return String(bytes)
    }

    @Throws(IOException::class)    private fun writeInstallationFile(installation: File) {
        val out = FileOutputStream(installation)
        val id = UUID.randomUUID().toString()
        out.write(id.toByteArray())
        out.close()
    }
}
