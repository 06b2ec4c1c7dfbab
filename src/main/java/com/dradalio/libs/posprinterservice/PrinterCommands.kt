package com.dradalio.libs.posprinterservice

object PrinterCommands {

    /**
     * Declared first because later arrays copy these bytes when the object initializes. A byte
     * declared below the array that uses it would still read as 0 there.
     */
    var HT = 0x9.toByte()
        private set
    var LF = 0x0a.toByte()
        private set
    var CR = 0x0d.toByte()
        private set
    var ESC = 0x1b.toByte()
        private set
    var DLE = 0x10.toByte()
        private set
    var GS = 0x1d.toByte()
        private set
    var FS = 0x1c.toByte()
        private set
    var STX = 0x02.toByte()
        private set
    var US = 0x1f.toByte()
        private set
    var CAN = 0x18.toByte()
        private set
    var CLR = 0x0c.toByte()
        private set
    var EOT = 0x04.toByte()
        private set


    // Initialize printer
    val INIT = byteArrayOf(ESC, 64)

    // Feed paper
    var FEED_LINE = byteArrayOf(10)

    // Select font
    var SELECT_FONT_A = byteArrayOf(27, 33, 0)
    /**
     * The var arrays can be replaced from anywhere, and each array is one shared instance, so
     * writing into its elements changes what every later caller sends.
     */
    var SELECT_FONT_B = byteArrayOf(27, 33, 1)

    // Set bar code height
    var SET_BAR_CODE_HEIGHT = byteArrayOf(29, 104, 100)

    // Print bar code
    var PRINT_BAR_CODE_1 = byteArrayOf(29, 107, 2)

    // Send NULL byte
    var SEND_NULL_BYTE = byteArrayOf(0)

    // Select print sheet
    var SELECT_PRINT_SHEET = byteArrayOf(27, 99, 48, 2)

    // Feed paper and cut
    var FEED_PAPER_AND_CUT = byteArrayOf(29, 86, 66, 0)

    // Cut paper
    var PAPER_CUT = byteArrayOf(29, 86, 0)

    // Cash box drawer
    var CASH_DRAWER_KICK_2 = byteArrayOf(27, 112, 0)
    var CASH_DRAWER_KICK_5 = byteArrayOf(27, 112, 1)

    // Select character code table
    var SELECT_CYRILLIC_CHARACTER_CODE_TABLE = byteArrayOf(27, 116, 17)

    // Thai
    val OPEN_MULTIBYTE = byteArrayOf(FS, 0x26)
    val CLOSE_MULTIBYTE = byteArrayOf(FS, 0x2e)
    /**
     * Appending a Byte builds a new three-byte array: ESC, 0x74, 0x15.
     */
    val SELECT_CHAR_CODE_THAI = byteArrayOf(ESC, 0x74) + 0x15.toByte()

    // Select bit-image mode
    val SELECT_BIT_IMAGE_MODE = byteArrayOf(0x1B.toByte(), 0x2A.toByte(), 33)

    // QRCode Command
    val SELECT_QR_CODE_MODE = byteArrayOf(FS, 0x7d.toByte(),0x25.toByte())


    // Set line spacing
    var SET_LINE_SPACING_24 = byteArrayOf(27, 51, 24)

    var SET_LINE_SPACING_30 = byteArrayOf(27, 51, 30)

    // Transmit DLE print status
    var TRANSMIT_DLE_PRINTER_STATUS = byteArrayOf(16, 4, 1)

    // Transmit DLE offline print status
    var TRANSMIT_DLE_OFFLINE_PRINTER_STATUS = byteArrayOf(16, 4, 2)

    // Transmit DLE error status
    var TRANSMIT_DLE_ERROR_STATUS = byteArrayOf(16, 4, 3)

    // Transmit DLE roll paper sensor status
    var TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS = byteArrayOf(16, 4, 4)

    val ESC_FONT_COLOR_DEFAULT = byteArrayOf(27, 114, 0)
    /**
     * Two commands sit in one array, an FS-led one followed by an ESC-led one.
     */
    val FS_FONT_ALIGN = byteArrayOf(28, 33, 1, 27, 33, 1)
    val ESC_ALIGN_LEFT = byteArrayOf(27, 97, 0)
    val ESC_ALIGN_RIGHT = byteArrayOf(27, 97, 2)
    val ESC_ALIGN_CENTER = byteArrayOf(27, 97, 1)
    val ESC_CANCEL_BOLD = byteArrayOf(27, 69, 0)
    val ESC_HORIZONTAL_CENTERS = byteArrayOf(27, 68, 20, 28, 0)
    val ESC_CANCLE_HORIZONTAL_CENTERS = byteArrayOf(27, 68, 0)
    /**
     * 'J' and 'd' are sent as their character codes.
     */
    val ESC_ENTER = byteArrayOf(0x1B, 'J'.toByte(), 64.toByte())
    val ESC_ENTER2 = byteArrayOf(0x1B, 'd'.toByte(), 2.toByte())

    val PRINTE_TEST = byteArrayOf(0x1D, 0x28, 0x41)

}
