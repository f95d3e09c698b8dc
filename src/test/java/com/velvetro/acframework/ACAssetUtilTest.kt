/*
 * Checks how getFileString looks up a file. A copy written with putFileString to app storage is
 * returned in place of the shipped asset. A language folder falls back to its plain directory. A
 * null directory reads from the asset root.
 */
package com.velvetro.acframework

import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.asset.putFileString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ACAssetUtilTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun fileInFilesDirWinsOverTheAsset() {
        // Before anything is written, the shipped asset config/application.json contains
        // "navigationStyle".
        val shipped = getFileString(ctx, "config", "application.json")!!
        assertTrue(shipped.contains("navigationStyle"))
        putFileString(ctx, "config", "application.json", "{\"navigationStyle\":\"tabs\"}")
        assertEquals("{\"navigationStyle\":\"tabs\"}", getFileString(ctx, "config", "application.json"))
    }

    @Test
    fun localeFolderFallsBackToTheDirectory() {
        putFileString(ctx, "cc", "app.json", "plain")
        // No "fr" copy exists yet, so asking for "fr" returns the directory's own file.
        assertEquals("plain", getFileString(ctx, "cc", "app.json", "fr"))
        putFileString(ctx, "cc", "app.json", "fr", "french")
        assertEquals("french", getFileString(ctx, "cc", "app.json", "fr"))
        // A file found neither in the language folder nor in the directory gives null.
        assertNull(getFileString(ctx, "cc", "missing.json", "fr"))
    }

    @Test
    fun assetWithNoDirectoryIsReadFromTheAssetRoot() {
        assertTrue(getFileString(ctx, "config/application.json")!!.contains("navigationStyle"))
        // a language folder at the root, with no directory above it
        assertTrue(getFileString(ctx, null, "app.json", "cc")!!.isNotEmpty())
    }
}
