/*
 * Computes a 16-bit CRC over the string's bytes, most significant bit first, and returns it as
 * four uppercase hex digits.
 */
package com.dradalio.libs.promptpay

class PromptPayCheckSum {

    fun getChecksum(input: String): String {
        val inputData = input.toByteArray()
        var crc = 0xFFFF
        for (inputDatum in inputData) {
            for (i in 0..7) {
                val bit = ((inputDatum shr (7 - i)) and 1) == 1
                val c15 = ((crc shr 15) and 1) == 1
                crc = crc shl 1
                if (c15 xor bit) crc = crc xor 0x1021
            }
        }
        // crc is not masked inside the loop, so it grows past 16 bits; only bit 15 is ever read,
        // and this mask drops the higher bits.
        val checksum = crc and 0xffff
        return String.format("%04x", checksum).toUpperCase()
    }

    // Shift for numbers without a built-in shr (e.g. Byte)
    private infix fun Number.shr(shift: Int): Int {
        return this.toInt() shr shift
    }
}
