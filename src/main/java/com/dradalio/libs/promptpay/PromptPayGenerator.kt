/*
 * Builds a PromptPay code string from a wallet id, optional tag 31 data and an amount, and stores
 * it in code during construction. Every field is a two-character tag, a two-digit length and a
 * value. The fixed fields below already carry their length prefix, and the companion functions
 * build length-prefixed values for tags 29, 54 and 31. makeCode joins the fields in tag order and
 * appends a checksum of the whole string; code stays empty when the wallet id has an unsupported
 * length.
 */
package com.dradalio.libs.promptpay

import com.dradalio.libs.NumberFormatter

class PromptPayGenerator(walletId: String, field31Data: String, money: Double) {

    // Class Constructor
    constructor(walletId: String, field31Data: String): this(walletId = walletId, field31Data = field31Data, money = 0.0)

    // Static Data
    private var static29QrCodeType: String = "A000000677010111"

    // Field Index 00
    private var field00Version: String = "0201"
    // Field Index 01
    private var field01Type: String = "0211"
    // Field Index 29
    private var field29Merchant: String = ""
    // Field Index 31 (Optional)
    private var field31CompanyData: String = ""
    // Field Index 53
    private var field53Currency: String = "03764"
    // Field Index 54
    private var field54Money: String = ""
    // Field Index 58
    private var field58Country: String = "02TH"
    // Field Index 63
    private var field63CheckSum: String = "04"

    // Result
    var code: String = ""

    /**
     * Runs after every property initializer above, so static29QrCodeType and the fixed fields are
     * already set here.
     */
    init {
        // Make Sub Field 29 (Merchant information)
        this.field29Merchant = makeField29Merchant(qrCodeType = static29QrCodeType, id = walletId)
        // Make Sub Field 54 (Money)
        this.field54Money = makeField54Money(value = money)
        // Make Sub Field 31 (Optional)
        this.field31CompanyData = makeField31CompanyDate(value = field31Data)

        // Final Make Qr Code
        this.code = if(this.field29Merchant != ""){
            makeCode()
        }else{
            ""
        }

    }

    companion object {

        /**
         * Get Wallet Type (01, 02, 03)
         */
        @JvmStatic
        private fun getWalletType(walletId: String): String{
            // 13 characters starting with 00 map to 01, other 13-character ids map to 02, and 15
            // characters map to 03; any other length gives an empty type.
            return when(walletId.length){
                13 -> {
                    when{
                        walletId.startsWith("00") ->{ // Mobile Phone Wallet
                            "01"
                        }else ->{ // Identifycard Wallec
                            "02"
                        }
                    }
                }
                15 -> "03"
                else ->""
            }
        }

        /**
         * Return SubField 29 value (Merchant Information)
         */
        @JvmStatic
        private fun makeField29Merchant(qrCodeType: String, id: String): String{

            // Get Wallet Type (01, 02, 03)
            val walletType: String = getWalletType(walletId = id)
            // An empty result here makes init leave code empty.
            if(walletType == "") return ""

            var finalCodeStr = ""

            val sub00 = "00${qrCodeType.length.toString().padStart(2, '0')}$qrCodeType"
            val sub01Type = walletType
            val sub02Value = "${id.length.toString().padStart(2, '0')}$id"
            val sub01 = "$sub01Type$sub02Value"

            // For id 0066812345678 this joins 0016A000000677010111 (20 characters) and
            // 01130066812345678 (17 characters), so the returned value is 37 followed by those 37
            // characters.
            val mainCode = "$sub00$sub01"
            val mainCodeLenght = mainCode.length.toString().padStart(2, '0')

            finalCodeStr = "$mainCodeLenght$mainCode"

            return finalCodeStr

        }

        /**
         * make code value for sub field Index 54 (Money field)
         */
        @JvmStatic
        private fun makeField54Money(value: Double): String{
            var finalCodeStr: String = ""

            if(value != 0.0){
                // %02d writes the length as two digits, e.g. a formatted value such as 100.00
                // becomes 06100.00; an amount of zero leaves tag 54 out.
                val subValue = NumberFormatter.doFormat(value, "#.00")
                finalCodeStr = "%02d%s".format(subValue.length, subValue)
            }

            return finalCodeStr
        }

        /**
         * make code value for sub field Index 31  (Optional)
         */
        @JvmStatic
        private fun makeField31CompanyDate(value: String): String{
            var finalCodeStr: String = ""

            if(value != ""){
                // E.g. a 10-character value becomes 10 followed by the value; an empty value
                // leaves tag 31 out.
                finalCodeStr = value.length.toString().padStart(2, '0') + value
            }

            return finalCodeStr
        }
    }

    /**
     * Make Code
     */
    private fun makeCode(): String{
        var finalCode: String = ""

        finalCode = "00${this.field00Version}01${this.field01Type}29${this.field29Merchant}"
        if(this.field31CompanyData != "")
            finalCode += "31${this.field31CompanyData}"

        finalCode += "53${this.field53Currency}"
        if(this.field54Money != "")
            finalCode += "54${this.field54Money}"

        finalCode += "58${this.field58Country}63${this.field63CheckSum}"
        // The checksum covers every preceding character, including 6304, so it must be computed
        // last; any change to the field order or content changes it.
        finalCode += PromptPayCheckSum().getChecksum(finalCode)

        return finalCode
    }
}
