/*
 * Turns nullable values into single CSV cells: strings lose newlines and commas, a null Double
 * gives "0", other nulls give empty text.
 */
package com.dradalio.base

import java.util.Date

fun String?.toCsvColumn(): String {
    if (this != null) {
        return this.replace("\n", " "). // New line to space
                replace(",", " ") // comma to space
    } else return ""
}

fun Double?.toCsvColumn(): String {
    if (this != null) {
        return this.toString()
    } else return "0"
}

fun Date?.toCsvColumn(): String {
    if (this != null) {
        return this.toNormalDateTime()
    } else return ""
}
