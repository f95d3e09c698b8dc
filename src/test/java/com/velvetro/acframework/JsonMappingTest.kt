/*
 * Checks that the data classes map to and from JSON. Fields are read from keys of the same name,
 * with booleans and string lists converted. They are written back with unset fields left out and
 * read again into an equal object. A nav saved to a file and loaded into a fresh instance keeps
 * its logo, cells and footer cells, and derived getters write no keys.
 */
package com.velvetro.acframework

import com.velvetro.acframework.data.ACActionLayoutIcon
import com.velvetro.acframework.data.ACApplicationDef
import com.velvetro.acframework.data.ACNav
import com.velvetro.acframework.data.ACNotification
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JsonMappingTest {

    @Test
    fun objectReadsAndWritesItsJson() {
        val def = ACApplicationDef()
        def.fromJSON(JSONObject("""{"client_id":"7","navigationStyle":"drawer","icon_fonts":["fontawesome","ionicons"]}"""))
        assertEquals("7", def.client_id)
        // The JSON has no isDrawer key, so the flag comes from navigationStyle being drawer.
        assertTrue(def.isDrawer)
        assertEquals(listOf("fontawesome", "ionicons"), def.icon_fonts)

        val note = ACNotification().apply { title = "T"; message = "M"; url = "https://x.example/"; date = 42L; viewed = true }
        val jso = note.toJSON()
        assertEquals("T", jso.getString("title"))
        assertEquals(42L, jso.getLong("date"))
        assertTrue(jso.getBoolean("viewed"))
        // icon was never set, so toJSON leaves the key out altogether.
        assertFalse(jso.has("icon"))

        val back = ACNotification().apply { fromJSON(jso) }
        // Equality alone need not cover date and viewed, so both are checked on their own after
        // it.
        assertEquals(note, back)
        assertEquals(42L, back.date)
        assertTrue(back.viewed)
    }

    @Test
    fun navSavedAndLoadedBackKeepsItsFieldsCellsAndFooterCells() {
        val ctx = RuntimeEnvironment.getApplication()
        // An anonymous subclass gives ACNav a host without starting any activity.
        val host = object : ACHostActivity() {}
        ACNav(host).apply {
            fromJSON(JSONObject("""{"logo": "logo.png", "cells": [{"layout": {"title": "Home"}}],
                "footerCells": [{"layout": {"title": "Privacy"}}]}"""))
        }.save(ctx, "nav_saved.json")
        // A fresh ACNav reads the file the first one saved, so nothing is carried over in memory.
        val back = ACNav(host).apply { load(ctx, "nav_saved.json") }
        assertEquals("logo.png", back.logo)
        assertEquals("Home", back.cells.single().layout?.title)
        // Footer cells are checked through the loaded nav's written JSON.
        assertEquals("Privacy", back.toJSON().getJSONArray("footerCells").getJSONObject(0).getJSONObject("layout").getString("title"))
    }

    @Test
    fun ignoredGettersAreNotWritten() {
        val icon = ACActionLayoutIcon().apply { name = "fa-home"; color = "#ff0000" }
        val jso = icon.toJSON()
        assertEquals("fa-home", jso.getString("name"))
        // Neither derived getter may appear as a key, yet HTMLColor still returns the color that
        // was set.
        assertFalse(jso.has("hTMLColor"))
        assertFalse(jso.has("colorInt"))
        assertEquals("#ff0000", icon.HTMLColor)
    }
}
