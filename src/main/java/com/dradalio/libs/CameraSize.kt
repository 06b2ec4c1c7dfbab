/*
 * Holds a width and height; getRatio returns width over height, e.g. 800x600 gives about 1.33.
 */
package com.dradalio.libs

class CameraSize (var width: Int, var height: Int){
    // 1 is default value for 1:1 ratio

    private var ratio = 1.0

    fun setRatio(ratio: Double){
        this.ratio = ratio
    }

    fun getRatio(): Double {
        return width.toDouble()/height
    }
}
