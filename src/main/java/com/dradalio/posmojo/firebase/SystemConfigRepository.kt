/*
 * Reads the system config collection and writes single config documents. createDataInt stores a
 * SystemConfig built from a coupon rate under the given document id and replaces any document
 * already there.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.SystemConfig
import com.dradalio.posmojo.firebase.pojo.SystemConfigRow
import com.dradalio.posmojo.service.AppSetting

class SystemConfigRepository(var appSetting: AppSetting):BaseRepository(){
    private val collection = db.collection(FirestorePath.pathSystemConfig())

    fun initData(){
        // The rows are built later in the success listener, after initData has returned, with one
        // row per document keyed by its id.
        collection.get().addOnSuccessListener {
            val rows = arrayListOf<SystemConfigRow>()
            for(doc in it){
                val id = doc.id
                val data = doc.toObject(SystemConfig::class.java)!!
                rows.add(SystemConfigRow(id,data))
            }
        }
    }

    private fun createDataInt(docId:String,couponRate:Int){
        collection.document(docId).set(SystemConfig(couponRate))
    }
}
