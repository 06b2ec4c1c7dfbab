/*
 * Date extensions format dates as display strings or as packed integers through DateTimeUtils
 * patterns, Int.toDate turns the packed forms back into dates, and Calendar extensions read the
 * year, the zero-based month and the day.
 */
package com.dradalio.base

import com.dradalio.libs.DateTimeUtils

import java.util.Calendar
import java.util.Date

/**
 * Packed values keep calendar order, so 20240315 is less than 20240401; the toInt step drops
 * leading zeros, so HHmmss 070500 becomes 70500.
 */
fun Date.toYearMonthDayInt(): Int = DateTimeUtils.toFormat(this, "yyyyMMdd").toInt()
fun Date.toDayInt(): Int = DateTimeUtils.toFormat(this, "d").toInt()
fun Date.toHmsInt(): Int = DateTimeUtils.toFormat(this, "HHmmss").toInt()

fun Date.toYearMonthInt(): Int = DateTimeUtils.toFormat(this, "yyyyMM").toInt()
fun Date.toMonthInt(): Int = DateTimeUtils.toFormat(this, "M").toInt()

fun Date.toYearInt(): Int = DateTimeUtils.toFormat(this, "yyyy").toInt()

fun Date.toHumanDateTime(): String {
    return DateTimeUtils.toHumanDateTime(this)
}

fun Date.toHumanDate(): String {
    return DateTimeUtils.toHumanDate(this)
}

fun Date.toHumanMonthYear(): String {
    return DateTimeUtils.toHumanMonthYear(this)
}

fun Date.toNormalDateTime(): String {
    return DateTimeUtils.toNormalDateTime(this)
}

/**
 * Back from toYearMonthDayInt or toYearMonthInt: 20240315 gives 15 March 2024 and 202403 gives
 * 1 March 2024, both at midnight in the default time zone.
 */
fun Int.toDate(): Date {
    val ymd = if (this < 1000000) this * 100 + 1 else this
    val cal = Calendar.getInstance()
    // clear() resets every field, including the time of day, so the returned date is exactly
    // midnight instead of keeping the current time.
    cal.clear()
    cal.set(ymd / 10000, ymd / 100 % 100 - 1, ymd % 100)
    return cal.time
}

val Calendar.year: Int
    get() = get(Calendar.YEAR)

/**
 * Zero-based like Calendar.MONTH, as DatePickerDialog takes it.
 */
fun Calendar.getMonth(): Int = get(Calendar.MONTH)

val Calendar.day: Int
    get() = get(Calendar.DAY_OF_MONTH)
