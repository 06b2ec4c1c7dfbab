/*
 * Mutable property reference bound to one MainActivity that gets and sets its mBillManager field
 * and reports MainActivity as owner.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.models.BillManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal fun startBillReportRef(activity: MainActivity) = object : MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as MainActivity).mBillManager

    override fun set(value: Any?) {
        (receiver as MainActivity).mBillManager = value as BillManager
    }

    override val name: String
        get() = "mBillManager"

    override fun getOwner(): KDeclarationContainer = MainActivity::class

    // The $app_release suffix is the module-mangled getter name Kotlin gives an internal
    // property's JVM accessor.
    override fun getSignature(): String = "getMBillManager\$app_release()Lcom/dradalio/posmojo/models/BillManager;"
}
