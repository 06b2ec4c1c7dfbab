/*
 * Exposes the activity's mBillManager as a bound mutable property reference, so code that takes a
 * Kotlin property can read and replace the bill manager of the one CheckoutActivity passed in.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.models.BillManager

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class EditBillManagerReference(activity: CheckoutActivity): MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer? {
        return kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(CheckoutActivity::class.java)
    }

    override val name: String get() {
        return "mBillManager"
    }

    /**
     * Getter name plus its JVM descriptor, naming the member this reference stands for.
     */
    override fun getSignature(): String {
        return "getMBillManager()Lcom/dradalio/posmojo/models/BillManager;"
    }

    override fun get(): BillManager? {
        return (this.receiver as com.dradalio.posmojo.ui.CheckoutActivity).mBillManager
    }

    /**
     * Only a non-null BillManager is accepted; any other value, null included, makes the cast
     * throw.
     */
    override fun set(value: Any?) {
        (this.receiver as com.dradalio.posmojo.ui.CheckoutActivity).mBillManager = value as com.dradalio.posmojo.models.BillManager
    }
}
