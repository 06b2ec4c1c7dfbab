/*
 * Checks that a phone-number code starts with the fixed prefix, ends in its checksum and reads
 * back the same amount and wallet id, and that a wrong-length wallet id gives no code.
 */
package com.dradalio.libs.promptpay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PromptPayTest {

    @Test
    fun codeForPhoneAndAmountReadsBackWithValidChecksum() {
        val code = PromptPayGenerator(PromptPayConverter.humanToStandard("0812345678"), "", 120.5).code
        assertTrue(code.startsWith("000201010211"))
        // The last four characters are the checksum computed over everything before them.
        val body = code.dropLast(4)
        assertEquals(PromptPayCheckSum().getChecksum(body), code.takeLast(4))
        val read = PromptPayExtractor(code)
        assertEquals(120.5, read.money, 0.0)
        assertEquals("0066812345678", read.walletId)
    }

    @Test
    fun walletIdOfWrongLengthGivesNoCode() {
        // A five-character wallet id fails the length check.
        assertEquals("", PromptPayGenerator("12345", "").code)
    }
}
