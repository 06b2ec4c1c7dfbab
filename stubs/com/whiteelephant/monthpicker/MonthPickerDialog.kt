// Stand-in for the MonthPickerDialog library (com.whiteelephant.monthpicker, not served here): an AlertDialog
// with a month and a year NumberPicker; changes and OK are reported to the listeners (months 0-11).
package com.whiteelephant.monthpicker

import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormatSymbols

class MonthPickerDialog private constructor(private val dialog: AlertDialog) {

    fun interface OnDateSetListener {
        fun onDateSet(selectedMonth: Int, selectedYear: Int)
    }

    fun interface OnMonthChangedListener {
        fun onMonthChanged(selectedMonth: Int)
    }

    fun interface OnYearChangedListener {
        fun onYearChanged(selectedYear: Int)
    }

    fun show() = dialog.show()

    class Builder(
        private val context: Context,
        private val onDateSetListener: OnDateSetListener,
        private val year: Int,
        private val month: Int
    ) {
        private var title: String? = null
        private var minYear = year
        private var maxYear = year
        private var onMonthChanged: OnMonthChangedListener? = null
        private var onYearChanged: OnYearChangedListener? = null

        fun setTitle(title: String) = apply { this.title = title }

        fun setYearRange(minYear: Int, maxYear: Int) = apply {
            this.minYear = minYear
            this.maxYear = maxYear
        }

        fun setOnMonthChangedListener(listener: OnMonthChangedListener) = apply { onMonthChanged = listener }

        fun setOnYearChangedListener(listener: OnYearChangedListener) = apply { onYearChanged = listener }

        fun build(): MonthPickerDialog {
            val monthPicker = NumberPicker(context).apply {
                minValue = 0
                maxValue = 11
                displayedValues = DateFormatSymbols.getInstance().shortMonths.copyOfRange(0, 12)
                value = month
                setOnValueChangedListener { _, _, newVal -> onMonthChanged?.onMonthChanged(newVal) }
            }
            val yearPicker = NumberPicker(context).apply {
                minValue = minYear
                maxValue = maxYear
                value = year
                wrapSelectorWheel = false
                setOnValueChangedListener { _, _, newVal -> onYearChanged?.onYearChanged(newVal) }
            }
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(monthPicker, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(yearPicker, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            val dialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    onDateSetListener.onDateSet(monthPicker.value, yearPicker.value)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            return MonthPickerDialog(dialog)
        }
    }
}
