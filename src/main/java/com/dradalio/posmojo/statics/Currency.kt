package com.dradalio.posmojo.statics

/**
 * Four currencies whose constant names are ISO 4217 codes, which lets java.util.Currency supply
 * the display name and fraction digits.
 */
enum class Currency {
    THB,
    VND,
    LAK,
    USD;

    /**
     * Symbols come from a fixed table, and LAK's symbol includes a trailing space.
     */
    val symbol: String get() {
        return when(this.name){
            "THB" -> "฿"
            "VND" -> "₫"
            "LAK" -> "₭ "
            "USD" -> "$"
            else -> "$"
        }
    }
    val displayName: String get() {
        return java.util.Currency.getInstance(this.name).displayName
    }
    val defaultFractionDigits: Int get() {
        return java.util.Currency.getInstance(this.name).defaultFractionDigits
    }
}
