/*
 * Writes rows to a CSV stream as one header line plus one line per row, then closes the writer and
 * runs the callback.
 */
package com.dradalio.posmojo.service

import com.dradalio.posmojo.firebase.pojo.AddressBookRow

import java.io.BufferedWriter

class AddressBookExporter {

    companion object {
        fun exportToCsv(baseRows:ArrayList<AddressBookRow>,bufferedWriter:BufferedWriter,function: () -> Unit){

            val firstRow:ArrayList<String> = arrayListOf()
            firstRow.add("%s,%s,%s,%s,%s,%s".format("วันเวลา","ประเภทการชำระ","ราคา","ส่วนลด","รายรับ","กำไร"))

            baseRows.forEach{row->
                val thisLine = "%s,%s,%s,%s,%s,%s".format("","","","","","")
                firstRow.add(thisLine)
            }

            val GlueNewLine = System.getProperty("line.separator") as CharSequence
            bufferedWriter.write(firstRow.joinToString(GlueNewLine))
            bufferedWriter.flush()
            // The caller's writer is closed here, and the callback runs only if writing and
            // closing throw nothing.
            bufferedWriter.close()
            function()
        }
    }
}
