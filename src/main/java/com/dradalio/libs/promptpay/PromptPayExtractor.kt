/*
 * Parses a PromptPay code as a flat run of fields, each a two-character tag, a two-digit length
 * and that many value characters, then copies selected tags into the public result properties.
 * Construction does all the work: extractResult is parsed first because it is declared above the
 * init block, then every field is printed, a code without tag 63 throws NoSuchFieldException, and
 * the wallet and money results are filled. The value of tag 29 is parsed a second time with the
 * same CodeExtractor to reach its sub-tags. Results keep their defaults when a tag is absent.
 */
package com.dradalio.libs.promptpay

class PromptPayExtractor(var code: String) {

    // Results
    var walletTypeSlug: String = ""
    var walletType: String = "" // example value = 01, 02, 03
    var walletId: String = ""
    /**
     * Stays at this default unless sub-tag 03 supplies the wallet id, in which case
     * detectCompanyName overwrites it.
     */
    var companyName: String = "Not Company"
    var companyData: String = ""
    var money: Double = 0.0

    /**
     * Set only when sub-tag 03 is chosen and tag 31 exists.
     */
    private var isHaveCompanyField: Boolean = false

    private val extractResult: CodeExtractor = CodeExtractor(code)

    init {
        for(field in this.extractResult.fields){
            field.printOut()
        }
        if(checkValid()){
            println("checkValid: pass")
        }else{
            // Thrown from the constructor, so a code without tag 63 produces no extractor at all.
            throw  NoSuchFieldException()
        }

        setWalletId()
        setMoney()
    }

    /**
     * Set Money
     */
    private fun setMoney(){
        var resultField: PromptPayField? = null
        for(field in this.extractResult.fields){
            if(field.fieldName == "54"){
                resultField = field
                break
            }
        }
        if(resultField != null)
            this.money = resultField.fieldValue.toDouble()
    }

    /**
     * Check that valid this code.
     * Return the result is check this code has field 63 for generate check sum field
     */
    private fun checkValid(): Boolean{
        for(field in this.extractResult.fields){
            if(field.fieldName == "63"){
                return true
            }
        }
        return false
    }

    /**
     * Check WalletId
     */
    private fun setWalletId(){
        var field29: PromptPayField? = null
        for(field in this.extractResult.fields){
            if(field.fieldName == "29"){
                field29 = field
                break
            }
        }
        if(field29 != null){
            var resultField01: PromptPayField? = null
            var resultField02: PromptPayField? = null
            var resultField03: PromptPayField? = null
            // The tag 29 value is itself a run of tag-length-value fields, e.g.
            // 0016A00000067701011101130066812345678 yields sub-tag 00 and sub-tag 01 with value
            // 0066812345678.
            val field29Extractor: CodeExtractor = CodeExtractor(field29.fieldValue)
            for(field in field29Extractor.fields){
                // Only the first occurrence of each sub-tag is kept.
                if (field.fieldName == "01" && resultField01 == null)
                    resultField01 = field
                if (field.fieldName == "02" && resultField02 == null)
                    resultField02 = field
                if (field.fieldName == "03" && resultField03 == null)
                    resultField03 = field
            }
            when{
                resultField01 != null ->{
                    this.walletTypeSlug = "MOBILE_PHONE"
                    this.walletType = "01"
                    this.walletId = resultField01.fieldValue
                } /* resultField01 != null */
                resultField02 != null -> {
                    this.walletTypeSlug = "ID_CARD"
                    this.walletType = "02"
                    this.walletId = resultField02.fieldValue
                } /* resultField02 != null */
                resultField03 != null -> {
                    this.walletTypeSlug = "OTHER_TYPE"
                    this.walletType = "03"
                    this.walletId = resultField03.fieldValue
                    // Only the 03 branch detects a company name and looks up tag 31 in the outer
                    // fields.
                    this.companyName = detectCompanyName(this.walletId)
                    var field31: PromptPayField? = null
                    for(field in this.extractResult.fields){
                        if(field.fieldName == "31"){
                            field31 = field
                            break
                        }
                    }
                    if(field31 != null){
                        setCompanyData(field31)
                        this.isHaveCompanyField = true
                    }
                } /* resultField03 != null */
            }
        }
    }

    /**
     * Set company data
     */
    private fun setCompanyData(value: PromptPayField){
        this.companyData = value.fieldValue
    }

    private fun detectCompanyName(walletId: String): String{
        // Matches on the first four characters; substring throws StringIndexOutOfBoundsException
        // when the wallet id is shorter than four.
        return when(walletId.substring(0, 4)){
            "0040" -> "K Plus"
            else -> "can not detect"
        }
    }

    /**
     * Holds the parse state: cursorIndex is the read position and only moves forward, and fields
     * collects the results in code order.
     */
    class CodeExtractor(var code: String){

        var strIndex: Int = 0
        var cursorIndex: Int = 0
        var fields: ArrayList<PromptPayField> = ArrayList<PromptPayField>()

        init {
            extractFields()
        }

        /**
         * Extract All Fields from code
         */
        private fun extractFields(){
            // Each extractField call consumes at least four characters, so length minus 7 passes
            // are enough; the guard stops once fewer than eight characters remain after the
            // cursor, e.g. in a 20-character code a field is read only if it starts at index 12 or
            // earlier.
            for(i in 0..(this.code.length - 8) step 1){
                if(this.cursorIndex <= (this.code.length - 8)){
                    extractField()
                }
            }
        }

        /**
         * Extract this Field & Cursror
         */
        private fun extractField(){

            // Extract Header
            var headerStr: String = ""
            strIndex = cursorIndex
            for(i in this.cursorIndex..(this.cursorIndex + 3) step 1){
                headerStr += code[i].toString()
                cursorIndex++
            }
            // Characters 2 and 3 of the header give the value length, e.g. header 5406 means tag
            // 54 with six value characters; a length that is not a number makes toInt throw
            // NumberFormatException.
            val charCount: Int = "${headerStr[2]}${headerStr[3]}".toInt()
            val fieldName: String = "${headerStr[0]}${headerStr[1]}"

            // Extract Value
            var fieldValue: String = ""
            strIndex = cursorIndex
            // A length of zero gives an empty range and an empty value; a length that runs past
            // the end of code makes code[i] throw.
            for(i in cursorIndex..((cursorIndex + charCount) - 1) step 1){
                fieldValue += code[i].toString()
                cursorIndex++
            }

            // Create PromptPayField Object and add to arrayfields
            var field = PromptPayField(fieldName = fieldName, charCount = charCount, fieldValue = fieldValue, cursorIndex = cursorIndex)
            // The stored cursorIndex is the position just after this field's value.
            this.fields.add(field)
        }
    }

    /**
     * Holds one parsed field; printOut writes it to standard output and runs for every field while
     * a PromptPayExtractor is constructed.
     */
    class PromptPayField(var fieldName: String, var charCount: Int, var fieldValue: String, var cursorIndex: Int){
        fun printOut(){
            println("================================")
            println("Field Name : $fieldName")
            println("Char Count : $charCount")
            println("Field Value : $fieldValue")
            println("Cursor Index : $cursorIndex")
        }
    }

}
