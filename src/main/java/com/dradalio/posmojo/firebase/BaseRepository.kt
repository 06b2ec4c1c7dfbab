/*
 * Gives each repository the shared Firestore instance and a log tag built from the runtime class
 * name.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.FirebaseFirestore

open class BaseRepository{

    var db: FirebaseFirestore = FirebaseFirestore.getInstance()

    open val tag: String get() {
        return "MojoDebug ${this::class.java.simpleName}" }
}
