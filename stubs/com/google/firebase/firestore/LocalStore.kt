// Stand-in for Firebase Firestore (not served here): the process-wide document store behind it.
// Writes apply at once (as Firestore's local cache does); their Tasks and listener events are
// posted to the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.security.SecureRandom

internal object LocalStore {
    /** Document path (e.g. "branches/b1/products/p1") to its fields, which are never changed in place. */
    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = ArrayList<DocumentListener>()
    private val random = SecureRandom()
    private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    fun autoId(): String = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

    fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    fun documentsIn(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        documents.filterKeys { it.substringBeforeLast('/') == collectionPath }.toList()
    }

    /** Applies the writes together: if one fails (update of a missing document) none is applied. */
    fun commit(writes: List<Write>): Task<Void> = deliver {
        apply(writes)
        null
    }

    /** Applies the writes together now, or throws and applies none. */
    fun apply(writes: List<Write>) {
        synchronized(this) {
            val results = LinkedHashMap<String, Map<String, Any?>?>()
            for (write in writes) {
                val current = if (results.containsKey(write.path)) results[write.path] else documents[write.path]
                results[write.path] = write.apply(current)
            }
            for ((path, fields) in results) {
                val before = documents[path]
                if (fields == null) documents.remove(path) else documents[path] = fields
                if (before != fields) {
                    listeners.filter { it.path == path }.forEach { it.fire(fields) }
                }
            }
        }
    }

    fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        synchronized(this) {
            DocumentListener(path, listener).also {
                listeners.add(it)
                it.fire(documents[path])
            }
        }

    fun clear() = synchronized(this) {
        documents.clear()
        listeners.forEach { it.active = false }
        listeners.clear()
    }

    /** Runs [block] now and hands its outcome to the returned Task on the main looper. */
    fun <T> deliver(block: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        val outcome: Pair<T?, Exception?> = try {
            block() to null
        } catch (e: FirebaseFirestoreException) {
            null to e
        }
        post {
            val (value, error) = outcome
            if (error != null) source.setException(error) else source.setResult(value)
        }
        return source.task
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    private class DocumentListener(
        val path: String,
        val listener: EventListener<DocumentSnapshot>
    ) : ListenerRegistration {
        @Volatile
        var active = true

        fun fire(fields: Map<String, Any?>?) {
            val snapshot = DocumentSnapshot(DocumentReference(path), fields)
            post { if (active) listener.onEvent(snapshot, null) }
        }

        override fun remove() {
            active = false
            synchronized(LocalStore) { listeners.remove(this) }
        }
    }
}

/** One write of a batch: the new fields of the document at [path] from its current ones (null: absent). */
internal class Write(val path: String, val apply: (Map<String, Any?>?) -> Map<String, Any?>?) {
    companion object {
        fun set(path: String, data: Any): Write {
            val fields = CustomMapper.toDocument(data)
            return Write(path) { FieldValue.applyAll(LinkedHashMap(), fields) }
        }

        fun update(path: String, data: Map<String, Any?>): Write {
            val fields = CustomMapper.toDocument(data)
            return Write(path) { current ->
                if (current == null) throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
                FieldValue.applyAll(LinkedHashMap(current), fields)
            }
        }

        fun update(path: String, field: String, value: Any?, more: Array<out Any?>): Write {
            require(more.size % 2 == 0) { "Field and value arguments must come in pairs" }
            val data = linkedMapOf(field to value)
            for (i in more.indices step 2) data[more[i] as String] = more[i + 1]
            return update(path, data)
        }

        fun delete(path: String) = Write(path) { null }
    }
}
