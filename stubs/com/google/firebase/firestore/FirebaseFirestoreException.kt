// Stand-in for Firebase Firestore (not served here): the error a failed store operation reports.
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String) : Exception(message)
