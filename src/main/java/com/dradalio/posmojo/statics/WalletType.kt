package com.dradalio.posmojo.statics

/**
 * Two-digit string codes, kept as text so that the leading zero survives.
 */
object WalletType {
    const val MOBILE_PHONE = "01"
    const val ID_CARD = "02"
    const val OTHER_TYPE = "03"
}
