// Stand-in for Firebase Firestore (not served here): the reads and writes of one runTransaction.
package com.google.firebase.firestore

class Transaction internal constructor() {
    internal val writes = ArrayList<Write>()

    fun get(documentRef: DocumentReference): DocumentSnapshot =
        DocumentSnapshot(documentRef, LocalStore.read(documentRef.path))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction {
        writes.add(Write.update(documentRef.path, field, value, moreFieldsAndValues))
        return this
    }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }
}
