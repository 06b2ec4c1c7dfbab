/*
 * Builds inclusive date ranges in the default time zone for part of a year, part of a month or a
 * single day. Each factory sets every field from year down to millisecond on one Calendar for the
 * start, copies it into a second Calendar for the end, and raises the end's time fields to their
 * maxima. Months are taken 1-based and shifted to Calendar's 0-based months. Nothing checks that
 * the end comes after the start.
 */
package com.dradalio.libs

import java.util.Calendar
import java.util.Date

data class DateRange(var startDate: Date, var endDate: Date) {


    companion object {

        /**
         * startMonth=2 and endMonth=4 give the first of month index 1 at 00:00:00.000 through the
         * last day of month index 3 at 23:59:59.999.
         */
        fun getInstanceForYear(startMonth: Int
                               , endMonth: Int
                               , selectedYear: Int): DateRange {

            val startCalendar = Calendar.getInstance()

            startCalendar.set (Calendar.YEAR, selectedYear)
            // Calendar is lenient by default, so a month outside 1..12 rolls over into a
            // neighbouring year instead of failing.
            startCalendar.set (Calendar.MONTH, startMonth-1)
            startCalendar.set (Calendar.DAY_OF_MONTH, 1)
            startCalendar.set (Calendar.HOUR_OF_DAY, 0)
            startCalendar.set (Calendar.SECOND, 0)
            startCalendar.set (Calendar.MINUTE, 0)
            startCalendar.set (Calendar.MILLISECOND, 0)

            // Start and end come from separate Calendar copies, so the two returned Date objects
            // are distinct.
            val newStart = Calendar.getInstance()
            newStart.time = startCalendar.time

            val newEnd = Calendar.getInstance()
            newEnd.time = startCalendar.time
            // The copy still has day 1 when the month changes, so a short end month cannot
            // overflow before the last day is chosen.
            newEnd.set(Calendar.MONTH, endMonth-1)
            // getActualMaximum recomputes after the month change, so this picks the end month's
            // length, including leap-year February.
            newEnd.set(Calendar.DAY_OF_MONTH, newEnd.getActualMaximum(Calendar.DAY_OF_MONTH))
            // These maxima are fixed: 23 hours, 59 minutes, 59 seconds and 999 milliseconds, so
            // the end is the last millisecond of its day.
            newEnd.set(Calendar.HOUR_OF_DAY, startCalendar.getActualMaximum(Calendar.HOUR_OF_DAY))
            newEnd.set(Calendar.SECOND, startCalendar.getActualMaximum(Calendar.SECOND))
            newEnd.set(Calendar.MINUTE, startCalendar.getActualMaximum(Calendar.MINUTE))
            newEnd.set (Calendar.MILLISECOND, startCalendar.getActualMaximum (Calendar.MILLISECOND))


            return DateRange(newStart.time,newEnd.time)
        }

        fun getInstanceForMonth(startDay: Int
                                , endDay: Int
                                , selectedMonth: Int
                                , selectedYear: Int): DateRange {

            val dateStart = Calendar.getInstance()

            dateStart.set (Calendar.YEAR, selectedYear)
            dateStart.set (Calendar.MONTH, selectedMonth-1)
            dateStart.set (Calendar.DAY_OF_MONTH, startDay)
            dateStart.set (Calendar.HOUR_OF_DAY, 0)
            dateStart.set (Calendar.SECOND, 0)
            dateStart.set (Calendar.MINUTE, 0)
            dateStart.set (Calendar.MILLISECOND, 0)

            val newStart = Calendar.getInstance()
            newStart.time = dateStart.time

            val newEnd = Calendar.getInstance()
            newEnd.time = dateStart.time
            // endDay is used as given; in a 30-day month, endDay 31 rolls over to the first of the
            // next month.
            newEnd.set(Calendar.DAY_OF_MONTH, endDay)
            newEnd.set(Calendar.HOUR_OF_DAY, dateStart.getActualMaximum(Calendar.HOUR_OF_DAY))
            newEnd.set(Calendar.SECOND, dateStart.getActualMaximum(Calendar.SECOND))
            newEnd.set(Calendar.MINUTE, dateStart.getActualMaximum(Calendar.MINUTE))
            newEnd.set (Calendar.MILLISECOND, dateStart.getActualMaximum (Calendar.MILLISECOND))

            return DateRange(newStart.time,newEnd.time)
        }

        fun getInstanceForDay(selectedDay: Int
                               , selectedMonth: Int
                               , selectedYear: Int): DateRange {

            val dateStart = Calendar.getInstance()

            dateStart.set (Calendar.YEAR, selectedYear)
            dateStart.set (Calendar.MONTH, selectedMonth-1)
            dateStart.set (Calendar.DAY_OF_MONTH, selectedDay)
            dateStart.set (Calendar.HOUR_OF_DAY, 0)
            dateStart.set (Calendar.SECOND, 0)
            dateStart.set (Calendar.MINUTE, 0)
            dateStart.set (Calendar.MILLISECOND, 0)

            val newStart = Calendar.getInstance()
            newStart.time = dateStart.time

            val newEnd = Calendar.getInstance()
            newEnd.time = dateStart.time
            // Only the time fields change, so the range covers exactly the selected day from
            // 00:00:00.000 to 23:59:59.999.
            newEnd.set(Calendar.HOUR_OF_DAY, dateStart.getActualMaximum(Calendar.HOUR_OF_DAY))
            newEnd.set(Calendar.SECOND, dateStart.getActualMaximum(Calendar.SECOND))
            newEnd.set(Calendar.MINUTE, dateStart.getActualMaximum(Calendar.MINUTE))
            newEnd.set (Calendar.MILLISECOND, dateStart.getActualMaximum (Calendar.MILLISECOND))

            return DateRange(newStart.time,newEnd.time)
        }

    }

}
