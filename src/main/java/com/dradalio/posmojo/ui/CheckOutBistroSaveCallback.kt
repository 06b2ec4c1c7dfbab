/*
 * Callback handed to saveSectionBill by CheckOutBistroClickListener: hides loading, refreshes the
 * UI, then opens checkout, whatever isSuccess and message hold.
 */
package com.dradalio.posmojo.ui

import kotlin.jvm.internal.Lambda

internal class CheckOutBistroSaveCallback(val listener: CheckOutBistroClickListener) : Lambda<Unit>(2),  Function2<Boolean, String, Unit>  {
    override fun invoke(isSuccess: Boolean, message: String) {
        listener.activity.hideLoading()
        listener.activity.updateUi()
        listener.activity.startCheckOutActivity()
    }

}
