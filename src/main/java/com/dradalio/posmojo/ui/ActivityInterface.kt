/*
 * Groups three contracts that activities can implement: input forms with save, validate and
 * delete, showing and hiding progress, and click handling for ProductRow lists.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.ProductRow

interface ActivityInterface {
    interface InputActivityInterface {
        fun isDataChanged(): Boolean
        fun save()
        fun setInputData()
        fun delete()
        /**
         * Validation reports its result through the callback instead of a return value, so it can
         * complete asynchronously.
         */
        fun formValidate(function: (Boolean) -> Unit)
        fun finishWithSaveChange(saveChange: Boolean)
    }

    interface ProgressInterface {
        fun hideProgress()
        fun showProgress()
    }

    interface RecycleViewInterface {
        fun onRowClick(productRow: ProductRow)
        fun onRowLongClick(productRow: ProductRow)
    }
}
