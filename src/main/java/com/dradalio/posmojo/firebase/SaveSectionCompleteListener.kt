package com.dradalio.posmojo.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class SaveSectionCompleteListener(private val outer: SaveSectionAndUpdateBillSuccessListener) :
    OnCompleteListener<Void> {

    override fun onComplete(it: Task<Void>) {
        // Runs only when the batch succeeded, then saves the bill and returns it with the rows.
        if (!it.isSuccessful) return
        outer.repository.updateBillRow(outer.billRow) { billRowSaved ->
            outer.function(
                billRowSaved,
                outer.billItemRows
            )
        }
    }
}
