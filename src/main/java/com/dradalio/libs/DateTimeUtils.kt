/*
 * Converts between Date values and strings in fixed patterns, and derives calendar days such as
 * today or N days ahead as midnight Dates. Day results come from formatting a Date as yyyy-MM-dd
 * and parsing it back, which drops the time of day in the device zone. Each call builds a fresh
 * SimpleDateFormat with the default locale. Only the ISO-8601 output sets a zone (UTC), and the
 * to* formatters return an empty string for null.
 */
package com.dradalio.libs

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateTimeUtils {
    companion object {
        /**
         * Pattern with a numeric zone offset (Z, e.g. +0000), used both to write and to parse
         * ISO-8601 strings.
         */
        private var formatUTC = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        /**
         * Three y letters still print the full year, since SimpleDateFormat shortens the year only
         * for exactly two; MMM gives a locale-dependent month abbreviation.
         */
        private var formatHumanMonthYear = "MMM-yyy"
        private var formatHumanDate = "dd-MMM-yyy"
        private var formatHumanTime = "HH:mm:ss"
        private var formatHumanDateTime = "dd-MMM-yyy HH:mm:ss"
        private var formatNormalDate = "yyyy-MM-dd"
        private var formatNormalYearMonth = "yyyy-MM"
        private var formatNormalDateTime = "yyyy-MM-dd HH:mm:ss"
        private var formatYearMonth = "yyyy-MMM"

        fun getSimpleDateFormat(format: String): SimpleDateFormat {
            return SimpleDateFormat(format, Locale.getDefault())
        }


        /**
         * monthOfYear is zero-based, as with Calendar: (y, 0, 5) builds "y-01-05" before parsing,
         * giving local midnight of that day; a parse failure propagates as ParseException.
         */
        fun getAbsoluteDate(year: Int, monthOfYear: Int, dayOfMonth: Int): Date? {
            val strDate = "$year-${(monthOfYear + 1).toString().padStart(2, '0')}-${dayOfMonth.toString().padStart(2, '0')}"
            return getSimpleDateFormat(formatNormalDate).parse(strDate)
        }

        fun getAbsoluteToDayDate(): Date {
            // Formatting to yyyy-MM-dd and parsing back strips the time, leaving local midnight of
            // today.
            val strDate = getSimpleDateFormat(formatNormalDate).format(Date())
            return getSimpleDateFormat(formatNormalDate).parse(strDate) ?: Date()
        }

        fun addDays(date: Date, days: Int): Date {
            val cal = Calendar.getInstance()
            cal.time = date
            cal.add(Calendar.DATE, days)
            return cal.time
        }

        /**
         * Starts from today's midnight and adds days through Calendar, so month and year rollover
         * and negative counts work; the round trip keeps midnight, and a null parse result becomes
         * NullPointerException.
         */
        @Throws(ParseException::class)
        fun getAbsoluteNextDate(days: Int): Date {
            val cal = Calendar.getInstance()
            cal.time = getAbsoluteToDayDate()
            cal.add(Calendar.DATE, days)
            val strDate = getSimpleDateFormat(formatNormalDate).format(cal.time)
            return getSimpleDateFormat(formatNormalDate).parse(strDate)
                    ?.let { /*Force parse date !!*/
                        it
                    } ?: run { throw NullPointerException() }
        }

        @Throws(ParseException::class)
        fun getAbsoluteTomorrowDateString(): String {
            val nextDate = getAbsoluteNextDate(1)
            return getSimpleDateFormat(formatNormalDate).format(nextDate)
        }

        @Throws(ParseException::class)
        fun getAbsoluteNextDateString(days: Int): String {
            val nextDate = getAbsoluteNextDate(days)
            return getSimpleDateFormat(formatNormalDate).format(nextDate)
        }

        /**
         * Same round trip as getAbsoluteNextDate(-1), but a null parse result falls back to the
         * current instant instead of throwing.
         */
        fun getAbsoluteYesterdayDate(): Date {
            val cal = Calendar.getInstance()
            cal.time = getAbsoluteToDayDate()
            cal.add(Calendar.DATE, -1)
            val strDate = getSimpleDateFormat(formatNormalDate).format(cal.time)
            return getSimpleDateFormat(formatNormalDate).parse(strDate) ?: Date()
        }

        @Throws(ParseException::class)
        fun getAbsoluteTomorrowDate(): Date {
            return getAbsoluteNextDate(1)
        }

        fun getAbsoluteTodayDateString(): String {
            val today = getAbsoluteToDayDate()
            return getSimpleDateFormat(formatNormalDate).format(today)
        }

        fun toISO8601UTC(): String {
            return toISO8601UTC(Date())
        }

        /**
         * A null input yields the current time, not null; a malformed string prints its stack
         * trace and returns null. The offset inside the string fixes the instant, so no zone is
         * set here.
         */
        fun fromISO8601UTC(dateStr: String?): Date? {
            if (dateStr == null) {
                return Date()
            }
            try {
                return getSimpleDateFormat(formatUTC).parse(dateStr)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Setting UTC makes the output end in +0000 whatever the device zone.
         */
        fun toISO8601UTC(date: Date?): String {
            val sdf = getSimpleDateFormat(formatUTC)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            if (date != null) return sdf.format(date)
            return ""
        }


        fun toHumanMonthYear(date: Date?): String {
            return if (date != null) {
                getSimpleDateFormat(formatHumanMonthYear).format(date)
            } else {
                ""
            }
        }

        fun toHumanDate(date: Date?): String {
            return if (date != null) {
                getSimpleDateFormat(formatHumanDate).format(date)
            } else {
                ""
            }
        }

        fun toHumanDateTime(date: Date?): String {
            return if (date != null) {
                getSimpleDateFormat(formatHumanDateTime).format(date)
            } else {
                ""
            }
        }

        fun toNormalDateTime(date: Date?): String {
            return if (date != null) {
                getSimpleDateFormat(formatNormalDateTime).format(date)
            } else {
                ""
            }
        }

        fun toNormalDate(date: Date?): String {
            return if (date != null) {
                getSimpleDateFormat(formatNormalDate).format(date)
            } else {
                ""
            }
        }

        fun toNormalYearMonth(date: Date?): String {
            return if (date != null) {
                getSimpleDateFormat(formatNormalYearMonth).format(date)
            } else {
                ""
            }
        }

        fun toYearMonth(date: Date?): String {
            return if (date != null) {
                getSimpleDateFormat(formatYearMonth).format(date)
            } else {
                ""
            }
        }

        /**
         * Works like the fixed helpers but with a caller pattern; an invalid pattern throws
         * IllegalArgumentException from the constructor even when date is null.
         */
        fun toFormat(date: Date?, format: String): String {
            val sdf = SimpleDateFormat(format, Locale.getDefault())
            return if (date != null) {
                sdf.format(date)
            } else {
                ""
            }
        }

        fun toHumanTime(date: Date?): String {
            return if (date != null) {
                getSimpleDateFormat(formatHumanTime).format(date)
            } else {
                ""
            }
        }
    }
}
