/*
 * Writes storage-location rows to a CSV stream: a header of six fixed labels, then one six-field
 * line per input row, in the same layout as the item-unit export. The writer is flushed and closed
 * before the callback runs, so the callback marks completion and the writer cannot be reused.
 */
package com.dradalio.posmojo.service

import com.dradalio.posmojo.firebase.pojo.StorageLocationRow

import java.io.BufferedWriter

class StorageLocationExporter {
    companion object {

        fun exportToCsv(
            baseRows: ArrayList<StorageLocationRow>,
            bufferedWriter: BufferedWriter,
            function: () -> Unit
        ) {
            var csvRows = ArrayList<String>()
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
            // No separator follows the last line, and an empty list produces only the header line.
            bufferedWriter.write(csvRows.joinToString(System.getProperty("line.separator")))
            bufferedWriter.flush()
            bufferedWriter.close()

            function()
        }
    }
}
