/*
 * Wraps text into printer lines of charLimit columns, treating Thai combining marks as zero-width
 * so they stay with the preceding character, even across a break.
 */
package com.dradalio.libs.posprinterservice

class PrinterLineCreator {

    companion object {

        /**
         * charLimit must be positive, else the modulo throws ArithmeticException; empty input
         * yields an empty list.
         */
        fun createLine(strSource:String,charLimit:Int) :ArrayList<String> {

            val arrLine = ArrayList<String>()

            var str = ""


            var snRealByte = 0
            var sn = 0
            val strLen = strSource.length
            for (n in 0 until strLen) {

                str += strSource[n]
                snRealByte ++
                // Thai combining marks do not take a column of their own; a space always does
                var forThaiAdditional = true
                if (strSource[n] != ' ') {
                    for(ch in "\u0e38\u0e39\u0e36\u0e31\u0e4a \u0e35\u0e49\u0e47\u0e48\u0e4b\u0e34\u0e4c\u0e3a\u0e37"){
                        if (!(strSource[n] == ch)) continue
                        forThaiAdditional = false
                        break
                    }
                }

                if (forThaiAdditional)
                    sn += 1
                else if (str.length == 1 && arrLine.isNotEmpty()) {
                    arrLine[arrLine.size - 1] += str
                    str = ""
                    continue
                }

                // Example: "abc" with charLimit 2 emits "ab" when sn reaches 2, then "c" as the
                // last character.
                if ((sn % charLimit) == 0 && (sn != 0)){
                    arrLine.add(str)
                    str = ""
                }else if ((strLen - 1) ==  n){
                    arrLine.add(str)
                    str = ""
                }

            }

            println(snRealByte)
            println(sn)

            return arrLine
        }

    }

}
