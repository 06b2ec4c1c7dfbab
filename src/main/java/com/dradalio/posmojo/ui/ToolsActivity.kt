/*
 * Turns the text typed in v_text into a bitmap and shows it in v_image. The print button calls
 * makeBitmap, and the back button finishes with an OK result. Rendering runs on a background
 * thread through doAsync, after which uiThread puts the bitmap on screen and shows an "OK" toast.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.posprinterservice.PosPaperDefinition
import com.dradalio.libs.posprinterservice.templates.TextBitmap
import com.dradalio.posmojo.R

import kotlinx.android.synthetic.main.activity_tools.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ToolsActivity : BaseChildAuthActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tools)
        title = getString(R.string.print_to_pos_printer)

        initApp()
    }

    override fun initApp() {
        btn_print.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                makeBitmap(v_text.text.toString())
            }
        })
        btn_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finishResultOk()
            }
        })
    }

    /**
     * The text is read when the button is clicked, so later edits need another click. TextBitmap
     * is created on the main thread, and only getBitmapData runs in the background.
     */
    private fun makeBitmap(textStr: String) {
        val textBitmap = TextBitmap(this)

        doAsync {
            // Renders at the PAPER_58_PIXEL_SIZE width.
            val imageRaster = textBitmap.getBitmapData(PosPaperDefinition.PAPER_58_PIXEL_SIZE, textStr)
            uiThread {
                v_image.setImageBitmap(imageRaster)
                val toast = Toast.makeText(this@ToolsActivity, "OK", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

}
