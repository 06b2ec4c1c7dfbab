/*
 * Writes item-unit rows to a CSV stream as one header line of six fixed labels followed by one
 * six-field line per input row. The writer is flushed and closed before the callback runs, so the
 * callback marks completion and the writer cannot be reused.
 */
package com.dradalio.posmojo.service

import com.dradalio.posmojo.firebase.pojo.ItemUnitRow

import java.io.BufferedWriter

class ItemUnitExporter {
    companion object {

        fun exportToCsv(baseRows: ArrayList<ItemUnitRow>, bufferedWriter: BufferedWriter, function: () -> Unit) {
            val csvRows = ArrayList<String>()
            csvRows.add(
                String.format(
                    "%s,%s,%s,%s,%s,%s",
                    "วันเวลา",
                    "ประเภทการชำระ",
                    "ราคา",
                    "ส่วนลด",
                    "รายรับ",
                    "กำไร"
                )
            )
            baseRows.forEach {
                val csvRow = String.format(
                    "%s,%s,%s,%s,%s,%s",
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
                )
                csvRows.add(csvRow)
            }
            // Lines are joined with no trailing separator, so two input rows give three lines and
            // an empty list gives only the header.
            bufferedWriter.write(csvRows.joinToString(System.getProperty("line.separator")))
            bufferedWriter.flush()
            bufferedWriter.close()

            function()
        }
    }
}
