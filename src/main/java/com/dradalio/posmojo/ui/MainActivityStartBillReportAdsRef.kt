/*
 * Mutable property reference bound to a MainActivity that reads and writes its mBillManager field
 * and names MainActivity as owner.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.models.BillManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal fun startBillReportAdsRef(activity: MainActivity) = object : MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as MainActivity).mBillManager

    // The cast makes any value that is not a BillManager, null included, throw before the field
    // changes.
    override fun set(value: Any?) {
        (receiver as MainActivity).mBillManager = value as BillManager
    }

    override val name: String
        get() = "mBillManager"

    override fun getOwner(): KDeclarationContainer = MainActivity::class

    override fun getSignature(): String = "getMBillManager\$app_release()Lcom/dradalio/posmojo/models/BillManager;"
}
