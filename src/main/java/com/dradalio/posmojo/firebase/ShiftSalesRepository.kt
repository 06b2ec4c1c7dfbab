/*
 * Reads and writes shift-sales documents in a Firestore collection chosen by branch id, and hands
 * each result to a callback that runs only when the Firestore task succeeds. ShiftSalesRow pairs a
 * ShiftSales object with its document id, which later save, addAct, deleteShiftAct and delete
 * calls use to address the document.
 */
package com.dradalio.posmojo.firebase

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.dradalio.posmojo.firebase.pojo.ShiftSales
import com.dradalio.posmojo.firebase.pojo.ShiftSalesRow
import java.util.Date

open class ShiftSalesRepository(branchId: String) : BaseRepository() {
    private val collection = db.collection(FirestorePath.pathShiftSales(branchId))


    fun findAll(function: (arr: ArrayList<ShiftSalesRow>) -> Unit) {
        // Shifts come back newest first by opened_at, and Firestore leaves documents without that
        // field out of an orderBy query.
        collection.orderBy("opened_at", Query.Direction.DESCENDING).get().addOnSuccessListener { result ->
            val arr = ArrayList<ShiftSalesRow>()
            for (doc in result) {
                val id = doc.id
                val customer = doc.toObject(ShiftSales::class.java)
                arr.add(ShiftSalesRow(id, customer))
            }
            function(arr)
        }

    }

    fun findById(id: String, function: (shift: ShiftSales?) -> Unit) {
        collection.document(id).get().addOnSuccessListener { result ->
            val shiftSales = result.toObject(ShiftSales::class.java)
            function(shiftSales)
        }
    }

    fun save(shiftSalesRow: ShiftSalesRow, function: (shiftSalesRow: ShiftSalesRow) -> Unit) {
        var doc: DocumentReference
        // With no id, a new auto-id reference is made and its id is written back into the row
        // before set, so the callback gets a row matching the stored document. With an id, set
        // replaces that whole document.
        doc = if (shiftSalesRow.id == null) {
            collection.document()
        } else {
            collection.document(shiftSalesRow.id!!)
        }
        if (shiftSalesRow.id == null) {
            shiftSalesRow.id = doc.id
        }
        doc.set(shiftSalesRow.data).addOnSuccessListener {
            function(shiftSalesRow)
        }
    }

    fun findByUserId(uid: String, function: (shift: ShiftSalesRow?) -> Unit) {
        // Looks for an open shift for this seller. If several match, only the first returned is
        // used. Null is passed when nothing matches or the first document cannot be converted.
        collection.whereEqualTo("user_id_seller", uid)
            .whereEqualTo("state_close", false).get().addOnSuccessListener { result ->
                var shiftSalesRow: ShiftSalesRow?=null
                if(result.documents.isNotEmpty()) {
                    val shiftSales = result.documents.first().toObject(ShiftSales::class.java)
                   if(shiftSales !=null){
                       val id=result.documents.first().id
                       shiftSalesRow= ShiftSalesRow(id,shiftSales)
                   }
                }

                function(shiftSalesRow)
            }
    }

    fun addAct(id: String, shiftAct: ShiftSales.ShiftAct, function: () -> Unit) {
        // The timestamp is set on the caller's object before arrayUnion, which appends it only if
        // no equal element already exists.
        shiftAct.created_at= Date()
        collection.document(id).update(mapOf("act_details" to FieldValue.arrayUnion(shiftAct)))
            .addOnSuccessListener { function() }.addOnFailureListener { e ->
                Log.d(tag, "Error", e)
            }

    }

    fun deleteShiftAct(id: String, shiftAct: ShiftSales.ShiftAct, function: () -> Unit) {
        // arrayRemove drops only elements equal to shiftAct in every field, created_at included.
        collection.document(id).update(mapOf("act_details" to FieldValue.arrayRemove(shiftAct)))
            .addOnSuccessListener { function() }.addOnFailureListener { e ->
                Log.d(tag, "Error", e)
            }
    }




    fun delete(id: String, function: () -> Unit) {
        collection.document(id).delete().addOnSuccessListener {
            function()
        }
    }


}
