// Stand-in for Firebase Firestore (not served here): the callback of a snapshot listener.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
