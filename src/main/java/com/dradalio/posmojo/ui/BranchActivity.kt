/*
 * Edits the current branch's settings. initApp loads the branch row for appSetting.branchId
 * through BranchService, and setInputData fills the form from it. On save, formValidate copies the
 * form back into that same row, and then BranchService.save uploads it with any newly picked logo
 * bitmap. The shared row field is lateinit, so save and formValidate depend on the getById
 * callback having run first. A logo comes from the camera or gallery through DialogSelectImage and
 * onActivityResult, and is scaled off the UI thread into currentImage.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.ArrayAdapter

import com.bumptech.glide.Glide
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.DialogSelectImage
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BranchService
import com.dradalio.posmojo.firebase.pojo.BranchRow
import com.dradalio.posmojo.statics.CashierMode
import com.dradalio.posmojo.statics.Currency
import com.dradalio.posmojo.statics.RequestCode

import kotlinx.android.synthetic.main.activity_branch.*

import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

class BranchActivity : BaseChildAuthActivity() {
    private lateinit var mDialogSelectImage: DialogSelectImage
    /**
     * Spinner positions map straight to indices of this list, so this order decides what each
     * position means; for example, position 1 is VND both when shown in setInputData and when
     * saved in formValidate.
     */
    private val currencyList: ArrayList<Currency> = arrayListOf(Currency.THB, Currency.VND, Currency.LAK, Currency.USD)
    /**
     * Same position-to-index rule as currencyList: position 2 stands for restaurant in both
     * directions.
     */
    private val cashierModeList: ArrayList<CashierMode> = arrayListOf(CashierMode.standard, CashierMode.bistro, CashierMode.restaurant)
    /**
     * Holds the last picked logo after scaling; it stays null when no new image was chosen and is
     * handed to BranchService.save as it is.
     */
    private var currentImage: Bitmap? = null
    /**
     * Guards save against running twice while a save is in flight; it is cleared only when
     * validation fails.
     */
    private var stateSaving = false
    private lateinit var mBannerAds: BannerAds
    private lateinit var dialogSecurityCode: DialogSecurityCode
    private lateinit var mBranchService: BranchService
    private lateinit var row: BranchRow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_branch)
        setTitle(getString(R.string.branch_setting))

        initApp()

        // Only a sign-in fetches the owner user through appSetting.userIdOwner and sets up ads.
        setOnLoginStateChanged { signIn ->
            if (signIn) {
                // The security code dialog is built only once the owner's user record arrives, and
                // it gets save as its callback.
                mUserService.getUser(appSetting.userIdOwner!!) { user ->
                    dialogSecurityCode = DialogSecurityCode(this, user!!, { save() })
                }
                initAds()
            }

        }
    }

    /**
     * Buttons and spinners are wired before the branch is requested, so the spinners already have
     * adapters when setInputData selects items in them.
     */
    override fun initApp() {
        mBranchService = BranchService()

        initSelectImage()

        btn_back.setOnClickListener {
            finish()
        }
        btn_save.setOnClickListener {
            save()
        }
        v_image.setOnClickListener {
            selectImage()
        }

        createCurrencySpinner()
        createCashierModeSpinner()

        // row is assigned only in this callback; until it has run, save and formValidate have no
        // row to read.
        mBranchService.getById(appSetting.branchId) {
            row = it
            setInputData()
        }
    }

    fun initAds() {
        // The banner is created only when ads are not hidden for this user's uid, which is why the
        // isInitialized check below is needed.
        if(!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, findViewById(R.id.adView))
        }
        if (this::mBannerAds.isInitialized) {
            // Opening an ad removes the banner and calls hideAdsBannerToday on the app setting.
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    private fun createCurrencySpinner() {
        val spinnerArray: ArrayList<String?> = arrayListOf()
        currencyList.forEach {
            // Each entry reads the symbol, a dash, then the display name, in currencyList order.
            spinnerArray.add("${it.symbol} - ${it.displayName}")
        }
        val spinnerAdapter: ArrayAdapter<String?> = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, spinnerArray)
        spn_currency.adapter = spinnerAdapter
        spinnerAdapter.setDropDownViewResource(R.layout.dropdown_item_1line)
    }

    private fun createCashierModeSpinner() {
        val spinnerArray = cashierModeList.map{ it.getString(this) }
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, spinnerArray)
        spn_cashier_mode.adapter = spinnerAdapter
        spinnerAdapter.setDropDownViewResource(R.layout.dropdown_item_1line)
    }

    fun setInputData() {
        // The logo is loaded only for a non-empty, non-null URL, with img_box shown while Glide
        // fetches it.
        if (row.data.bill_logo_url != "" && row.data.bill_logo_url != null) {
            Log.d(getTag(), "load image OK")
            Glide.with(this)
                .load(row.data.bill_logo_url)
                .placeholder(R.drawable.img_box)
                .into(v_image)
        }
        v_name.setText(row.data.name)
        v_address.setText(row.data.address)
        v_phone_number.setText(row.data.phone_number)
        v_tax_id.setText(row.data.tax_id)
        v_footer.setText(row.data.bill_footer)
        v_percent_of_cost.setText(row.data.percent_of_cost.toString())
        // indexOfFirst returns -1 when the stored value is not in the list; otherwise the index
        // equals the spinner position.
        spn_currency.setSelection(currencyList.indexOfFirst({c -> c == row.data.default_currency}))
        spn_cashier_mode.setSelection(cashierModeList.indexOfFirst({c -> c == row.data.cashier_mode}))
        sw_num_pad_enable.isChecked = row.data.num_pad_enable
        sw_promotion_enable.isChecked = row.data.promotion_enable
        sw_shift_sales_enable.isChecked = row.data.shift_sales_enable
        sw_officer_name_enable.isChecked = row.data.bill_officer_name_enable
        sw_bill_logo_enable.isChecked = row.data.bill_logo_enable
        sw_summary_item_enable.isChecked = row.data.summary_item_enable
        // With an active subscription, the three paid switches mirror the stored values and stay
        // editable.
        if(!appSetting.isSubscriptionExpired()) {
            sw_show_stock_cashier_enable.isChecked = row.data.show_stock_cashier_enable
            sw_show_stock_cashier_enable.isEnabled = true
            sw_can_discount_enable.isChecked = row.data.can_discount_enable
            sw_can_discount_enable.isEnabled = true
            sw_wholesale_enable.isChecked = row.data.wholesale_enable
            sw_wholesale_enable.isEnabled = true
        } else {
            // Free branch
            sw_show_stock_cashier_enable.isChecked = false
            // When the subscription has expired, the switches are forced and locked: stock display
            // off, discount on, wholesale off. formValidate then copies these forced values into
            // the row on save.
            sw_show_stock_cashier_enable.isEnabled = false
            sw_can_discount_enable.isChecked = true
            sw_can_discount_enable.isEnabled = false
            sw_wholesale_enable.isChecked = false
            sw_wholesale_enable.isEnabled = false
        }
    }

    private fun initSelectImage() {

        // The camera and gallery choices start activities with distinct request codes that
        // onActivityResult tells apart.
        mDialogSelectImage = DialogSelectImage(this, object : DialogSelectImage.OnButtonClick {
            override fun clickCamera() {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                startActivityForResult(intent, RequestCode.ACTION_GET_CAMERA_IMAGE)
            }

            override fun clickGallery() {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                startActivityForResult(intent, RequestCode.ACTION_GET_GALLERY_IMAGE)
            }
        })

    }

    private fun selectImage() {
        mDialogSelectImage.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request codes match those passed to startActivityForResult in initSelectImage: ACTION_GET_GALLERY_IMAGE
            // is the gallery, ACTION_GET_CAMERA_IMAGE the camera.
            RequestCode.ACTION_GET_GALLERY_IMAGE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The gallery result carries the picked content Uri in data.data.
                    val selectedImageUri = data.data as Uri
                    anyToImageView(selectedImageUri)
                }
            }
            RequestCode.ACTION_GET_CAMERA_IMAGE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The camera result here is the bitmap in the data extra; a missing or
                    // non-Bitmap extra is skipped through the safe cast.
                    val selectedImage = data.extras?.get("data") as? Bitmap
                    selectedImage?.let { anyToImageView(it) }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun anyToImageView(imageObject: Any) {
        // Glide's submit().get() blocks until the bitmap is ready, so it runs inside doAsync. The
        // image is centre-cropped to 256 by 256, and only then shown on the UI thread.
        doAsync {
            currentImage = Glide
                    .with(applicationContext).asBitmap()
                    .load(imageObject)
                    .centerCrop().submit(256, 256).get()
            activityUiThread {
                v_image.setImageBitmap(currentImage)
            }
        }
    }

    fun save() {
        // A tap while a save is in flight is ignored.
        if(!stateSaving) {
            stateSaving = true
            // formValidate calls back synchronously. When the form is valid, the branch is saved,
            // the returned branch is synced into appSetting, and the activity finishes with an OK
            // result.
            formValidate {
                if(it) {
                    showLoading()
                    // Storage path for the branch: for example, row id abc gives branch/abc.
                    val dir_link = "branch/${row.id}"
                    mBranchService.save(row, currentImage, dir_link) {
                        appSetting.syncBranch(it)
                        hideLoading()
                        finishResultOk()
                    }
                }
                else {
                    // Only a failed validation clears the flag, so the user can correct the form
                    // and save again.
                    stateSaving = false
                }
            }
        }
    }

    /**
     * Copies every input into row.data, trimming each text field and writing the trimmed text back
     * into the view, then reports validity through the callback. Only an empty name makes the form
     * invalid.
     */
    fun formValidate(callback: (isValid: Boolean) -> Unit) {
        var isValid: Boolean = true

        v_name.run {
            val result = this.text.toString().trim()
            this.setText(result)
            row.data.name = result
            // A name of only spaces trims to empty, so it also fails here.
            if(result == "") {
                this.error = ""
                isValid = false
            }
            else {
                this.error = null
            }
        }

        v_address.run {
            val result = this.text.toString().trim()
            this.setText(result)
            row.data.address = result
        }

        v_address.run {
            val result = this.text.toString().trim()
            this.setText(result)
            row.data.address = result
        }

        v_phone_number.run {
            val result = this.text.toString().trim()
            this.setText(result)
            row.data.phone_number = result
        }

        v_tax_id.run {
            val result = this.text.toString().trim()
            this.setText(result)
            row.data.tax_id = result
        }

        v_footer.run {
            val result = this.text.toString().trim()
            this.setText(result)
            row.data.bill_footer = result
        }

        v_percent_of_cost.run {
            val result = this.text.toString()
            // A blank cost percent is stored as 0 and shown as 0; other text is parsed with toInt,
            // so "35" gives 35.
            if(result.isBlank()) {
                v_percent_of_cost.setText("0")
                row.data.percent_of_cost = 0
            }
            else {
                row.data.percent_of_cost = result.toInt()
            }
        }

        spn_currency.run {
            // Position -1 means nothing is selected, which leaves the stored currency as it was.
            if(this.selectedItemPosition > -1) {
                row.data.default_currency = currencyList[this.selectedItemPosition]
            }
        }

        sw_num_pad_enable.run {
            row.data.num_pad_enable = this.isChecked
        }

        spn_cashier_mode.run {
            // The selected position indexes cashierModeList directly.
            row.data.cashier_mode = cashierModeList[this.selectedItemPosition]
        }

        sw_promotion_enable.run {
            row.data.promotion_enable = this.isChecked
        }

        sw_shift_sales_enable.run {
            row.data.shift_sales_enable = this.isChecked
        }

        sw_wholesale_enable.run {
            row.data.wholesale_enable = this.isChecked
        }

        sw_show_stock_cashier_enable.run {
            row.data.show_stock_cashier_enable = this.isChecked
        }

        sw_can_discount_enable.run {
            row.data.can_discount_enable = this.isChecked
        }

        sw_officer_name_enable.run {
            row.data.bill_officer_name_enable = this.isChecked
        }

        sw_bill_logo_enable.run {
            row.data.bill_logo_enable = this.isChecked
        }

        sw_summary_item_enable.run {
            row.data.summary_item_enable = this.isChecked
        }

        // The callback fires once, after all fields are copied, whether the form is valid or not.
        callback(isValid)
    }
}
