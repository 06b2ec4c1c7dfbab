package com.dradalio.posmojo.firebase.pojo

import com.dradalio.posmojo.statics.UserRole

/**
 * The branches/{branchId}/users/{userId} document: the role the user holds in that branch.
 */
data class BranchUser(var role: UserRole? = null)
