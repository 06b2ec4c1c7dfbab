// Stand-in for Firebase Storage's small result types (not served here): the upload snapshot,
// the listAll result, metadata and the error that storage operations fail with.
package com.google.firebase.storage

/** putBytes hands back a plain Task of this snapshot: callers use no progress, pause or cancel. */
class UploadTask private constructor() {
    class TaskSnapshot internal constructor(val storage: StorageReference)
}

class ListResult internal constructor(val items: List<StorageReference>, val prefixes: List<StorageReference>)

class StorageMetadata internal constructor(val contentType: String?, val contentDisposition: String?) {
    class Builder {
        private var contentType: String? = null
        private var contentDisposition: String? = null

        fun setContentType(contentType: String?) = apply { this.contentType = contentType }

        fun setContentDisposition(contentDisposition: String?) = apply { this.contentDisposition = contentDisposition }

        fun build() = StorageMetadata(contentType, contentDisposition)
    }
}

/** Callers match this by its simple name: a missing object is one. */
class StorageException internal constructor(message: String, cause: Throwable? = null) : Exception(message, cause)
