/*
 * Bound, mutable reference to mBillManager on the given MainActivity: get and set read and write
 * it, and name, getSignature and getOwner describe it for reflection.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.models.BillManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class StartProductActivityBillManagerProperty(activity: MainActivity) :
    MutablePropertyReference0(activity) {
    override val name: String get() {
        return "mBillManager"
    }

    /**
     * $app_release is the module suffix Kotlin adds to an internal member's JVM getter name.
     */
    override fun getSignature(): String {
        return "getMBillManager\$app_release()Lcom/dradalio/posmojo/models/BillManager;"
    }

    override fun getOwner(): KDeclarationContainer {
        return MainActivity::class
    }

    override fun get(): Any? {
        return (receiver as MainActivity).mBillManager
    }

    override fun set(value: Any?) {
        (receiver as MainActivity).mBillManager = value as BillManager
    }

}
