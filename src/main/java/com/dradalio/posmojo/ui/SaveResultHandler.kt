/*
 * Finishes a save once validation reports: a valid form is saved with currentImage when one
 * exists, otherwise saved plainly if data changed, otherwise closed unsaved; an invalid form
 * clears stateSaving.
 */
package com.dradalio.posmojo.ui

class SaveResultHandler(private val activity: ProductInputActivity) : (Boolean) -> Unit {
    override fun invoke(bValid: Boolean) {
        if (bValid) {
            when {
                // The image branch comes first, so a chosen image is saved even when isDataChanged
                // is false.
                activity.currentImage != null -> {
                    activity.showLoading()
                    activity.mProductService.save(activity.row, activity.currentImage) {
                        activity.hideLoading()
                        activity.finishWithSaveChange(true)
                    }
                }
                activity.isDataChanged() -> {
                    activity.showLoading()
                    activity.mProductService.save(activity.row) {
                        activity.hideLoading()
                        activity.finishWithSaveChange(true)
                    }
                }
                else -> activity.finishWithSaveChange(false)
            }
        } else {
            activity.stateSaving = false
        }

    }
}
