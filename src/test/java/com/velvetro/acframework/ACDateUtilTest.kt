/*
 * Checks the date helpers. The relative-time text steps from minutes to hours to a word-and-date
 * form as a timestamp ages. An ISO timestamp in the first hour after midnight comes back with hour
 * 00.
 */
package com.velvetro.acframework

import com.velvetro.acframework.data.formatISODate
import com.velvetro.acframework.data.getNowGMT
import com.velvetro.acframework.data.parseISODate
import com.velvetro.acframework.data.timestampToTimeAgoGMT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ACDateUtilTest {
    @Test
    fun timeAgoReadsMinutesHoursThenTheDate() {
        val now = getNowGMT().time
        // A zero age is expected to read as one minute, not zero minutes.
        assertEquals("1 minute ago", timestampToTimeAgoGMT(now))
        assertEquals("5 minutes ago", timestampToTimeAgoGMT(now - 5 * 60 * 1000L))
        // 90 minutes back gives 1 hour, not 2, so part hours are not counted up.
        assertEquals("1 hour ago", timestampToTimeAgoGMT(now - 90 * 60 * 1000L))
        assertEquals("3 hours ago", timestampToTimeAgoGMT(now - 3 * 60 * 60 * 1000L))
        // At three days the text leaves the relative form. Only its shape is checked, a word then
        // a slash-separated date, because the exact text depends on today.
        assertTrue(timestampToTimeAgoGMT(now - 3 * 24 * 60 * 60 * 1000L)!!.matches(Regex("\\w+ \\d+/\\d+/\\d+")))
    }

    @Test
    fun isoDateOfTheMidnightHourReadsHourZero() {
        val date = parseISODate("2024-03-05T00:30:15.250Z")
        assertEquals("2024-03-05 00:30:15.250", formatISODate(date))
    }
}
