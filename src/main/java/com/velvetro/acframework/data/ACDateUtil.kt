/*
 * Provides top-level date helpers built on three shared SimpleDateFormat instances. Each use locks
 * the instance it touches, because the formatters carry mutable state such as the time zone. The
 * ISO helpers always read and write GMT. The human-readable formatters take the zone per call.
 * timestampToTimeAgoGMT measures age against getNowGMT.
 */
package com.velvetro.acframework.data

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * No locale is passed, so day names and AM/PM follow the device's default locale.
 */
var ISODateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
var HumanDateFormat: DateFormat = SimpleDateFormat("h:mm a z E, M/d/yy")
var DateOnlyFormat: DateFormat = SimpleDateFormat("E M/d/yy")

@JvmOverloads
fun getNowGMT(offsetMS:Int = 0) : Date {
    // Epoch millis do not depend on the calendar's zone, so this is the current instant. The
    // result is 2000 ms plus offsetMS later than now, so offsetMS -5000 gives 3 seconds before
    // now.
    val nowGMTCal = Calendar.getInstance(TimeZone.getTimeZone("GMT")).timeInMillis
    return Date(nowGMTCal + 2000 + offsetMS)
}

fun fromGMTDate(d:Date?,tzid:String): Date? {
    var tempDate:Date? = null
    if(d!=null) {
        val cal = Calendar.getInstance()
        val tz = TimeZone.getTimeZone(tzid)
        cal.time = d
        // The offset is taken at this instant, so daylight saving is applied. An unknown tzid
        // resolves to GMT with offset 0, leaving the date unchanged.
        val offset = tz.getOffset(d.time).toLong()
        cal.add(Calendar.MILLISECOND, (offset).toInt())
        tempDate = cal.time
    }
    return tempDate
}

@JvmOverloads
fun toGMTDate(d:Date?,tzid:String= TimeZone.getDefault().id ): Date? {
    var tempDate:Date? = null
    if(d!=null) {
        val cal = Calendar.getInstance()
        val tz = TimeZone.getTimeZone(tzid)
        cal.time = d
        val offset = tz.getOffset(d.time).toLong()
        // This is the inverse of fromGMTDate. A zone at -5 hours moves the date 5 hours later.
        cal.add(Calendar.MILLISECOND, (-offset).toInt())
        tempDate = cal.time
    }
    return tempDate
}

fun format( d:Date?,  tzid:String) : String? {
    synchronized(HumanDateFormat) {
        // The zone is set on the shared instance inside the lock, so each call must set it again
        // before formatting.
        HumanDateFormat.timeZone = TimeZone.getTimeZone(tzid)
        return if (d!=null) HumanDateFormat.format(d) else null
    }
}

fun formatFromGMT( d:Date?,  tzid:String) : String? {
    synchronized(HumanDateFormat) {
        HumanDateFormat.timeZone = TimeZone.getTimeZone(tzid)
        return if (d!=null) HumanDateFormat.format(d) else null
    }
}

fun formatDateOnly( d:Date?) : String? {
    synchronized(DateOnlyFormat) {
        // DateOnlyFormat's zone is never set here, so it uses the default zone at creation.
        return if (d!=null) DateOnlyFormat.format(d) else null
    }
}

@Throws(ParseException::class)
fun parseISODate(dateStringParam: String?): Date? {

    dateStringParam ?: return null

    // A value such as "yyyy-MM-ddTHH:mm:ss.SSSZ" becomes the pattern's space-separated form. Text
    // missing the milliseconds throws ParseException.
    var dateString = dateStringParam.replace("T", " ").replace("Z", "")
    var tempDate: Date? = null
    synchronized(ISODateFormat) {
        ISODateFormat.timeZone = TimeZone.getTimeZone("GMT")
        tempDate = ISODateFormat.parse(dateString)
    }

    return tempDate
}


fun formatISODate(d:Date?): String? {
    synchronized(ISODateFormat) {
        ISODateFormat.timeZone = TimeZone.getTimeZone("GMT")
        return if (d!=null)ISODateFormat.format(d) else null
    }
}

fun addHours( d:Date?,  hours:Int) : Date? {
    // The 60L makes the product Long, so large hour counts do not overflow Int.
    return if(d!=null)Date(d.time + hours * 60L * 60 * 1000) else null
}

fun timestampToTimeAgoGMT(ts: Long) : String? {
    var timestr: String = ""
    val diff = getNowGMT().time - ts

    // A negative diff (a future ts) also lands here. Because of the 2000 ms lead in getNowGMT,
    // "now" reads about 2 seconds older.
    if (diff < 90L * 1000)
    {
        timestr = "1 minute ago"
    }
    else if (diff < 60L * 60 * 1000)
    {
        // Whole minutes, truncated: a diff of 100 s gives "1 minutes ago".
        timestr = "${diff /(60L*1000)} minutes ago"
    }
    else if (diff < 2L * 60 * 60 * 1000)
    {
        timestr = "1 hour ago"
    }
    else if (diff < 24L * 60 * 60 * 1000)
    {
        timestr = "${diff /(60L*60*1000)} hours ago"
    }
    else
    {
        // Anything a day or older shows the date in DateOnlyFormat's default zone.
        timestr = formatDateOnly(Date(ts)) ?: ""
    }
    return timestr
}
