/*
 * Turns Double amounts into display strings with java.text.DecimalFormat. It uses either fixed
 * patterns or patterns built from a Currency's defaultFractionDigits. doFormatByCurrencyCode does
 * most of the work: it builds a grouped pattern, writes zero out literally, and can append the
 * currency symbol after a space. A null currency falls back to THB.
 */
package com.dradalio.libs

import com.dradalio.posmojo.statics.Currency

import java.text.DecimalFormat

class NumberFormatter {

    companion object {

        const val POINT_ONLY = "#.00"
        const val COMMA_ONLY = "#,###"
        const val NORMAL = "#,##0.00"

        /**
         * Output starting with the decimal point gets a leading "0", because patterns like "#.00"
         * print 0.0 as ".00", which becomes "0.00".
         */
        fun doFormat(data: Double, format: String): String {
            val formatted = DecimalFormat(format).format(data)
            if (!formatted.startsWith(".")) {
                return formatted
            } else {
                return "0" + formatted
            }
        }

        fun doFormatForInput(data: Double, currency: Currency): String {
            return if (currency.defaultFractionDigits > 0) {
                // With 2 fraction digits the pattern is "0.00", so 1234.5 becomes "1234.50" with
                // no grouping separators.
                doFormat(data, "0.${"0".repeat(currency.defaultFractionDigits)}")
            } else {
                // toInt truncates toward zero, so 12.9 gives "12".
                return data.toInt().toString()
            }
        }

        fun doFormatByCurrencyCode(data: Double, currency: Currency?): String {
            return doFormatByCurrencyCode(data, currency?: Currency.THB,true)
        }

        fun doFormatByCurrencyCodeNoSuffix(data: Double, currency: Currency): String {
            return doFormatByCurrencyCode(data, currency,false)
        }

        fun doFormatByCurrencyCode(data: Double, currency: Currency, addSuffix: Boolean): String {

            // With 2 digits the pattern is "#,##0.00", and 1234.5 gives "1,234.50". With 0 digits
            // it is "#,###".
            val format = if (currency.defaultFractionDigits > 0) {
                "#,##0.${"0".repeat(currency.defaultFractionDigits)}"
            } else {
                "#,###"
            }

            // Zero skips DecimalFormat and is written out directly, e.g. "0.00" for 2 digits or
            // "0" for none.
            var result = if (data == 0.0) {
                if (currency.defaultFractionDigits > 0) {
                    "0.${"0".repeat(currency.defaultFractionDigits)}"
                } else {
                    "0"
                }
            } else {
                DecimalFormat(format).format(data)
            }

            if (addSuffix) {
                result = "$result ${currency.symbol}"
            }
            return result
        }

        fun doFormatCommaOnly(data: Double): String {
            // Fractions are dropped by DecimalFormat's default half-even rounding, so 1234.5 gives
            // "1,234" and 1235.5 gives "1,236".
            return DecimalFormat(COMMA_ONLY).format(data)
        }
    }
}
