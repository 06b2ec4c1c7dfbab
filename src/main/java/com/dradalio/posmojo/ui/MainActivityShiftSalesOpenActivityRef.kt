/*
 * Lets callers read or replace one MainActivity's mBillManager through a
 * MutablePropertyReference0. Get and set delegate to the field, while name, owner and signature
 * serve reflection.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.models.BillManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class MainActivityShiftSalesOpenActivityRef(receiver: MainActivity) : MutablePropertyReference0(receiver) {
        override fun get() = (receiver as MainActivity).mBillManager

        /**
         * Throws when given null or anything other than a BillManager, because the cast is to a
         * non-null type.
         */
        override fun set(value: Any?) {
            (receiver as MainActivity).mBillManager = value as BillManager
        }

        override val name = "mBillManager"
        override fun getOwner(): KDeclarationContainer = MainActivity::class
        override fun getSignature() = "getMBillManager\$app_release()Lcom/dradalio/posmojo/models/BillManager;"
    }
