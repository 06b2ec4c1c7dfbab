/*
 * Declares Room queries and writes for the pos_printer table, and Room generates the
 * implementation.
 */
package com.dradalio.posmojo.sqlite

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.dradalio.posmojo.sqlite.pojo.PosPrinter

@Dao
interface PosPrinterDao {
    @Query("SELECT * FROM pos_printer")
    fun getAllPrinters(): List<PosPrinter>

    /**
     * Room stores booleans as 0 or 1, so this matches printers whose active flag is true.
     */
    @Query("SELECT * FROM pos_printer WHERE active = 1")
    fun getActivePrinters(): List<PosPrinter>

    @Query("DELETE FROM pos_printer")
    fun deleteTable()

    /**
     * Returns 0 when no row has that address.
     */
    @Query("SELECT count(*) FROM pos_printer WHERE address = :address")
    fun getAddressCount(address: String) : Long

    /**
     * REPLACE deletes any row that clashes on the primary key or a unique constraint, then inserts
     * this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPrinter(posPrinter: PosPrinter)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updatePrinter(posPrinter: PosPrinter)

    @Delete
    fun deletePrinter(posPrinter: PosPrinter)
}
