/*
 * Instance wrapper delegating both directions to DateTimeUtils' UTC ISO-8601 helpers.
 */
package com.dradalio.libs

import java.util.Date

class ISO8601DateConverter {

    fun fromISO8601(dateStr: String?): Date? {
        return DateTimeUtils.fromISO8601UTC(dateStr)
    }

    fun toISO8601(date: Date?): String {
        return DateTimeUtils.toISO8601UTC(date)
    }

}
