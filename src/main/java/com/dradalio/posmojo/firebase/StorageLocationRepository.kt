/*
 * Reads and writes storage location documents in a Firestore collection whose path is built from
 * the branch id. Every method is asynchronous and hands its result to the caller's callback from a
 * Firestore success listener, so nothing is ready when a method returns. A row pairs the Firestore
 * document id with the StorageLocation data, which carries its own numeric id. save uses genId to
 * give data a numeric id when it has none.
 */
package com.dradalio.posmojo.firebase

import android.util.Log
import com.google.firebase.firestore.Query
import com.dradalio.posmojo.firebase.pojo.StorageLocation
import com.dradalio.posmojo.firebase.pojo.StorageLocationRow

open class StorageLocationRepository(branchId: String):BaseRepository() {
    private val collection = db.collection(FirestorePath.pathStorageLocation(branchId))

    /**
     * The callback runs only after a successful read and gets null when no document has this id.
     */
    fun findById(storageLocationId:String,function: (StorageLocation?) -> Unit){
        collection.document(storageLocationId).get().addOnSuccessListener {
            function(it.toObject(StorageLocation::class.java))
        }
    }

    // Reports true when another document already uses the row's name
    fun checkDuplicate(row:StorageLocationRow,function: (Boolean) -> Unit){
        collection.whereEqualTo("name",row.data.name).get().addOnSuccessListener {
            if(it.size()>0){
                // An existing row that matches only its own document is not a clash, so renaming
                // nothing gives false. A new row with a null id clashes with any match.
                if(row.id!=null){
                    var match = it.documents.firstOrNull { d->d.id==row.id }
                    if(match==null){
                        function(true)
                    }else{
                        function(false)
                    }
                }else{
                    function(true)
                }
            }else{
                function(false)
            }
        }
    }

    fun add(storageLocation: StorageLocation, function:(StorageLocationRow)->Unit){
        val doc = collection.document()
        doc.set(storageLocation)
        function(StorageLocationRow(doc.id,storageLocation))
    }

    fun save(row:StorageLocationRow,function:(StorageLocationRow)->Unit) {
        // Existing rows keep their document id and get a numeric id only when missing. New rows
        // get both a generated numeric id and a fresh document.
        if(row.id!=null){
            if(row.data.id==null){
                genId{
                    row.data.id = it
                    collection.document(row.id!!).set(row.data)
                    function(row)
                }
            }else{
                collection.document(row.id!!).set(row.data)
                function(row)
            }
        }else{
            genId{
                row.data.id = it
                val doc = collection.document()
                doc.set(row.data)
                function(StorageLocationRow(doc.id,row.data))
            }
        }
    }

    // Next numeric id: highest stored id plus one, or 1 when the collection is empty
    private fun genId(function: (Int)->Unit){
        collection.orderBy("id",Query.Direction.DESCENDING).limit(1).get().addOnSuccessListener {
            if(it.isEmpty){
                function(1)
            }else{
                // The field is read as text and then parsed, so it must hold a whole number. For
                // example, a highest stored id of 7 gives 8.
                val id = it.documents[0]["id"].toString().toInt()+1
                function(id)
            }
        }
    }

    fun findAll(function:(ArrayList<StorageLocationRow>)->Unit){
        collection.get().addOnSuccessListener {
            Log.d(tag,collection.path)
            Log.d(tag,it.size().toString())
            val rows = arrayListOf<StorageLocationRow>()
            for(doc in it){
                val id = doc.id
                val data = doc.toObject(StorageLocation::class.java)
                rows.add(StorageLocationRow(id,data!!))
            }
            function(rows)
        }
    }

    /**
     * One batch commits every row together, and each row gets a fresh document id whatever its
     * row.id holds. The callback runs after the commit succeeds.
     */
    fun add(rows:ArrayList<StorageLocationRow>,function: () -> Unit){
        val batch = db.batch()
        for(row in rows){
            val docRef = collection.document()
            batch.set(docRef,row.data)
        }
        batch.commit().addOnSuccessListener {
            function()
        }
    }
}
