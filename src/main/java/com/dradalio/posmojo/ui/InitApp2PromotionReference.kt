/*
 * Lets callers read and replace the activity's mPromotionService through a bound mutable property
 * reference; the receiver is cast back to CheckoutActivity on each access, and the owner, name and
 * signature describe that field's getter.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.PromotionService

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class InitApp2PromotionReference(activity: CheckoutActivity): MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer? {
        return kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(CheckoutActivity::class.java)
    }

    override val name: String get() {
        return "mPromotionService"
    }

    override fun getSignature(): String {
        return "getMPromotionService()Lcom/dradalio/posmojo/firebase/PromotionService;"
    }

    override fun get(): PromotionService? {
        return (this.receiver as com.dradalio.posmojo.ui.CheckoutActivity).mPromotionService
    }

    /**
     * Setting null or another type throws at the cast, so the field is left unchanged.
     */
    override fun set(value: Any?) {
        (this.receiver as com.dradalio.posmojo.ui.CheckoutActivity).mPromotionService = value as com.dradalio.posmojo.firebase.PromotionService
    }
}
