/*
 * Stateless singleton no-argument callback; invoking it has no effect.
 */
package com.dradalio.posmojo.ui

internal object MainActivityPrintAllSectionBillEmpty : () -> Unit {
    override fun invoke() {}
}
