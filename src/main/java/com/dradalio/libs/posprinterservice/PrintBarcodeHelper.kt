/*
 * Appends four commands to the shared list. Each starts with byte 29 and "(k", then a two-byte
 * length, low byte first and high byte 0. The first stores str, the next two carry errCorrect and
 * moduleSize, and the last has only fixed bytes.
 */
package com.dradalio.libs.posprinterservice

class PrintBarcodeHelper(var code:String, var commandWriter:ArrayList<ByteArray>){

    fun makeCommand(
        str: String,
        errCorrect: Int,
        moduleSize: Int
    ) {
        commandWriter.add(byteArrayOf(29))
        commandWriter.add("(k".toByteArray(charset = Charsets.UTF_8))
        // The length covers the three fixed bytes after the length field plus str.length, so "ABC"
        // gives 3 + 3 = 6.
        commandWriter.add(byteArrayOf((str.length + 3).toByte()))
        commandWriter.add(byteArrayOf(0))
        commandWriter.add(byteArrayOf(49))
        commandWriter.add(byteArrayOf(80))
        commandWriter.add(byteArrayOf(48))
        commandWriter.add(str.toByteArray(charset = Charsets.UTF_8))

        commandWriter.add(byteArrayOf(29))
        commandWriter.add("(k".toByteArray(charset = Charsets.UTF_8))
        commandWriter.add(byteArrayOf(3))
        commandWriter.add(byteArrayOf(0))
        commandWriter.add(byteArrayOf(49))
        commandWriter.add(byteArrayOf(69))
        // Only the low eight bits of errCorrect and moduleSize are sent, so 256 is written as 0.
        commandWriter.add(byteArrayOf(errCorrect.toByte()))

        commandWriter.add(byteArrayOf(29))
        commandWriter.add("(k".toByteArray(charset = Charsets.UTF_8))
        commandWriter.add(byteArrayOf(3))
        commandWriter.add(byteArrayOf(0))
        commandWriter.add(byteArrayOf(49))
        commandWriter.add(byteArrayOf(67))
        commandWriter.add(byteArrayOf(moduleSize.toByte()))

        commandWriter.add(byteArrayOf(29))
        commandWriter.add("(k".toByteArray(charset = Charsets.UTF_8))
        commandWriter.add(byteArrayOf(3))
        commandWriter.add(byteArrayOf(0))
        commandWriter.add(byteArrayOf(49))
        commandWriter.add(byteArrayOf(81))
        // The caller writes the list in order, so these blocks must stay in this sequence.
        commandWriter.add(byteArrayOf(48))
    }
}
