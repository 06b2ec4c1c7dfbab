@file:JvmName("NumPadKt")

package com.dradalio.posmojo.models

/**
 * RESET and BACKSPACE fall to the else branch and return an empty string.
 */
fun NumPad.toChar():String{
    return when(this){
        NumPad.NUMBER_1 -> "1"
        NumPad.NUMBER_2 -> "2"
        NumPad.NUMBER_3 -> "3"
        NumPad.NUMBER_4 -> "4"
        NumPad.NUMBER_5 -> "5"
        NumPad.NUMBER_6 -> "6"
        NumPad.NUMBER_7 -> "7"
        NumPad.NUMBER_8 -> "8"
        NumPad.NUMBER_9 -> "9"
        NumPad.NUMBER_0 -> "0"
        NumPad.ADD -> "+"
        NumPad.POINT -> "."
        else -> ""
    }
}
