/*
 * A stateless singleton taking no arguments, whose invoke does nothing and returns Unit.
 */
package com.dradalio.posmojo.ui

internal object CheckoutPrintBitmapQrCodeLambda : Function0<Unit> {
    override fun invoke() {
    }

}
