/*
 * Loads the current business record into an edit form, lets the user pick a logo from the camera
 * or the gallery, and saves the form after a security-code dialog is confirmed. initApp fetches
 * the row by appSetting.businessId and fills the views through setInputData. The save button only
 * opens the dialog, and the dialog's callback calls save. save runs formValidate, which copies
 * trimmed field values into row.data, then passes the row and any picked bitmap to BusinessService
 * and mirrors the returned values into appSetting. The dialog is assigned only inside the
 * login-state callback, so the save button does nothing until that callback has fetched the owner
 * user.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.DialogSelectImage
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BusinessService
import com.dradalio.posmojo.firebase.pojo.BusinessRow
import com.dradalio.posmojo.statics.RequestCode
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

@Suppress("RedundantSetter", "RedundantGetter")

class BusinessActivity : BaseChildAuthActivity() {

    /**
     * Assigned in the getById callback in initApp. save and setInputData both read it, so they
     * rely on that callback having already run.
     */
    lateinit var row: BusinessRow
    /**
     * Guards save against re-entry. It is set before validation and cleared only when validation
     * fails.
     */
    var stateSaving = false
    lateinit var mBusinessService: BusinessService
    private lateinit var mDialogSelectImage: DialogSelectImage
    lateinit var dialogSecurityCode: DialogSecurityCode
    /**
     * The most recently picked image, cropped to 256x256 on a background thread. It is passed to
     * mBusinessService.save and stays null until an image is picked.
     */
    var currentImage: Bitmap? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business)
        title = getString(R.string.business_settings)
        initApp()
        // Only a successful login builds the security-code dialog, and that dialog's confirm
        // callback is what triggers save.
        setOnLoginStateChanged { stateLogin ->
            if (stateLogin) { // true login ok
                val userIdOwner = appSetting.userIdOwner
                // userIdOwner and the fetched user are both force-unwrapped, so a missing owner id
                // or user throws here.
                mUserService.getUser(userIdOwner!!) { userRow ->
                    dialogSecurityCode = DialogSecurityCode(this, userRow!!) {
                        save()
                    }
                }
            }
        }
    }

    override fun initApp() {
        mBusinessService = BusinessService()
        initSelectImage()
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            // A tap that comes before the owner user has loaded is ignored, because the dialog has
            // not been assigned yet.
            if (::dialogSecurityCode.isInitialized) {
                dialogSecurityCode.show()
            }
        }
        findViewById<ImageView>(R.id.v_image).setOnClickListener {
            selectImage()
        }
        // row is assigned asynchronously, and setInputData runs inside this callback so it reads a
        // row that is set.
        mBusinessService.getById(appSetting.businessId) { businessRow ->
            row = businessRow
            setInputData()
        }
    }

    private fun initSelectImage() {
        mDialogSelectImage = DialogSelectImage(this, object : DialogSelectImage.OnButtonClick {
            override fun clickCamera() {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Request code ACTION_GET_CAMERA_IMAGE must match the camera branch in onActivityResult.
                startActivityForResult(takePictureIntent, RequestCode.ACTION_GET_CAMERA_IMAGE)
            }

            override fun clickGallery() {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                // Request code ACTION_GET_GALLERY_IMAGE must match the gallery branch in onActivityResult.
                startActivityForResult(intent, RequestCode.ACTION_GET_GALLERY_IMAGE)
            }

        })
    }

    private fun selectImage() {
        mDialogSelectImage.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            // A gallery result carries a content Uri in data.data, and Glide loads that Uri
            // directly.
            RequestCode.ACTION_GET_GALLERY_IMAGE -> if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val pathImage = data.data
                    anyToImageView(pathImage!!)
                }
            }
            // Without an output Uri, the camera returns a thumbnail Bitmap under the "data" extra.
            // Any non-Bitmap value is dropped by the safe cast.
            RequestCode.ACTION_GET_CAMERA_IMAGE -> if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val bundle = data.extras
                    val imageObject = bundle?.get("data")
                    (imageObject as? Bitmap)?.let { anyToImageView(it) }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Takes either a Uri or a Bitmap, because Glide's load accepts both. The blocking get() must
     * stay off the main thread, hence doAsync, and the ImageView update is posted back through
     * activityUiThread.
     */
    private fun anyToImageView(imageObject: Any) {
        doAsync {
            currentImage = Glide.with(this@BusinessActivity.applicationContext)
                    .asBitmap()
                    .load(imageObject)
                    .centerCrop()
                    .submit(256, 256).get()
            activityUiThread {
                findViewById<ImageView>(R.id.v_image).setImageBitmap(currentImage)
            }
        }
    }

    /**
     * A second save cannot start while one is in progress. On success the activity finishes with
     * an OK result instead of clearing the flag.
     */
    fun save() {
        if (!stateSaving) {
            stateSaving = true
            formValidate { isOk ->

                if (isOk) {
                    showLoading()

                    // The path is "business/" plus the row id, so id "abc" gives "business/abc".
                    // The row handed to the callback is what syncAppSetting copies.
                    mBusinessService.save(row, currentImage,"business/" + row.id) {

                        syncAppSetting(it)
                        hideLoading()
                        finishResultOk()
                    }
                } else {
                    stateSaving = false
                }

            }
        }
    }

    fun setInputData() {

        // The stored logo loads only when its URL is neither empty nor null. The placeholder shows
        // while the image loads.
        if (row.data.bill_logo_url != "") {

            if (row.data.bill_logo_url != null) {
                Log.d(getTag(), "load image OK")

                Glide.with(this).load(row.data.bill_logo_url)
                        .placeholder(R.drawable.img_box)
                        .into(findViewById<ImageView>(R.id.v_image))
            }
        }

        findViewById<TextInputEditText>(R.id.v_name).setText(row.data.name)
        findViewById<TextInputEditText>(R.id.v_address).setText(row.data.address)
        findViewById<TextInputEditText>(R.id.v_phone_number).setText(row.data.phone_number)
        findViewById<TextInputEditText>(R.id.v_tax_id).setText(row.data.tax_id)
        findViewById<TextInputEditText>(R.id.v_footer).setText(row.data.bill_footer)
        findViewById<Switch>(R.id.sw_num_pad_enable).isChecked = row.data.num_pad_enable
        findViewById<Switch>(R.id.sw_bill_logo_enable).isChecked = row.data.bill_logo_enable
        findViewById<Switch>(R.id.sw_summary_item_enable).isChecked = row.data.summary_item_enable

    }

    /**
     * Writes every field back into row.data even when validation fails, and resets each field to
     * its trimmed text. Only the name is checked: a name of "   " trims to "", which sets an error
     * on that field and passes false.
     */
    fun formValidate(function: (Boolean) -> Unit) {

        var isPass = true

        findViewById<TextInputEditText>(R.id.v_name).apply {
            row.data.name = text.toString().trim()
            setText(row.data.name)
            if (row.data.name == "") {
                error = ""
                isPass = false
            } else {
                error = null
            }
        }

        findViewById<TextInputEditText>(R.id.v_address).apply {
            row.data.address = text.toString().trim()
            setText(row.data.address)
        }

        findViewById<TextInputEditText>(R.id.v_address).apply {
            row.data.address = text.toString().trim()
            setText(row.data.address)
        }
        findViewById<TextInputEditText>(R.id.v_phone_number).apply {
            row.data.phone_number = text.toString().trim()
            setText(row.data.phone_number)
        }

        findViewById<TextInputEditText>(R.id.v_tax_id).apply {
            row.data.tax_id = text.toString().trim()
            setText(row.data.tax_id)
        }

        findViewById<TextInputEditText>(R.id.v_footer).apply {
            row.data.bill_footer = text.toString().trim()
            setText(row.data.bill_footer)
        }

        // Switch states are copied without any check.
        row.data.num_pad_enable = findViewById<Switch>(R.id.sw_num_pad_enable).isChecked
        row.data.bill_logo_enable = findViewById<Switch>(R.id.sw_bill_logo_enable).isChecked
        row.data.summary_item_enable = findViewById<Switch>(R.id.sw_summary_item_enable).isChecked
        function(isPass)
    }

    private fun initInput() {

    }

    fun delete() {

    }

    /**
     * Null text fields become empty strings, so appSetting receives no nulls for them. The boolean
     * flags are copied as they are.
     */
    internal fun syncAppSetting(it: BusinessRow) {
        appSetting.businessName = it.data.name ?: ""
        appSetting.businessAddress = it.data.address ?: ""
        appSetting.businessPhoneNumber = it.data.phone_number ?: ""
        appSetting.businessTaxId = it.data.tax_id ?: ""
        appSetting.businessBillLogoUrl = it.data.bill_logo_url ?: ""
        appSetting.businessBillFooter = it.data.bill_footer ?: ""
        appSetting.businessNumPadEnable = it.data.num_pad_enable
        appSetting.businessBillLogoEnable = it.data.bill_logo_enable
        appSetting.businessSummaryItemEnable = it.data.summary_item_enable

    }
}
