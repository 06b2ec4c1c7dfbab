// Stand-in for Firebase Firestore (not served here): a document of the in-memory store, by path.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(internal val path: String) {

    val id: String
        get() = path.substringAfterLast('/')

    fun get(): Task<DocumentSnapshot> = LocalStore.deliver { DocumentSnapshot(this, LocalStore.read(path)) }

    /** Replaces the document with [data]: a map, or an object mapped through its getters. */
    fun set(data: Any): Task<Void> = LocalStore.commit(listOf(Write.set(path, data)))

    /** Changes the given fields of an existing document; fails with NOT_FOUND if there is none. */
    fun update(data: Map<String, Any?>): Task<Void> = LocalStore.commit(listOf(Write.update(path, data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        LocalStore.commit(listOf(Write.update(path, field, value, moreFieldsAndValues)))

    fun delete(): Task<Void> = LocalStore.commit(listOf(Write.delete(path)))

    /** Calls [listener] with the document now, then after every write that changes it. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        LocalStore.listen(path, listener)
}
