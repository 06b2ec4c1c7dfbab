package com.dradalio.posmojo.ui

// Reference to the bill manager property, bound to the given activity
internal fun payQrCodeBillManagerRef(activity: CheckoutActivity) = activity::mBillManager
