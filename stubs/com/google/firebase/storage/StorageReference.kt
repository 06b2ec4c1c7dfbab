// Stand-in for Firebase Storage's reference (not served here): a path under
// FirebaseStorage.rootDir; the object at that path is the file there. Reads and writes happen at
// the call, and the returned Task completes on the main looper.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File

class StorageReference internal constructor(private val path: String) {

    private val file: File
        get() = if (path.isEmpty()) FirebaseStorage.rootDir else File(FirebaseStorage.rootDir, path)

    /** Empty segments are dropped, so "a//b/" and "a/b" name the same object. */
    fun child(pathString: String): StorageReference =
        StorageReference("$path/$pathString".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> = complete {
        if (path.isEmpty() || file.isDirectory) throw StorageException("Cannot store an object at '$path'")
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        UploadTask.TaskSnapshot(this)
    }

    /** A file:// Uri of the stored object, which Glide loads. */
    val downloadUrl: Task<Uri>
        get() = complete { Uri.fromFile(existingFile()) }

    /** Objects are stored as bare bytes, so their metadata names no content type. */
    val metadata: Task<StorageMetadata>
        get() = complete { existingFile(); StorageMetadata(null, null) }

    fun delete(): Task<Void> = complete<Void> {
        if (!existingFile().delete()) throw StorageException("Could not delete '$path'")
        null
    }

    /** Files right under this path are items, folders are prefixes, each sorted by name. */
    fun listAll(): Task<ListResult> = complete {
        val entries = file.listFiles()?.sortedBy { it.name } ?: emptyList()
        ListResult(
            entries.filter { it.isFile }.map { child(it.name) },
            entries.filter { it.isDirectory }.map { child(it.name) }
        )
    }

    override fun toString(): String = path

    private fun existingFile(): File =
        file.takeIf { path.isNotEmpty() && it.isFile }
            ?: throw StorageException("Object does not exist at location '$path'")

    private fun <T> complete(work: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        val outcome = try {
            Result.success(work())
        } catch (e: Exception) {
            Result.failure(if (e is StorageException) e else StorageException(e.toString(), e))
        }
        Handler(Looper.getMainLooper()).post {
            outcome.fold({ source.setResult(it) }, { source.setException(it as Exception) })
        }
        return source.task
    }
}
