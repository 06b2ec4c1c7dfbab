/*
 * Passes save, duplicate checks and listing for one branch's storage locations to a
 * StorageLocationRepository. Each asynchronous result goes unchanged to the caller's callback.
 * repo is a public var, so another repository can be set.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.StorageLocationRow

class StorageLocationService(branchId:String) {
    private val TAG = "StorageLocationService"
    var repo = StorageLocationRepository(branchId)

    fun save(storageLocationRow: StorageLocationRow,function:(StorageLocationRow)->Unit){
        repo.save(storageLocationRow){
            function(it)
        }
    }

    fun checkDuplicate(storageLocationRow: StorageLocationRow,function: (Boolean)->Unit){
        repo.checkDuplicate(storageLocationRow){
            function(it)
        }
    }

    fun findAll(function:(ArrayList<StorageLocationRow>)->Unit){
        repo.findAll{
            function(it)
        }
    }

}
