/*
 * Draws one bitmap centred on top of another. The copy can also have a caption below the base
 * image, with extra height added to fit it. Both methods return a new bitmap and leave the inputs
 * unchanged.
 */
package com.dradalio.libs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

import com.dradalio.posmojo.statics.DefaultParam

class QrCodeImageCenter {

    fun addImage(b: Bitmap, bc: Bitmap):Bitmap{
   
        val combinedBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), DefaultParam.DEFAULT_BITMAP_CONFIG)
        val canvas = Canvas(combinedBitmap)

        val paint = Paint()

        canvas.drawBitmap(b, 0f, 0f, paint)
        // Offsets use integer division. An overlay larger than the base gets negative offsets and
        // is clipped.
        canvas.drawBitmap(bc, ((b.width-bc.width)/2).toFloat(), ((b.height-bc.height)/2).toFloat(), paint)

        return combinedBitmap
    }
    
    fun addImageWithText(b: Bitmap, bc: Bitmap,str: String):Bitmap{
    	
    	val textSize = 120f
    	val textBreak = 20f
    	
    	
    	// Adds 120*1.3 + 20 = 176 pixels, so a 500-pixel-tall base gives a 676-pixel-tall result.
    	val combinedBitmap = Bitmap.createBitmap(b.getWidth(), (b.getHeight()+(textSize*1.3)+textBreak).toInt(), DefaultParam.DEFAULT_BITMAP_CONFIG)
    	val canvas = Canvas(combinedBitmap)
    	
    	val paint = Paint()
    	
    	
    	val textPaint = Paint()
    	
    	
	    canvas.drawBitmap(b, 0f, 0f, paint)
	
	    
	
	    
    	textPaint.setTextSize(textSize)
	    // Centres the text: with a width of 500 and text measuring 300, x is 100.
	    val textXOffset = (b.width - textPaint.measureText(str))/2
	    // The baseline sits 140 pixels below the base image, and the default paint draws the text
	    // in black.
	    val textYOffset = (b.height+textSize+textBreak)
        canvas.drawBitmap(bc, ((b.width-bc.width)/2).toFloat(), ((b.height-bc.height)/2).toFloat(), paint)
	    canvas.drawText(str,textXOffset,textYOffset,textPaint)
	    
		
	    return combinedBitmap
}




}
