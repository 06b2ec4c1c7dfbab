package com.dradalio.base

import com.dradalio.libs.NumberFormatter
import com.dradalio.posmojo.statics.Currency

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun Double?.formatCurrencyWithSuffix(currency: Currency): String {
    return NumberFormatter.doFormatByCurrencyCode(this ?: 0.0, currency)
}

fun Double?.formatCurrency(currency: Currency?): String {
    // Null amount formats as 0.0; null currency falls back to THB.
    return NumberFormatter.doFormatByCurrencyCodeNoSuffix(this ?: 0.0, currency ?: Currency.THB)
}

fun Double?.formatCommaOnly(): String {
    // Remove all decimal (point xx)
    val df = DecimalFormat("#,###")
    // Uses the default locale's separators and half-even rounding, e.g. 1234.5 gives "1,234".
    return df.format(this ?: 0.0)
}

fun Double?.formatPointOnly(): String {
    // Two decimals, no thousands separator
    val df = DecimalFormat("#.00")
    // No leading zero, e.g. 0.5 gives ".50".
    return df.format(this ?: 0.0)
}

fun Double?.formatNormal(): String {
    // Thousands separator and two decimals
    val df = DecimalFormat("#,##0.00")
    // E.g. 0.5 gives "0.50" and 1234.5 gives "1,234.50".
    return df.format(this ?: 0.0)
}


fun Double?.formatForInput(currency: Currency): String {
    return NumberFormatter.doFormatForInput(this ?: 0.0, currency)
}

fun Double?.toQuantityText(): String {
    return if (this != null) {
        // Whole values drop ".0": 3.0 gives "3", 2.5 stays "2.5".
        if (this.toInt().toDouble() == this) this.toInt().toString()
        else this.toString()
    } else "0"
}

fun Double?.toNumberOnInput(): String {
    return if (this != null) {
        if (this.toInt().toDouble() == this) this.toInt().toString()
        else NumberFormatter.doFormat(this, "#.00")
    } else "0"
}

fun Double?.toForTextView(): String {
    // Thousands separator, up to two decimals and no trailing zeros: 1234.5 gives "1,234.5",
    // 3.0 gives "3"; null gives "0".
    return DecimalFormat("#,##0.##").format(this ?: 0.0)
}

fun Double?.toForTextInput(): String {
    // Plain digits that toDouble() reads back whatever the locale: a point, no separator, up
    // to six decimals without trailing zeros. 1234.5 gives "1234.5", 3.0 gives "3", null "0".
    return DecimalFormat("0.######", DecimalFormatSymbols(Locale.US)).format(this ?: 0.0)
}
