package com.velvetro.ccframework.util

import java.util.Random

object CCNumberUtil {

    // create random ID
    fun generateId() : String
    {
        val mSaltString = StringBuilder()
        val rnd = Random()
        // Ten characters drawn from the 36-character set.
        while (mSaltString.length < 10) {  // generate 10 random characters for id
            // nextFloat is in [0, 1), so the index stays within 0..35.
            val index = (rnd.nextFloat() * SALTCHARS.length).toInt()
            mSaltString.append(SALTCHARS[index])
        }
        return mSaltString.toString()
    }

    /*
    Returns:
  *     -1 - str1 < str2,
  *      0 - str1 = str2,
  *      1 - str1 > str2.
  */
    fun versionCompare(str1: String, str2: String): Int {
        // dropLastWhile discards trailing empty pieces, so "1.2." compares like "1.2".
        var vals1 = str1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var vals2 = str2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var i = 0
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.size && i < vals2.size && vals1[i] == vals2[i]) {
            i++
        }
        // compare the first non-equal component numerically
        if (i < vals1.size && i < vals2.size) {
            // Compared as integers, so "1.10" is greater than "1.9"; a non-numeric component
            // throws NumberFormatException.
            val diff: Int = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]))
            return Integer.signum(diff)

        }
        // The strings are equal or one string is a substring of the other
        // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
        return Integer.signum(vals1.size - vals2.size)
    }

    const val SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"

}
