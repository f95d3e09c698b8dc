/*
 * Holds a daily time window and a comma-separated list of day numbers; daysParsed turns them into
 * integers on its first read and returns that cached list afterwards.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

class SCESchedule() {
    var timezone: String? = null
    var time_of_day_min = 0
    var time_of_day_max = 0
    private var days: String? = null // comma-separated string

    val _daysParsed = mutableListOf<Int>()
    val daysParsed: List<Int>
    get() {
        if (!hasParsedDays) {
            parseDays()
            hasParsedDays = true
        }
        return _daysParsed
    }

    private var hasParsedDays: Boolean = false

    private fun parseDays() {

        // Trailing empty pieces are dropped, so "2,3," gives [2, 3]; a non-numeric entry stops
        // parsing partway, so "1,x,3" leaves [1].
        try {
             // Remove trailing commas
            val adjusted = this.days
                ?.split(Regex(","))
                ?.dropLastWhile { it.isEmpty() }

            // Convert to Ints
            this._daysParsed.clear()
            adjusted?.forEach {
                _daysParsed.add(it.toInt())
            }
        } catch (nfEx:NumberFormatException) {
            nfEx.printStackTrace()
        }
    }

}
