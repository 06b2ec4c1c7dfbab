/*
 * Fills a write batch that deletes the given item documents and adds each of the enclosing
 * listener's bill item rows as a new auto-id document.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.WriteBatch

internal class SaveSectionBatchFunction(
    private val outer: SaveSectionAndUpdateBillSuccessListener,
    private val deleteItemRefs: ArrayList<DocumentReference>
) : WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        deleteItemRefs.forEach {
            batch.delete(it)
        }

        outer.billItemRows.forEach {
            batch.set(outer.repository.collection.document(), it.data)
        }
    }
}
