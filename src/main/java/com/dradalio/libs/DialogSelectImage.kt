/*
 * Shows a dialog with camera and gallery images and reports the choice to the caller through
 * OnButtonClick.
 */
package com.dradalio.libs

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.ImageView

import com.dradalio.posmojo.R

class DialogSelectImage(baseContext: Context, var onButtonClick: OnButtonClick) {
    private val dialog: AlertDialog = AlertDialog.Builder(baseContext).create()
    interface OnButtonClick {
        fun clickCamera()
        fun clickGallery()
    }

    private var view: View = dialog.layoutInflater.inflate(R.layout.dialog_select_image, null)

    init {
        dialog.setView(view)
    }


    /**
     * Listeners are attached on each show, replacing earlier ones; each click dismisses the dialog
     * before calling back, so the callback may open another screen.
     */
    fun show() {
        dialog.show()
        view.findViewById<ImageView>(R.id.img_camera).setOnClickListener {
            dialog.dismiss()
            onButtonClick.clickCamera()
        }
        view.findViewById<ImageView>(R.id.img_gallery).setOnClickListener {
            dialog.dismiss()
            onButtonClick.clickGallery()
        }
    }
}
