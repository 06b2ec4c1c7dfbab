/*
 * Bound mutable property reference to mBillManager on a single MainActivity. Reads and writes hit
 * that instance's field directly, and the other overrides identify the property for Kotlin
 * reflection.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.models.BillManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class MainActivityShiftSalesManagerActivityRef(receiver: MainActivity) : MutablePropertyReference0(receiver) {
        override fun get() = (receiver as MainActivity).mBillManager

        /**
         * The receiver is cast to MainActivity and the value to BillManager, so a null or wrongly
         * typed value throws.
         */
        override fun set(value: Any?) {
            (receiver as MainActivity).mBillManager = value as BillManager
        }

        override val name: String
            get() = "mBillManager"

        override fun getOwner(): KDeclarationContainer = MainActivity::class

        override fun getSignature() = "getMBillManager\$app_release()Lcom/dradalio/posmojo/models/BillManager;"
    }
