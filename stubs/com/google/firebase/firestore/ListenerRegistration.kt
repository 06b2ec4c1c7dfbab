// Stand-in for Firebase Firestore (not served here): the handle of a snapshot listener.
package com.google.firebase.firestore

interface ListenerRegistration {
    /** Stops the listener; events not yet delivered are dropped. */
    fun remove()
}
