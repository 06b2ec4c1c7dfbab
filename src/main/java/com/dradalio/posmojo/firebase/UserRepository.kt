/*
 * Wraps a Firestore user collection in callback-style reads and writes: single lookups,
 * whole-document saves, updates to individual fields, and a batch lookup. Each method starts one
 * Firestore task and calls its callback only from the success listener, so a failed read or write
 * never calls back. The batch lookup turns each per-id read into an Observable, merges them, and
 * hands the gathered list over once all of them complete.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.FieldValue
import com.dradalio.posmojo.firebase.pojo.User
import com.dradalio.posmojo.firebase.pojo.UserRow
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import java.util.ArrayList

class UserRepository: BaseRepository(){

    private val collection = db.collection(FirestorePath.pathUser())

    fun findById(userId: String, function: (userRow: UserRow?) -> Unit) {
        collection.document(userId).get().addOnSuccessListener {
            if (it.exists()) {
                val id = it.id
                val user = it.toObject(User::class.java)!!
                function(UserRow(id, user))
            } else {
                function(null)
            }
        }
    }

    fun save(userRow: UserRow, function: () -> Unit) {
        // The id must be non-null, or `!!` throws before any write; set replaces the whole
        // document with userRow.data.
        collection.document(userRow.id!!).set(userRow.data)
                .addOnSuccessListener {
                    function()
                }
    }

    fun saveSecurityCode(userId: String, securityCode: String, function: (isSecurityCodeExisted: Boolean, message: String) -> Unit) {
        collection.document(userId)
                .update("security_code", securityCode)
                .addOnSuccessListener {
                    // Only reached on success, so the callback always gets true and an empty
                    // message.
                    function(true, "")
                }
    }

    fun addBranch(userId: String, branchId: String, function: () -> Unit) {
        // arrayUnion adds the id only if it is absent, so adding the same branch twice leaves one
        // entry.
        collection.document(userId)
                .update(mapOf("branch_ids" to FieldValue.arrayUnion(branchId)))
                .addOnSuccessListener {
                    function()
                }
    }

    fun deleteBranch(userId: String, branchId: String, function: () -> Unit) {
        collection.document(userId)
                .update(mapOf("branch_ids" to FieldValue.arrayRemove(branchId)))
                .addOnSuccessListener {
                    function()
                }
    }

    fun findAllByIds(ids: ArrayList<String>, function: (users: ArrayList<UserRow>) -> Unit) {
        val toList: ArrayList<ObservableSource<UserRow>> = ArrayList()
        val disposables = ArrayList<Disposable>()

        for (userId in ids) {
            toList.add(findByIdObservable(userId))
        }

        val list: ArrayList<UserRow> = ArrayList()

        // merge passes rows on in arrival order, not the order of ids, and rows with a null id are
        // dropped. With an empty ids list, merge completes at once and the callback gets an empty
        // list.
        disposables.add(Observable.merge(toList).subscribe({
            if (it.id != null) {
                list.add(it)
            }
        }, {
        }, {
            function(list)
        }))
    }

    private fun findByIdObservable(userId: String): Observable<UserRow> {
        return Observable.create<UserRow> { emitter ->
            collection.document(userId).get().addOnSuccessListener {
                if (it.exists()) {
                    val id = it.id
                    val user = it.toObject(User::class.java)!!
                    emitter.onNext(UserRow(id, user))
                } else {
                    // Emits a bare UserRow for a missing document so that every id still yields
                    // one value.
                    emitter.onNext(UserRow())
                }
            }.addOnCompleteListener {
                // Completion fires only for a successful task; a failed task reaches onError below
                // instead.
                if (it.isSuccessful) {
                    emitter.onComplete()
                }
            }.addOnFailureListener {
                emitter.onError(it)
            }
        }
    }

    // Clears the 'subscriptionData' field on the user document
    fun deleteSubscriptionData(userId: String, function: () -> Unit) {
        // Firestore's update fails when the document does not exist, so the callback is not called
        // in that case.
        collection.document(userId).update("subscriptionData", null)
                .addOnSuccessListener {
                    function()
                }
    }
}
