/*
 * Wraps one MainActivity's mBillManager as a bound, writable Kotlin property reference. Get and
 * set go straight to that activity's field, and name, owner and signature describe the property to
 * Kotlin reflection.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.models.BillManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class MainActivityShiftSalesActivityRef(receiver: MainActivity) : MutablePropertyReference0(receiver) {
        override fun get() = (receiver as MainActivity).mBillManager

        /**
         * Only a non-null BillManager is accepted; a null or differently typed value fails the
         * cast and throws.
         */
        override fun set(value: Any?) {
            (receiver as MainActivity).mBillManager = value as BillManager
        }

        override val name: String
            get() = "mBillManager"

        override fun getOwner(): KDeclarationContainer = MainActivity::class

        override fun getSignature() = "getMBillManager\$app_release()Lcom/dradalio/posmojo/models/BillManager;"
    }
