/*
 * Binds a mutable property reference to the mCheckoutFragment field of the given CheckoutActivity,
 * so the fragment can be read or replaced through the reference, with the owner class, name and
 * getter signature reported.
 */
package com.dradalio.posmojo.ui

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class InitApp2FragmentReference(activity: CheckoutActivity): MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer? {
        return kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(CheckoutActivity::class.java)
    }

    override val name: String get() {
        return "mCheckoutFragment"
    }

    override fun getSignature(): String {
        return "getMCheckoutFragment()Lcom/dradalio/posmojo/ui/CheckoutFragment;"
    }

    override fun get(): CheckoutFragment? {
        return (this.receiver as com.dradalio.posmojo.ui.CheckoutActivity).mCheckoutFragment
    }

    /**
     * Anything other than a non-null CheckoutFragment makes the cast throw.
     */
    override fun set(value: Any?) {
        (this.receiver as com.dradalio.posmojo.ui.CheckoutActivity).mCheckoutFragment = value as com.dradalio.posmojo.ui.CheckoutFragment
    }
}
