/*
 * Keeps each user's role in one branch as a Firestore document whose id is the user id, inside the
 * collection for the given branchId. The add methods write a BranchUser carrying the role. The
 * find methods turn the documents they read into BranchUserRow lists. Delete removes the role
 * document and then clears linked records in two other repositories. Every callback is attached
 * only as a success listener.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.CollectionReference
import com.dradalio.posmojo.firebase.pojo.BranchUser
import com.dradalio.posmojo.firebase.pojo.BranchUserRow
import com.dradalio.posmojo.firebase.pojo.UserRow
import com.dradalio.posmojo.statics.UserRole

class BranchUserRepository(var branchId: String) : BaseRepository() {

    private val collection: CollectionReference = db.collection(FirestorePath.pathBranchUser(branchId))

    fun addAdminUser(userRow: UserRow, function: () -> Unit) {

        // The id must be set, because !! throws on null; set replaces any existing document, so
        // adding a user again overwrites their role.
        collection.document(userRow.id!!).set(BranchUser(UserRole.admin))
                .addOnSuccessListener {
                    function()
                }

    }


    fun addOfficerUser(userId: String, function: () -> Unit) {

        collection.document(userId).set(BranchUser(UserRole.officer))
                .addOnSuccessListener {
                    function()
                }

    }

    fun findAll(function: (ArrayList<BranchUserRow>) -> Unit) {

        collection.get().addOnSuccessListener {

            // An empty result gives the callback a new empty list.
            if (it.documents.size > 0) {

                function(it.documents.map {
                    // If toObject returns null, a default BranchUser is used, so the row is never
                    // dropped.
                    BranchUserRow(it.id, it.toObject(BranchUser::class.java) ?: BranchUser())
                } as ArrayList<BranchUserRow>)

            } else {
                function(ArrayList<BranchUserRow>())
            }

        }

    }


    fun findAllOfficer(function: (ArrayList<BranchUserRow>) -> Unit) {

        // Only documents whose "role" field equals the officer role are returned.
        collection.whereEqualTo("role",UserRole.officer).get().addOnSuccessListener {

            if (it.documents.size > 0) {

                function(it.documents.map {
                    BranchUserRow(it.id, it.toObject(BranchUser::class.java) ?: BranchUser())
                } as ArrayList<BranchUserRow>)

            } else {
                function(ArrayList<BranchUserRow>())
            }

        }

    }


    fun delete(userId: String, function: () -> Unit) {

        collection.document(userId).delete().addOnSuccessListener {

            // The cleanup runs in a chain: the branch-user document, then the user's link to this
            // branch, then device access. The callback fires only after all three succeed.
            UserRepository().deleteBranch(userId,branchId) {

                DeviceAccessRepository().deleteByUserIdBranchId(userId, branchId) {

                    function()

                }

            }



        }

    }


}
