/*
 * Lets the user edit one reward record passed in through the intent, then validates it and saves
 * or deletes it through RewardService. initApp reads the row and records its hash, setInputData
 * fills the views and date pickers, and save runs formValidate, which copies the view values back
 * into the row before choosing how to persist it. The optional picked image goes through
 * onActivityResult into anyToImageView, which stores it in currentImage for save to upload. Banner
 * ads are set up only once the login-state callback fires.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.toForTextInput
import com.dradalio.base.toHumanDate
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.DialogSelectImage
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.RewardService
import com.dradalio.posmojo.firebase.pojo.RewardRow
import com.dradalio.posmojo.statics.RequestCode

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_reward_input.*

import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

class RewardInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {

    lateinit var row: RewardRow
    lateinit var mRewardService: RewardService
    /**
     * Set by save while a save is in progress, so repeated taps on the save button are ignored; it
     * is cleared only when validation fails.
     */
    var lockForm = false
    /**
     * Hash of the row taken in initApp before any edits, so save can tell whether the row changed.
     */
    var rowHash = 0
    private lateinit var mDialogSelectImage: DialogSelectImage
    private lateinit var mStartDatePickerDialog: DatePickerDialog
    private lateinit var mEndDatePickerDialog: DatePickerDialog
    var currentImage: Bitmap? = null
    private var startCalendar: Calendar = Calendar.getInstance()
    private var endCalendar: Calendar = Calendar.getInstance()
    lateinit var mBannerAds: BannerAds
    override fun isDataChanged(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_input)
        title = getString(R.string.reward)
        initApp()
        setOnLoginStateChanged { initAds() }
    }

    override fun initApp() {
        // Requires the "object_row" extra; a missing extra throws at the !! here. The hash is
        // captured before setInputData or formValidate touch the row.
        intent.getParcelableExtra<RewardRow>("object_row").let { row = it!!;rowHash = it.hashCode();it }
        mRewardService = RewardService(appSetting.businessId, appSetting.branchId)
        btn_back.setOnClickListener { finish() }
        btn_save.setOnClickListener { save() }
        initSelectImage()
        setInputData()
    }

    private fun initAds() {
        // mBannerAds is created only when the banner is not hidden for this user, so the
        // isInitialized check below skips all ad setup otherwise.
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) mBannerAds = BannerAds(this, adView)
        if (::mBannerAds.isInitialized) mBannerAds.apply {
            // Opening an ad removes the banner and hides it for the rest of the day.
            setOnAdOpened {
                removeAds()
                appSetting.hideAdsBannerToday()
            }
            loadAds()
        }
    }

    private fun initSelectImage() {
        mDialogSelectImage = DialogSelectImage(this, object : DialogSelectImage.OnButtonClick {
            override fun clickCamera() {
                val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // No EXTRA_OUTPUT is given, so the camera returns a small bitmap in the result
                // extras under "data". See the ACTION_GET_CAMERA_IMAGE branch.
                startActivityForResult(camera, RequestCode.ACTION_GET_CAMERA_IMAGE)
            }

            override fun clickGallery() {
                val pictureActionIntent = Intent(Intent.ACTION_GET_CONTENT)
                pictureActionIntent.type = "image/*"
                startActivityForResult(pictureActionIntent, RequestCode.ACTION_GET_GALLERY_IMAGE)
            }

        })

        v_image.setOnClickListener {
            selectImage()
        }
    }

    private fun selectImage() {
        mDialogSelectImage.show()
    }

    private fun anyToImageView(imageObject: Any) {
        doAsync {
            // Runs on the doAsync background thread because get() blocks until Glide has loaded
            // the image, centre-cropped to 400 by 226 pixels; the result is the bitmap save later
            // uploads.
            currentImage = Glide.with(applicationContext).asBitmap()
                    .load(imageObject)
                    .centerCrop()
                    .submit(400, 226).get()

            activityUiThread {
                v_image.setImageBitmap(currentImage)
            }
        }
    }

    private fun initDatePicker() {
        // When a date is missing, the calendar starts at today only to seed the picker; the row
        // field stays null until the user picks a date, so validation fails until both dates are
        // set.
        if (row.data.start_at != null) {
            startCalendar.time = row.data.start_at!!
            v_start_at.text = row.data.start_at!!.toHumanDate()
        } else {
            startCalendar.time = DateTimeUtils.getAbsoluteToDayDate()
        }
        // The dialog's initial year, month and day are read from the calendar once, at
        // construction.
        mStartDatePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            startCalendar.time = DateTimeUtils.getAbsoluteDate(year, monthOfYear, dayOfMonth)!!
            row.data.start_at = startCalendar.time
            updateDate(v_start_at, startCalendar)
        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH))

        v_start_at.setOnClickListener {
            mStartDatePickerDialog.show()
        }

        if (row.data.end_at != null) {
            endCalendar.time = row.data.end_at!!
            v_end_at.text = row.data.end_at!!.toHumanDate()
        } else {
            endCalendar.time = DateTimeUtils.getAbsoluteToDayDate()
        }
        mEndDatePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            endCalendar.time = DateTimeUtils.getAbsoluteDate(year, monthOfYear, dayOfMonth)!!
            row.data.end_at = endCalendar.time
            updateDate(v_end_at, endCalendar)
        }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH))

        v_end_at.setOnClickListener {
            mEndDatePickerDialog.show()
        }
    }

    private fun updateDate(textView: TextView, calendar: Calendar) {
        textView.text = calendar.time.toHumanDate()
        // Clears the range error shown by formValidate as soon as either date is picked.
        v_select_date.error = null
    }

    override fun save() {
        if (!lockForm) {
            showLoading()
            lockForm = true
            // Validation writes the view values into row before the callback, so the hash
            // comparison below sees the edited data.
            formValidate {
                when {
                    it -> {
                        when {
                            // A picked image always goes through saveWithImage, even if the other
                            // fields are unchanged; with no image and an unchanged hash, the
                            // activity just finishes with RESULT_OK and the service is not called.
                            currentImage != null -> mRewardService.saveWithImage(row, currentImage!!) { finishWithSaveChange(false) }
                            rowHash != row.hashCode() -> mRewardService.save(row) { finishWithSaveChange(false) }
                            else -> finishResultOk()
                        }
                    }
                    else -> {
                        // Unlocks the form only on failure; on success the activity finishes.
                        lockForm = false
                        hideLoading()
                    }
                }
            }

        }
    }

    override fun delete() {
        // The service is called only after the user confirms in the dialog.
        ConfirmDeleteDialog(this) {
            showLoading()
            mRewardService.delete(row) {
                hideLoading();finishWithSaveChange(false)
            }
        }.show()
    }

    override fun finishWithSaveChange(isDeleteItem: Boolean) {
        // Returns the launching intent itself, with the "save_change" flag set, as the result.
        intent.putExtra("save_change", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun setInputData() {
        Glide.with(applicationContext)
                .load(row.data.image_intro_url)
                .placeholder(R.drawable.reward_intro)
                .into(v_image)
        v_name.setText(row.data.name)
        v_desc.setText(row.data.desc)
        v_points.setText(row.data.points.toForTextInput())
        initDatePicker()
        // The listener is attached before isChecked is set, so the assignment below also fires it
        // and writes the value back into row.
        sw_active.setOnCheckedChangeListener { _, b ->
            row.data.on_active = b
        }
        // A new or unset reward defaults to active.
        if (row.data.on_active == null) row.data.on_active = true
        sw_active.isChecked = row.data.on_active ?: false
    }

    override fun formValidate(function: (Boolean) -> Unit) {
        var r = true
        row.data.name = v_name.text.toString().trim()
        if (row.data.name!!.isBlank()) {
            v_name.error = getString(R.string.is_not_empty);r = false
        } else v_name.error = null

        row.data.desc = v_desc.text.toString().trim()

        // Blank or non-numeric input becomes 0.0, for example "abc" gives 0.0 and "12.5" gives
        // 12.5; zero is then rejected below.
        row.data.points = if (v_points.text.toString().isBlank()) 0.0 else (v_points.text.toString().toDoubleOrNull() ?: 0.0)
        if (row.data.points == 0.0) {
            v_points.error = "ต้องมีค่ามากกว่า 0";r = false
        } else v_points.error = null

        // Both dates are required and the start must not be after the end; equal dates pass, for
        // example a start and end on the same day.
        if (row.data.start_at != null) {
            if (row.data.end_at != null) {
                if (row.data.start_at!!.after(row.data.end_at)) {
                    v_select_date.error = "ช่วงเวลาไม่ถูกต้อง"
                    r = false
                } else v_select_date.error = null
            } else {
                v_select_date.error = "โปรดใส่ช่วงเวลา"
                r = false
            }
        } else {
            v_select_date.error = "โปรดใส่ช่วงเวลา"
            r = false
        }

        // Every check runs before the callback, so all field errors are shown together rather than
        // stopping at the first one.
        function(r)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // ACTION_GET_GALLERY_IMAGE is the gallery pick, whose result carries a content Uri. ACTION_GET_CAMERA_IMAGE is the camera,
            // whose result carries a thumbnail Bitmap.
            RequestCode.ACTION_GET_GALLERY_IMAGE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    anyToImageView(data.data as Uri)
                }
            }
            RequestCode.ACTION_GET_CAMERA_IMAGE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    (data.extras?.get("data") as? Bitmap)?.let { anyToImageView(it) }
                }
            }
        }
        // Forwards every request code to the superclass after the local handling.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The delete menu appears only for a row that already has an id, so a new, unsaved reward
        // cannot be deleted.
        if (row.id != null) menuInflater.inflate(R.menu.reward_input, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_delete -> {
                delete()
                true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }
}
