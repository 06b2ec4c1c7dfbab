/*
 * Pairs a Branch document's data with its document id.
 */
package com.dradalio.posmojo.firebase.pojo

data class BranchRow(var id: String?,
                     var data: Branch)
