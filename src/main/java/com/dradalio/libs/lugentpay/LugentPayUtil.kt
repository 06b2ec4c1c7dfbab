/*
 * Exposes a companion function, validateLugentPay, whose empty body performs no work.
 */
package com.dradalio.libs.lugentpay

class LugentPayUtil {
    companion object {

        fun validateLugentPay() {
        }


    }
}
