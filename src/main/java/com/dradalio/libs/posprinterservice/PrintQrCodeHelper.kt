package com.dradalio.libs.posprinterservice

/**
 * Appends four command groups to commandWriter in order. Nothing is sent from here.
 */
class PrintQrCodeHelper(var code:String, var commandWriter:ArrayList<ByteArray>) {

    /**
     * Only str, errCorrect and moduleSize are used. The code property is not read.
     */
    fun makeCommand(
        str: String,
        errCorrect: Int,
        moduleSize: Int
    ) {
        commandWriter.add(ByteArray(29))
        // Every group begins with the same two-entry prefix.
        commandWriter.add("(k".toByteArray(charset = Charsets.UTF_8))
        commandWriter.add(ByteArray(str.length + 3))
        commandWriter.add(ByteArray(0))
        commandWriter.add(ByteArray(49))
        commandWriter.add(ByteArray(80))
        commandWriter.add(ByteArray(48))
        commandWriter.add(str.toByteArray(charset = Charsets.UTF_8))

        // The groups after the first depend on it being queued first, so keep their order.
        commandWriter.add(ByteArray(29))
        commandWriter.add("(k".toByteArray(charset = Charsets.UTF_8))
        commandWriter.add(ByteArray(3))
        commandWriter.add(ByteArray(0))
        commandWriter.add(ByteArray(49))
        commandWriter.add(ByteArray(69))
        commandWriter.add(ByteArray(errCorrect))

        commandWriter.add(ByteArray(29))
        commandWriter.add("(k".toByteArray(charset = Charsets.UTF_8))
        commandWriter.add(ByteArray(3))
        commandWriter.add(ByteArray(0))
        commandWriter.add(ByteArray(49))
        commandWriter.add(ByteArray(67))
        commandWriter.add(ByteArray(moduleSize))

        // This group takes no arguments and must stay last.
        commandWriter.add(ByteArray(29))
        commandWriter.add("(k".toByteArray(charset = Charsets.UTF_8))
        commandWriter.add(ByteArray(3))
        commandWriter.add(ByteArray(0))
        commandWriter.add(ByteArray(49))
        commandWriter.add(ByteArray(81))
        commandWriter.add(ByteArray(48))
    }
}
