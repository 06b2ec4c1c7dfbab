package com.dradalio.posmojo.statics

enum class Currency {
    THB,
    VND,
    LAK,
    USD;

    fun getSymbol(): String {
        // The LAK symbol includes a trailing space.
        return when(this.name){
            "THB" -> "฿"
            "VND" -> "₫"
            "LAK" -> "₭ "
            "USD" -> "$"
            else -> "$"
        }
    }
    fun getDisplayName(): String {
        // Entry names must stay ISO 4217 codes, or getInstance throws.
        return java.util.Currency.getInstance(this.name).displayName
    }
    fun getDefaultFractionDigits(): Int {
        return java.util.Currency.getInstance(this.name).defaultFractionDigits
    }
}
