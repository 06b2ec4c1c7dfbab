/*
 * Forwards each call and its callback unchanged to one PointzUserRepository, so results arrive
 * from the repository's asynchronous Firestore listeners.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.PointzUserRow

class PointzUserService {

    private var repo = PointzUserRepository()

    fun findById(pointzUserId: String, function: (PointzUserRow?) -> Unit) {
        repo.findById(pointzUserId, function)
    }

    fun save(row: PointzUserRow, function: (PointzUserRow) -> Unit) {
        repo.save(row) { function(it) }
    }

    fun findAll(function: (ArrayList<PointzUserRow>) -> Unit) {
        repo.findAll {
            function(it)
        }
    }
}
