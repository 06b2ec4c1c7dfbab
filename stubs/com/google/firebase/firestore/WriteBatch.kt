// Stand-in for Firebase Firestore (not served here): writes to the in-memory store applied together.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor() {
    private val writes = ArrayList<Write>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = add(Write.set(documentRef.path, data))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch =
        add(Write.update(documentRef.path, field, value, moreFieldsAndValues))

    fun delete(documentRef: DocumentReference): WriteBatch = add(Write.delete(documentRef.path))

    /** Applies every write or, if one fails (update of a missing document), none. */
    fun commit(): Task<Void> = LocalStore.commit(ArrayList(writes))

    private fun add(write: Write): WriteBatch {
        writes.add(write)
        return this
    }

    fun interface Function {
        fun apply(batch: WriteBatch)
    }
}
