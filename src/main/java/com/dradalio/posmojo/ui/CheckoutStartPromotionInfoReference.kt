/*
 * A bound, mutable reference to the mBillManager property of the given CheckoutActivity. get and
 * set go through the receiver, while name, owner and signature describe it as a CheckoutActivity
 * property whose JVM getter returns BillManager.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.models.BillManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CheckoutStartPromotionInfoReference(receiver: CheckoutActivity) : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (receiver as CheckoutActivity).mBillManager
    }

    /**
     * The cast has no null check, so a null or non-BillManager value throws instead of being
     * stored.
     */
    override fun set(value: Any?) {
        (receiver as CheckoutActivity).mBillManager = value as BillManager
    }

    override val name: String
        get() = "mBillManager"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(CheckoutActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMBillManager()Lcom/dradalio/posmojo/models/BillManager;"
    }
}
