/*
 * Reads printers through a database instance that is built once per repository.
 */
package com.dradalio.posmojo.sqlite

import android.content.Context

import com.dradalio.posmojo.sqlite.pojo.PosPrinter

class PosPrinterRepository (context: Context) {

    private var appDatabase: AppDatabase = AppDatabase.getAppDatabase(context)

    fun findAllPrinter(): ArrayList<PosPrinter> {
        // The cast throws ClassCastException if the DAO result is not an ArrayList, and like every
        // DAO call here it runs synchronously.
        return appDatabase.posPrinterDao().getAllPrinters() as ArrayList<PosPrinter>

    }

    fun findAllActivePrinter(): ArrayList<PosPrinter> {
        return appDatabase.posPrinterDao().getActivePrinters() as ArrayList<PosPrinter>
    }
}
