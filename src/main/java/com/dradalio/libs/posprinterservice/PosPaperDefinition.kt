/*
 * Holds the pixel width, characters per line and font size for each of the two paper sizes.
 */
package com.dradalio.libs.posprinterservice

object PosPaperDefinition {
    const val PAPER_80_PIXEL_SIZE = 528
    const val PAPER_58_PIXEL_SIZE = 385
    const val PAPER_58_CHAR_LENGTH = 42
    const val PAPER_80_CHAR_LENGTH = 48
    const val PAPER_58_FONT_SIZE = 18
    const val PAPER_80_FONT_SIZE = 16
}
