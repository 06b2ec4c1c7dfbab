/*
 * Keys of a numeric pad: ten digits, decimal point, add, reset and backspace.
 */
package com.dradalio.posmojo.models

enum class NumPad {
    NUMBER_1,
    NUMBER_2,
    NUMBER_3,
    NUMBER_4,
    NUMBER_5,
    NUMBER_6,
    NUMBER_7,
    NUMBER_8,
    NUMBER_9,
    NUMBER_0,
    POINT,
    ADD,
    RESET,
    BACKSPACE
}
