// Stand-in for Firebase Firestore (not served here): a collection of the in-memory store, by path.
package com.google.firebase.firestore

class CollectionReference internal constructor(val path: String) : Query(path, emptyList(), emptyList(), null) {

    /** A reference to a new document with a generated id of 20 letters and digits; nothing is written. */
    fun document(): DocumentReference = DocumentReference("$path/${LocalStore.autoId()}")

    fun document(documentPath: String): DocumentReference =
        DocumentReference(checkedPath("$path/$documentPath", document = true))
}
