/*
 * Bound reference to mProductService, resolving the field's value when invoked.
 */
package com.dradalio.posmojo.ui

internal val MainActivity.findAllVisibleOnPosProductServiceRef
    get() = this::mProductService
