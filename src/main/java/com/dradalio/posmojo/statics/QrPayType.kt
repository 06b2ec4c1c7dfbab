package com.dradalio.posmojo.statics

/**
 * Names the two supported QR payment schemes.
 */
enum class QrPayType {
    prompt_pay,
    lugent_pay,
}
