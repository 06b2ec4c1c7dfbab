package com.dradalio.libs.posprinterservice

class ThaiStringUtil {
    companion object {
        const val ignoreCharacter = "\u0e38\u0e39\u0e36\u0e31\u0e4a \u0e35\u0e49\u0e47\u0e48\u0e4b\u0e34\u0e4c\u0e3a\u0e37"

        // Counts the characters that take a column on the printer; Thai combining marks are skipped.
        fun countCharForPrinter(str: String): Int {
            var count = 0
            for (c in str) {
                var tc = ignoreCharacter.find { it == c }
                // The space inside ignoreCharacter must still count as a column, so it is let
                // through here.
                if (tc == null || c==' ') {
                    ++count
                }
            }
            return count
        }
    }
}
