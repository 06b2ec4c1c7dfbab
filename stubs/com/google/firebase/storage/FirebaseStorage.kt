// Stand-in for Firebase Storage (not served here): keeps each stored object as a file under
// rootDir on this machine. References name paths under it; results come as real play-services
// Tasks completed on the main looper.
package com.google.firebase.storage

import java.io.File

class FirebaseStorage private constructor() {

    /** The root of the store: the reference whose path is empty. */
    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        /** Folder that holds the stored files; a run or a test may point it elsewhere. */
        @JvmStatic
        var rootDir: File = File(System.getProperty("java.io.tmpdir"), "firebase-storage-standin")

        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
