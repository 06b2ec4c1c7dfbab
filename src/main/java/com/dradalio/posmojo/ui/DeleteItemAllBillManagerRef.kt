/*
 * Bound reference to mBillManager; invoking it reads the field's current value.
 */
package com.dradalio.posmojo.ui

internal val MainActivity.deleteItemAllBillManagerRef
    get() = this::mBillManager
