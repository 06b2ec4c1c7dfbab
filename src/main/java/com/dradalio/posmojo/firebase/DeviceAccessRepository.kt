/*
 * Reads and writes device-access documents in one Firestore collection, pairing each document's id
 * with its mapped DeviceAccess object as a DeviceAccessRow and handing results to callers through
 * callbacks. Lookups go by document id, by access code, or over the whole collection newest first,
 * and two listener methods keep pushing later changes of a single document. Writes either set a
 * whole object under an existing or newly generated id, or delete a query's matches in one batch.
 * cleanAndSave runs the purge of expired owner invites first and starts the save only from the
 * purge's callback.
 */
package com.dradalio.posmojo.firebase

import android.util.Log
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.dradalio.posmojo.firebase.pojo.DeviceAccess
import com.dradalio.posmojo.firebase.pojo.DeviceAccessRow
import com.dradalio.posmojo.statics.DeviceAccessState
import java.util.Calendar
import java.util.Date

class DeviceAccessRepository: BaseRepository() {

    /**
     * Every query and write in this class goes through this reference, built once per instance
     * from the path helper.
     */
    val collection: CollectionReference = db.collection(FirestorePath.pathDeviceAccess())

    fun findById(rowId: String, function: (DeviceAccessRow?) -> Unit){

        collection
            .document(rowId)
            .get()
            .addOnSuccessListener { snapshot ->
                if( snapshot.exists() ){
                    // The !! assumes an existing document always maps to DeviceAccess. A missing
                    // document calls back with null, while a failed read never calls back because
                    // no failure listener is attached.
                    function( DeviceAccessRow(snapshot.id, snapshot.toObject(DeviceAccess::class.java)!!)  )
                    return@addOnSuccessListener
                }
                function(null)
            }
    }

    fun findByIdRealTime(billId: String, function: (DeviceAccessRow?) -> Unit): ListenerRegistration {


        return collection
            .document(billId)
            .addSnapshotListener { snapshot, error ->

                val data = snapshot?.toObject(DeviceAccess::class.java)
                // Errors, a null snapshot, or a document that does not exist (so mapping gives
                // null) are dropped silently, so the callback only ever gets non-null rows despite
                // its nullable type. Updates continue until the caller removes the returned
                // registration.
                if (error != null || snapshot == null || data == null) return@addSnapshotListener
                function(DeviceAccessRow(snapshot.id, data))
            }

    }

    fun listenerData(rowId: String, function: (DeviceAccessRow?) -> Unit): ListenerRegistration {

        var ref = collection
            .document(rowId)

        return ref
            .addSnapshotListener { snapshot, error ->

                val data = snapshot?.toObject(DeviceAccess::class.java)
                // Filters exactly as findByIdRealTime does, so failures and absent documents never
                // reach the callback.
                if (error != null || snapshot == null || data == null) return@addSnapshotListener
                function(DeviceAccessRow(snapshot.id, data))
            }
    }

    fun cleanAndSave(row: DeviceAccessRow, function: (DeviceAccessRow?) -> Unit) {

        // If the purge query itself fails, its callback never fires, so nothing is saved and the
        // caller is never called back.
        cleanGarbageRow {
            save(row) {
                function(it)
            }
        }
    }

    fun save(row: DeviceAccessRow, function: (DeviceAccessRow) -> Unit) {

        if( row.id == null){
            val newDoc = collection.document()

            newDoc.set(row.data)

            // Runs right away without waiting for set to finish, so the caller gets the new id
            // even if the write later fails.
            function(DeviceAccessRow(newDoc.id, row.data))
            return
        }

        // set replaces the whole document under this id, so fields missing from row.data are
        // removed.
        collection.document(row.id!!)
            .set(row.data)

        function(row)
    }

    fun findAll(function: (ArrayList<DeviceAccessRow>) -> Unit){
        collection
            .orderBy("created_at", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener {

                // orderBy on created_at leaves out documents without that field. The list keeps
                // the newest-first order, and no matches give an empty list.
                var list = arrayListOf<DeviceAccessRow>()

                for(doc in it){

                    var row = DeviceAccessRow(doc.id, doc.toObject(DeviceAccess::class.java))

                    list.add(row)
                }
                function(list)
            }
    }

    fun findAllWait(function: (ArrayList<DeviceAccessRow>) -> Unit){
        collection
            .orderBy("created_at", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener {

                // Apart from this log line, findAllWait behaves the same as findAll.
                Log.d(tag, "repo findAllWait ${it.size()}")


                var list = arrayListOf<DeviceAccessRow>()

                for(doc in it){

                    var row = DeviceAccessRow(doc.id, doc.toObject(DeviceAccess::class.java))

                    list.add(row)
                }
                function(list)
            }
    }

    // Deletes owner invites older than ten minutes, then calls back whether or not the delete succeeded.
    fun cleanGarbageRow(function: () -> Unit) {

        // The cutoff is now minus ten minutes, so at 12:30 only invites created before 12:20
        // match.
        var pastDate = Calendar.getInstance()
        pastDate.add(Calendar.MINUTE, -10)

        // limit(400) caps one pass, and any older invites beyond that stay until a later call.
        collection.whereEqualTo("access_state", DeviceAccessState.owner_invite)
            .whereLessThan("created_at", pastDate.time)
            .limit(400)
            .get()
            .addOnSuccessListener { querySnapshot ->

                db.runBatch { batch ->
                    for(doc in querySnapshot.documents){
                        batch.delete(doc.reference)
                    }
                }
                    .addOnSuccessListener {
                        function()
                    }
                    .addOnFailureListener {
                        function()
                    }
            }
    }

    fun stampScanTime(deviceAccessId: String, userId: String, stampTime: Date) {

        collection
            .document(deviceAccessId)
            .get()
            .addOnSuccessListener { snapshot ->

                var obj = snapshot.toObject(DeviceAccess::class.java)!!

                obj.user_id_access = userId
                obj.scanned_at = stampTime

                collection
                    .document(snapshot.id)
                    .set(obj)
                    .addOnSuccessListener {

                    }
            }

    }

    // Returns null when no document or more than one document has the code.
    fun findByAccessCode(accessCode: String, function: (DeviceAccessRow?) -> Unit){

        collection
            .whereEqualTo("access_code", accessCode)
            .get()
            .addOnSuccessListener {

                if( it.documents.size > 0){
                    it.first()

                    if( it.documents.size > 1){
                        function(null)
                    }else{
                        // A single match becomes a row built from its id and mapped data.
                        function( DeviceAccessRow(it.first().id, it.first().toObject(DeviceAccess::class.java)) )
                    }



                }else{
                    function(null)
                }

            }
    }

    fun deleteByUserIdBranchId(userId: String, branchId: String, function: () -> Unit) {

        // Deletes every document matching both user and branch. An empty result commits an empty
        // batch and still calls back, and the callback runs on batch failure too.
        collection
            .whereEqualTo("user_id_access", userId)
            .whereEqualTo("branch_id", branchId)
            .get()
            .addOnSuccessListener { querySnapshot ->

                db.runBatch { batch ->
                    for(doc in querySnapshot.documents){
                        batch.delete(doc.reference)
                    }
                }
                    .addOnSuccessListener {
                        function()
                    }
                    .addOnFailureListener {
                        function()
                    }
            }

    }

}
