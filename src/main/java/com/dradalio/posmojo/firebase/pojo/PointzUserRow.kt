/*
 * Pairs a PointzUser document with its id, which may be null.
 */
package com.dradalio.posmojo.firebase.pojo

data class PointzUserRow(var id: String?,
                         var data: PointzUser)
