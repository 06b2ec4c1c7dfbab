/*
 * Edits one category row passed in by the launching intent: its name, description and image can be
 * changed, then saved or deleted through a category service. initApp reads the row, records its
 * hash, fills the form and wires the buttons. save runs formValidate, which copies trimmed text
 * back into the row. It then uploads a new bitmap, saves changed fields, or closes without
 * writing. Camera or gallery results arrive in onActivityResult and are decoded off the main
 * thread into currentImage; each finished save or delete ends in finishWithSaveChange.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.Button

import cn.pedant.SweetAlert.SweetAlertDialog

import com.bumptech.glide.Glide
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.DialogSelectImage
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.CategoryService
import com.dradalio.posmojo.firebase.pojo.CategoryRow
import com.dradalio.posmojo.statics.RequestCode

import kotlinx.android.synthetic.main.activity_category_input.*

import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

class CategoryInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {

    lateinit var row: CategoryRow
    lateinit var mCategoryService: CategoryService
    /**
     * Blocks repeated taps from starting a second save; it is reset only when validation fails,
     * since a successful path finishes the activity.
     */
    var stateSaving: Boolean = false
    lateinit var deleteDialog: SweetAlertDialog

    /**
     * Hash of the row before any edit, compared by isDataChanged after formValidate has written
     * the form back into the row.
     */
    private var rowHash: Int = 0
    /**
     * Non-null once the user picks a picture, which sends save down the image-upload path even if
     * no text changed.
     */
    var currentImage: Bitmap? = null
    private lateinit var mDialogSelectImage: DialogSelectImage
    private lateinit var mRewardedAds: RewardedAds
    private lateinit var mInterstitialAds: InterstitialAds
    lateinit var mBannerAds: BannerAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_input)
        setTitle(getString(R.string.category))

        initApp()

        // Ads wait for the login callback because initAds reads mFirebaseUser.uid.
        setOnLoginStateChanged {
            initAds()
        }

    } // end:onCreate

    override fun initApp() {
        // The intent must carry "object_row" as a CategoryRow; a missing extra throws here.
        row = intent.getParcelableExtra<Parcelable>("object_row")!! as CategoryRow
        rowHash = row.hashCode()
        mCategoryService = CategoryService(appSetting.businessId)
        setInputData()

        btn_back.setOnClickListener {
            finish()
        }

        btn_save.setOnClickListener {
            save()
        }

        initSelectImage()
        v_image.setOnClickListener {
            selectImage()
        }

        // Only a non-null, non-empty URL is loaded; otherwise the layout's own image stays.
        if (row.data.image_url != "" && row.data.image_url != null) {
            Glide.with(this)
                .load(row.data.image_url)
                .placeholder(R.drawable.img_box)
                .into(v_image)
        }
    }

    private fun initAds() {
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this@CategoryInputActivity, adView)
            mRewardedAds = RewardedAds(this@CategoryInputActivity)
            mInterstitialAds = InterstitialAds(this@CategoryInputActivity)
        }
        // Banner exists only when ads are not hidden for this user
        if (::mBannerAds.isInitialized) {
            // Opening the banner removes it and calls appSetting.hideAdsBannerToday, which feeds
            // the isHideAdsBanner check above on later screens.
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    private fun initSelectImage() {
        mDialogSelectImage = DialogSelectImage(this, object : DialogSelectImage.OnButtonClick {
            override fun clickCamera() {
                startActivityForResult(
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                    RequestCode.ACTION_GET_CAMERA_IMAGE
                )
            }

            override fun clickGallery() {
                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
                galleryIntent.type = "image/*"
                startActivityForResult(galleryIntent, RequestCode.ACTION_GET_GALLERY_IMAGE)
            }
        })
    }

    private fun selectImage() {
        mDialogSelectImage.show()
    }

    /**
     * Takes either the camera Bitmap or the gallery Uri; Glide's blocking get() center-crops it to
     * 256x256 on a background thread, then the view is updated on the UI thread.
     */
    private fun anyToImageView(imageObject: Any) {
        doAsync {
            currentImage = Glide.with(applicationContext).asBitmap().load(imageObject)
                .centerCrop().submit(256, 256).get()
            activityUiThread {
                v_image.setImageBitmap(currentImage)
            }
        }
    }

    override fun save() {
        if (!stateSaving) {
            stateSaving = true
            formValidate { status ->
                if (status) {
                    // Check Photo
                    if (currentImage != null) {
                        showLoading()
                        // With a new image the row is saved together with the bitmap, whether or
                        // not the text fields differ.
                        mCategoryService.save(row, currentImage!!) {
                            hideLoading()
                            finishWithSaveChange(true)
                        }
                    } else {
                        // Works because formValidate has already written the trimmed form values
                        // into row, so editing "Drinks" to "Snacks" changes the hash while
                        // retyping "Drinks " (trimmed back to the original) does not, as far as
                        // CategoryRow's hashCode reflects its data.
                        if (isDataChanged()) {
                            showLoading()
                            mCategoryService.save(row) {
                                hideLoading()
                                finishWithSaveChange(true)
                            }
                        } else {
                            // Nothing changed, so the caller is told no write happened.
                            finishWithSaveChange(false)
                        }
                    }
                } else
                    stateSaving = false
            }
        }
    }

    override fun isDataChanged(): Boolean {
        return rowHash != row.hashCode()
    }

    override fun finishWithSaveChange(saveChange: Boolean) {
        // Reuses the launching intent as the result, so the caller gets its original extras plus
        // "save_change".
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun setInputData() {
        v_name.setText(row.data.name)
        v_desc.setText(row.data.desc)
    }

    override fun formValidate(function: (Boolean) -> Unit) {
        var chkStatus = true
        // Writing the trimmed text back lets the user see what will be stored.
        v_name.setText(v_name.text.toString().trim())
        row.data.name = v_name.text.toString()
        // A name of only spaces, e.g. "   ", trims to "" and fails here.
        if (row.data.name == "") {
            v_name.error = getString(R.string.is_not_empty)
            chkStatus = false
        } else
            v_name.error = null

        // The description is trimmed but never rejected, so it may be empty.
        v_desc.setText(v_desc.text.toString().trim())
        row.data.desc = v_desc.text.toString()

        function(chkStatus)
    }

    override fun delete() {
        // Kept in a field so the confirm listener below can dismiss the same dialog.
        deleteDialog = SweetAlertDialog(this@CategoryInputActivity, SweetAlertDialog.ERROR_TYPE)
            .setTitleText(getString(R.string.delete_this_category))
            .setContentText(getString(R.string.do_you_want_to_delete_this_item))
            .setConfirmText(getString(R.string.yes_delete_it))
            .setCancelText(getString(R.string.no))
            .setConfirmClickListener {
                deleteDialog.dismiss()
                showLoading()
                mCategoryService.delete(row) {
                    hideLoading()
                    finishWithSaveChange(true)
                }
            }
        deleteDialog.show()
        // Buttons are restyled after show() so the dialog's content views exist for findViewById.
        deleteDialog.findViewById<Button>(R.id.cancel_button)
            .setBackgroundResource(R.drawable.green_button_background)
        deleteDialog.findViewById<Button>(R.id.confirm_button)
            .setBackgroundResource(R.drawable.red_button_background)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request codes ACTION_GET_CAMERA_IMAGE and ACTION_GET_GALLERY_IMAGE must match those used in initSelectImage.
            RequestCode.ACTION_GET_CAMERA_IMAGE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A camera capture started without an output URI returns a small Bitmap under
                    // the "data" extra; anything else is ignored.
                    if (data != null) {
                        (data.extras?.get("data") as? Bitmap)?.let { anyToImageView(it) }
                    }
                }
            }
            RequestCode.ACTION_GET_GALLERY_IMAGE -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The gallery pick comes back as a content Uri in data.data.
                        val selectedImage = data.data as Uri
                        anyToImageView(selectedImage)
                    }
                }
            }
        }
        // Every request code also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.category_input, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Delete is reachable only from this menu item, which opens a confirmation dialog
            // before anything is removed.
            R.id.menu_delete -> {
                delete()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
