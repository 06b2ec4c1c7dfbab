package com.dradalio.posmojo.firebase.pojo

/**
 * id is the user's id, which is also the document id.
 */
data class BranchUserRow(var id: String?,
                         var data: BranchUser)
