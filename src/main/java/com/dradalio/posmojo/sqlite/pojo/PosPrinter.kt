/*
 * Stores one printer's settings as a Room row in the pos_printer table and passes them between
 * Android components as a Parcelable. Every property is nullable, so an empty instance is valid,
 * and getDefaultInstance fills in graphic mode, Bluetooth and 80 mm paper. The derived spaceSize
 * and fontSize pick layout values from the paper size and print mode, and fall back to the 58 mm
 * values.
 */
package com.dradalio.posmojo.sqlite.pojo

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dradalio.libs.posprinterservice.PosPaperDefinition
import com.dradalio.libs.posprinterservice.PrinterConnectionType

@Entity(tableName = "pos_printer")
data class PosPrinter(
        @PrimaryKey(autoGenerate = true) var id: Int?=null,
        var name: String?=null,
        var desc: String?=null,
        var printMode: String?=null,
        var printerModel: String?=null,
        var connectionType: PrinterConnectionType?=null,
        var paperSize: Int?=null,
        var address: String?=null,
        var printCopy: Int?=null,
        var commandCutPaper: String?=null,
        var commandCashDrawer: String?=null,
        var active: Boolean?=null
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * without the other shifts every later value. readValue and writeValue keep nulls for the Int
     * and Boolean fields.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            toPrinterConnectionType(parcel.readString()),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(desc)
        parcel.writeString(printMode)
        parcel.writeString(printerModel)
        // The connection type is written as its enum name and turned back into the enum by
        // toPrinterConnectionType.
        parcel.writeString(connectionType?.name)
        parcel.writeValue(paperSize)
        parcel.writeString(address)
        parcel.writeValue(printCopy)
        parcel.writeString(commandCutPaper)
        parcel.writeString(commandCashDrawer)
        parcel.writeValue(active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /** Find spaceSize base on paperPrinterSize */
    val spaceSize: Int
        get() {
            // A null paperSize or one other than 80 or 58 finds no entry, so the getter returns
            // PAPER_58_PIXEL_SIZE. Text mode at 80 gives 48, graphic mode at 58 gives 385.
            var defaultSize :Int? = if(printMode == PRINT_MODE_TEXT){
                spaceSizeTextArray[paperSize]
            }else spaceSizePixelArray[paperSize]
            return defaultSize ?: PosPaperDefinition.PAPER_58_PIXEL_SIZE // Default SpaceSize 58mm
        }

    /** Find fontSize base on papersize **/
    val fontSize: Int get() = if(paperSize == 80) PosPaperDefinition.PAPER_80_FONT_SIZE else PosPaperDefinition.PAPER_58_FONT_SIZE

    companion object CREATOR : Parcelable.Creator<PosPrinter> {
        const val PRINTER_MODEL_GENERAL = "general"
        const val PRINT_MODE_TEXT = "text"  ;
        const val PRINT_MODE_GRAPHIC = "graphic"
        const val DEFAULT_COMMAND_CUT_PAPER = "1D,56,42,00"
        const val DEFAULT_COMMAND_CASH_DRAWER = "1B,70,00"
        const val DEFAULT_PRINT_COPY = 1

        val printCopyArray = arrayListOf(1,2)
        /**
         * The entry at index 0, which is 80, is the default paper size in getDefaultInstance.
         * These two sizes are the only keys of the two maps below.
         */
        val paperSizeArray = arrayListOf(80,58)

        val spaceSizeTextArray = mapOf(80 to PosPaperDefinition.PAPER_80_CHAR_LENGTH,58 to PosPaperDefinition.PAPER_58_CHAR_LENGTH)
        val spaceSizePixelArray = mapOf(80 to PosPaperDefinition.PAPER_80_PIXEL_SIZE, 58 to PosPaperDefinition.PAPER_58_PIXEL_SIZE)

        override fun createFromParcel(parcel: Parcel): PosPrinter {
            return PosPrinter(parcel)
        }

        override fun newArray(size: Int): Array<PosPrinter?> {
            return arrayOfNulls(size)
        }

        /**
         * A null str makes str!! throw, and an unknown name makes valueOf throw. Both are caught
         * and return null, so a missing or unrecognised parcel value leaves connectionType null
         * instead of failing.
         */
        fun toPrinterConnectionType(str: String?): PrinterConnectionType? {
            return try {
                PrinterConnectionType.valueOf(str!!)
            } catch (e: java.lang.Exception){
                null
            }

        }

        /**
         * The other fields stay null, so printCopy and the cut-paper and cash-drawer commands are
         * not set to the DEFAULT_ constants here.
         */
        fun getDefaultInstance(): PosPrinter {
            val pos = PosPrinter()
            // This is the same string as PRINT_MODE_GRAPHIC, so spaceSize reads the pixel map.
            pos.printMode = "graphic"
            pos.connectionType = PrinterConnectionType.bluetooth
            pos.paperSize = paperSizeArray[0]

            return pos
        }
    }
}
