/*
 * Keeps user records in UserRepository in step with the signed-in Firebase account, and offers
 * lookups, branch assignment and security-code checks on them. Every call goes through one
 * repository instance and reports back through callbacks instead of return values. Most writes
 * change a UserRow's data in place and then hand the whole row to the repository's save.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.auth.FirebaseUser
import com.dradalio.posmojo.firebase.pojo.BranchRow
import com.dradalio.posmojo.firebase.pojo.User
import com.dradalio.posmojo.firebase.pojo.UserRow
import java.util.Date

class UserService{
    private val tag = "UserService"
    private var repo = UserRepository()

    fun getUserOrCreate(firebaseUser: FirebaseUser, function: (UserRow) -> Unit) {
        val id = firebaseUser.uid
        // An existing row only has its Firebase profile fields and last access time refreshed,
        // while a missing one is created. Either way, the callback runs only after the save
        // completes.
        repo.findById(id){
            if (it != null) {
                it.data.firebase_display_name = firebaseUser.displayName
                it.data.firebase_email = firebaseUser.email
                it.data.firebase_phone_number = firebaseUser.phoneNumber
                // A string template turns a null photo URL into the text "null", not a null field.
                it.data.firebase_photo_url = "${firebaseUser.photoUrl}"
                it.data.last_access_at = Date()
                repo.save(it){
                    function.invoke(it)
                }
            } else {
                // New users start with a fixed display name, identical created and access times,
                // and an empty branch list.
                val data = User(
                    id
                    , "ผู้ใช้งาน"
                    , null
                    , null
                    , null
                    , null
                    , Date()
                    , Date()
                    , firebaseUser.displayName
                    , firebaseUser.email
                    , firebaseUser.phoneNumber
                    , "${firebaseUser.photoUrl}"
                    , arrayListOf()
                    , null
                )
                val newUser = UserRow(
                    id = id
                    , data = data
                )
                repo.save(newUser) {
                    function.invoke(newUser)
                }
            }
        }
    }

    fun getUser(user: FirebaseUser, function: (UserRow?) -> Unit) {
        val id = user.uid
        getUser(id, function)
    }

    fun getUser(userId: String?, function: (UserRow?) -> Unit) {
        // Null or blank ids answer null without querying the repository.
        if (userId.isNullOrBlank()) {
            function.invoke(null)
        } else {
            repo.findById(userId) {
                function.invoke(it)
            }
        }
    }

    fun setBranchDefault(userRow: UserRow, branchRow: BranchRow) {
        val id = branchRow.id
        if (id != null) {
            userRow.data.branch_id_default = id

            // The branch is added only if absent, so repeated calls keep branch_ids free of
            // duplicates.
            val find = userRow.data.branch_ids.firstOrNull { it == id }
            if (find == null) {
                userRow.data.branch_ids.add(id)
            }
        }

        // The row is saved even when the branch has no id, and callers get no completion signal.
        this.repo.save(userRow){}
    }

    fun updateUser(userRow: UserRow) {
        this.repo.save(userRow){}
    }

    fun saveSecurityCode(userId: String, securityCode: String, function: (Boolean, String) -> Unit) {
        this.repo.saveSecurityCode(userId, securityCode, function)
    }

    fun haveSecurityCode(userId: String, function: (Boolean) -> Unit) {
        this.repo.findById(userId) {
            // A missing user counts the same as a blank or absent code.
            if (it?.data?.security_code != null && !it?.data?.security_code.isNullOrBlank()) {
                function.invoke(true)
            } else {
                function.invoke(false)
            }
        }
    }

    fun save(it: UserRow, function: () -> Unit) {
        this.repo.save(it , function)
    }

    fun addBranch(userId: String?, branchId: String?, function: () -> Unit) {
        // Invalid ids return without ever calling the callback.
        if (branchId.isNullOrBlank() || userId.isNullOrBlank()) {
            return
        }

        this.repo.addBranch(userId, branchId, function)
    }

    fun findAllByIds(ids: ArrayList<String>, function: (ArrayList<UserRow>?) -> Unit) {
        this.repo.findAllByIds(ids, function)
    }

    fun deleteSubscriptionData(userId: String, function: () -> Unit) {
        this.repo.deleteSubscriptionData(userId, function)
    }
}
