/*
 * Exposes the mBillManager field of the MainActivity given at construction as a mutable property
 * reference. Its accessor methods read and assign that field, and the metadata overrides name the
 * property and its owner.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.models.BillManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class MainActivitySubscriptActivityRef(receiver: MainActivity) : MutablePropertyReference0(receiver) {
        override fun get() = (receiver as MainActivity).mBillManager

        /**
         * Assigning null or a non-BillManager object throws at the cast instead of storing it.
         */
        override fun set(value: Any?) {
            (receiver as MainActivity).mBillManager = value as BillManager
        }

        override val name: String
            get() = "mBillManager"

        override fun getOwner(): KDeclarationContainer = MainActivity::class

        override fun getSignature() = "getMBillManager\$app_release()Lcom/dradalio/posmojo/models/BillManager;"
    }
