/*
 * Lets Room store PrinterConnectionType as its enum constant name and read it back.
 */
package com.dradalio.posmojo.sqlite

import androidx.room.TypeConverter

import com.dradalio.libs.posprinterservice.PrinterConnectionType

class Converters {

    @TypeConverter
    fun fromPrinterConnectionType(value: PrinterConnectionType): String {
        return value.name
    }

    @TypeConverter
    fun toPrinterConnectionType(value: String): PrinterConnectionType {
        // valueOf throws IllegalArgumentException when a stored name has no matching constant.
        return PrinterConnectionType.valueOf(value)
    }
}
