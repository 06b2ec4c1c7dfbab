// Stand-in for Firebase Firestore (not served here): a read of one document of the in-memory store.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val fields: Map<String, Any?>?
) {
    val id: String
        get() = reference.id

    fun exists(): Boolean = fields != null

    /** A fresh copy of the fields each time, or null when the document does not exist. */
    open val data: MutableMap<String, Any?>?
        @Suppress("UNCHECKED_CAST")
        get() = fields?.let { CustomMapper.copy(it) as MutableMap<String, Any?> }

    operator fun get(field: String): Any? = CustomMapper.copy(fields?.get(field))

    /** The fields mapped onto a new [valueType], or null when the document does not exist. */
    open fun <T> toObject(valueType: Class<T>): T? = fields?.let { CustomMapper.toObject(it, valueType) }
}

/** A document of a query result: it always exists. */
class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {

    override val data: MutableMap<String, Any?>
        get() = super.data!!

    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}
