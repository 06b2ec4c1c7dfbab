// Stand-in for Firebase Firestore (not served here): an in-memory document store, one per process,
// with the members this app calls. Results come as play-services Tasks completed on the main looper.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(checkedPath(collectionPath, document = false))

    fun batch(): WriteBatch = WriteBatch()

    /** Runs [function] on a new batch at once, then commits it. */
    fun runBatch(function: WriteBatch.Function): Task<Void> {
        val batch = batch()
        function.apply(batch)
        return batch.commit()
    }

    /** Runs [function] and applies its writes with no other write between its reads and them. */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> = LocalStore.deliver {
        synchronized(LocalStore) {
            val transaction = Transaction()
            function.apply(transaction).also { LocalStore.apply(transaction.writes) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Empties the store and drops every snapshot listener (for tests). */
        @JvmStatic
        fun resetForTests() = LocalStore.clear()
    }
}

/** Checks a slash-separated path: a collection has an odd number of segments, a document an even one. */
internal fun checkedPath(path: String, document: Boolean): String {
    val segments = path.trim('/').split('/')
    require(segments.all { it.isNotEmpty() } && (segments.size % 2 == 0) == document) {
        "Invalid ${if (document) "document" else "collection"} reference: $path"
    }
    return segments.joinToString("/")
}
