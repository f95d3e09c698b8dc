/*
 * Exercises the notification list as a capped, newest-first store. A repeat of an earlier note is
 * refused, and the cap keeps the latest hundred. The unviewed count follows the viewed flags, and
 * the list survives a JSON round trip with its order and flags intact.
 */
package com.velvetro.acframework

import com.velvetro.acframework.data.ACNotificaitonList
import com.velvetro.acframework.data.ACNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ACNotificaitonListTest {
    private fun note(n: Int) = ACNotification().apply { title = "t$n"; message = "m$n"; date = n.toLong() }

    @Test
    fun repeatIsNotStoredNewestHundredKeptAndListReloads() {
        val list = ACNotificaitonList()
        assertTrue(list.add(note(1)))
        // Same title and message with only a different date is still refused, so the date plays no
        // part in spotting a repeat.
        assertFalse(list.add(note(1).apply { date = 99L }))
        for (n in 2..105) list.add(note(n))
        // Notes 1 to 105 are distinct, and the list holds 100. The oldest five, t1 to t5, are
        // dropped, leaving t105 first and t6 last.
        assertEquals(ACNotificaitonList.MAX_LIST_SIZE, list.size)
        assertEquals("t105", list[0].title)
        assertEquals("t6", list[list.size - 1].title)

        list[0].viewed = true
        // Marking one note viewed leaves 99 of the 100 unviewed.
        assertEquals(99, list.getUnviewedSize())

        val reloaded = ACNotificaitonList().apply { fromJSON(list.toJSON()) }
        assertEquals(100, reloaded.size)
        assertEquals("t105", reloaded[0].title)
        assertEquals(99, reloaded.getUnviewedSize())
        reloaded.setAllViewed()
        assertEquals(0, reloaded.getUnviewedSize())
    }
}
