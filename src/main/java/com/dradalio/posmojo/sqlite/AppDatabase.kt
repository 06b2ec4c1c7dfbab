/*
 * Defines the Room database that holds the printer entity table and registers Converters so that
 * enum fields can be stored.
 */
package com.dradalio.posmojo.sqlite

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.dradalio.posmojo.sqlite.pojo.PosPrinter

@Database(entities = [PosPrinter::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun posPrinterDao(): PosPrinterDao

    companion object {

        /**
         * Builds a new database instance on every call. Queries run on the main thread are
         * rejected, because allowMainThreadQueries is not set.
         */
        fun getAppDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "app_database.db"
            )
                .build()
        }
    }
}
