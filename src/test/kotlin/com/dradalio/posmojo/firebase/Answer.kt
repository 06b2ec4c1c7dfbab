package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.shadows.ShadowLooper

/**
 * Starts [call] and runs the main looper (where the store's Tasks and listeners answer) until
 * [call]'s callback has been given a value; returns the first value.
 */
fun <T> answer(call: ((T) -> Unit) -> Unit): T {
    val answers = ArrayList<T>()
    call { answers.add(it) }
    repeat(250) {
        ShadowLooper.idleMainLooper()
        if (answers.isNotEmpty()) return answers[0]
        Thread.sleep(20)
    }
    throw AssertionError("the callback never answered")
}

/** The stored document [id] of [collection], read through the store. */
fun stored(collection: String, id: String): DocumentSnapshot = answer { done ->
    FirebaseFirestore.getInstance().collection(collection).document(id).get().addOnSuccessListener { done(it) }
}

/** The stored documents of [path], read through the store. */
fun docs(path: String): List<DocumentSnapshot> = answer { done ->
    FirebaseFirestore.getInstance().collection(path).get().addOnSuccessListener { done(it.documents) }
}

fun DocumentSnapshot.num(field: String) = (get(field) as Number).toDouble()
