/*
 * Once the section bill save reports back, selects the stored section whatever isSaved is,
 * refreshes the UI and hides loading.
 */
package com.dradalio.posmojo.ui

internal class MainActivityOnSectionChangeSelect(val outer: MainActivityOnSectionChangeClick) : (Boolean, String) -> Unit {
    override fun invoke(isSaved: Boolean, message: String) {
        // billHolder must be set by now, or the !! throws.
        outer.activity.mBillManager.billHolder!!.selectSection(outer.position)
        outer.activity.updateUi()
        outer.activity.hideLoading()
    }
}
