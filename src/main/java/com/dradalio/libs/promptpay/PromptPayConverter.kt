/*
 * Converts PromptPay ids between the 10-digit local phone form and the 13-digit form that starts
 * with 0066, using companion functions that take the id as an argument.
 */
package com.dradalio.libs.promptpay

class PromptPayConverter(private val promptPayId: String) {

    companion object {
        // Convert PromptPay-Code for human type to standard type
        // e.g. 0812345678 => 0066812345678
        fun humanToStandard(promptPayCode: String):String{
            return when(promptPayCode.length){
                10 -> {
                    when{
                        // Only the 06, 08 and 09 prefixes convert; other 10-character ids give an
                        // empty string, and this return leaves the function directly.
                        promptPayCode.startsWith("06") || promptPayCode.startsWith("08") || promptPayCode.startsWith("09") ->{
                            val sm = promptPayCode.substring(1, promptPayCode.length)
                            return "0066$sm"
                        }
                        else -> ""
                    }
                }
                // A 13-character id is returned as is unless it starts with 0, so an already
                // converted 0066 number gives an empty string; 15-character ids pass unchanged,
                // and every other length gives an empty string.
                13 -> if (!promptPayCode.startsWith("0")) promptPayCode else ""
                15 -> promptPayCode
                else -> ""
            }
        }

        // Convert PromptPay-Code for standard type to human type
        // e.g. 0066812345678 => 0812345678
        fun standardToHuman(promptPayCode: String):String{
            // Only a 13-character id starting with 0066 is shortened; any other input, including a
            // 10-digit id, comes back unchanged.
            if(promptPayCode.length == 13 && promptPayCode.startsWith("0066"))
                return promptPayCode.replaceFirst("0066", "0")
            return promptPayCode
        }
    }
}
