/*
 * Singleton no-argument callback whose invocation does nothing at all.
 */
package com.dradalio.posmojo.ui

internal object MainActivityPrintSectionBillEmpty : () -> Unit {
    override fun invoke() {}
}
