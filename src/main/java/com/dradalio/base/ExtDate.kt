package com.dradalio.base

import com.dradalio.libs.DateTimeUtils

import java.util.Date

/**
 * Year, month and day digits in one Int, so comparing these ints orders calendar days.
 */
fun Date.toYearMonthDayInt(): Int = DateTimeUtils.toFormat(this, "yyyyMMdd").toInt()
/**
 * Unpadded, so 1 to 31; toMonthInt likewise gives 1 to 12.
 */
fun Date.toDayInt(): Int = DateTimeUtils.toFormat(this, "d").toInt()
/**
 * Leading zero is lost, e.g. 09:05:07 becomes 90507.
 */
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
