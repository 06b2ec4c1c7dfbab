/*
 * Edits one promotion that the caller passes in the intent. The user sets its name, description,
 * date range, active flag and promotion type, and either a number or a product list for the cause
 * side and for the perform side; the result is validated and saved through PromotionService.
 * initApp snapshots the incoming data, fills the inputs, starts an asynchronous product lookup for
 * the stored details and builds the type spinner. Products picked in ProductActivity come back
 * through onActivityResult into productRowsCause or productRowsPerform, and renderProduct redraws
 * each list. The promotion type's slug, split on "_", decides which cards are visible and what
 * validation requires. save runs formValidate, which ends in an asynchronous duplicate-name check,
 * and writes only when row.data differs from the snapshot.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.bumptech.glide.Glide
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.toForTextInput
import com.dradalio.base.toForTextView
import com.dradalio.base.toHumanDate
import com.dradalio.libs.BarcodeUtils
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ProductService
import com.dradalio.posmojo.firebase.PromotionService
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.firebase.pojo.Promotion
import com.dradalio.posmojo.firebase.pojo.PromotionRow
import com.dradalio.posmojo.statics.RequestCode

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_promotion_input.*
import kotlinx.android.synthetic.main.item_promotion_input.view.*

import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

class PromotionInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {
    lateinit var mPromotionService: PromotionService
    private lateinit var mProductService: ProductService
    lateinit var deleteDialog: SweetAlertDialog
    /**
     * The promotion being edited. The date pickers, the active switch and the validation steps all
     * write straight into row.data, and dataIsChange compares it against rowDataOld.
     */
    lateinit var row: PromotionRow
    lateinit var mDialogPromotionProduct: DialogPromotionProduct

    private var currentImage: Bitmap? = null
    /**
     * Snapshot of row.data taken before any input is filled. dataIsChange compares against it to
     * decide whether save needs to call the service.
     */
    private lateinit var rowDataOld: Promotion
    private var isHidePromotionImage: Boolean = false
    private var stateSaving: Boolean = false
    private var startCalendar = Calendar.getInstance()
    private var endCalendar = Calendar.getInstance()
    private lateinit var mStartDatePickerDialog: DatePickerDialog
    private lateinit var mEndDatePickerDialog: DatePickerDialog
    private lateinit var promotionTypeSpinnerList: ArrayList<String>
    private lateinit var  mBarcodeUtils: BarcodeUtils

    /**
     * Products picked for the cause side, each with a quantity. They are loaded from cause_detail
     * in initProductRows, extended by picker results and turned back into cause_detail in
     * formValidate. productRowsPerform plays the same role for the perform side.
     */
    var productRowsCause = ArrayList<ProductRowQty>()
    var productRowsPerform = ArrayList<ProductRowQty>()

    lateinit var mBannerAds : BannerAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion_input)
        setTitle(getString(R.string.promotion))
        initApp()

        setOnLoginStateChanged {
            initAds()
        }
    }

    override fun initApp() {
        // The extra defaults to true when the caller did not set it.
        isHidePromotionImage = intent.getBooleanExtra("no_image", true)
        // The !! throws if the caller did not pass "object_row", so the activity cannot start
        // without a promotion row.
        row = intent.getParcelableExtra<PromotionRow>("object_row")!!
        Log.d("Promotion", "Promotion : ${row.data.toString()}")

        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        mPromotionService = PromotionService(appSetting.businessId, appSetting.branchId)
        mProductService = ProductService(appSetting.businessId, appSetting.branchId)
        // Taken before setInputData, so every value the inputs later write into row.data counts as
        // a change.
        rowDataOld = row.data.copy()

        // Must come after both services are created, because setInputData ends in initProductRows,
        // which queries mProductService.
        setInputData()

        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_save).setOnClickListener { save() }

        findViewById<Button>(R.id.btn_add_product_cause).setOnClickListener {
            startPromotionChooseActivity("cause")
        }
        findViewById<Button>(R.id.btn_add_product_perform).setOnClickListener {
            startPromotionChooseActivity("perform")
        }


        mBarcodeUtils = BarcodeUtils(this)

        // The label list must exist before the spinner adapter is built from it.
        initPromotionTypeList()
        createPromotionTypeSpinner()

        mDialogPromotionProduct = DialogPromotionProduct(this)
    }

    /**
     * Seeds each calendar with the stored date, or with today's date when none is stored, and
     * opens each dialog on that day. A picked date is converted with getAbsoluteDate, stored in
     * the calendar and in row.data, and shown in its label.
     */
    private fun initDatePicker(date: Date?, endDate: Date?) {
        if (date != null) {
            this.startCalendar.time = date
        } else {
            this.startCalendar.time = DateTimeUtils.getAbsoluteToDayDate()
        }

        mStartDatePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            this.startCalendar.time = DateTimeUtils.getAbsoluteDate(year, month, dayOfMonth)!!
            // Writing into row.data right away makes dataIsChange true and lets formValidate check
            // the new range.
            this.row.data.start_at = this.startCalendar.time
            updateDate(v_start_at, startCalendar)
        }, this.startCalendar.get(Calendar.YEAR), this.startCalendar.get(Calendar.MONTH), this.startCalendar.get(Calendar.DAY_OF_MONTH))

        findViewById<TextView>(R.id.v_start_at).setOnClickListener {
            mStartDatePickerDialog.show()
        }

        if (endDate != null) {
            this.endCalendar.time = endDate
        } else {
            this.endCalendar.time = DateTimeUtils.getAbsoluteToDayDate()
        }

        mEndDatePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            this.endCalendar.time = DateTimeUtils.getAbsoluteDate(year, month, dayOfMonth)!!
            this.row.data.end_at = this.endCalendar.time
            updateDate(v_end_at, endCalendar)
        }, this.endCalendar.get(Calendar.YEAR), this.endCalendar.get(Calendar.MONTH), this.endCalendar.get(Calendar.DAY_OF_MONTH))

        findViewById<TextView>(R.id.v_end_at) .setOnClickListener {
            mEndDatePickerDialog.show()
        }
    }

    /**
     * Also clears the range error that formValidate puts on v_select_date, because either date may
     * have just fixed it.
     */
    private fun updateDate(textView: TextView, calendar: Calendar) {
        textView.text = calendar.time.toHumanDate()
        //Clear Error
        v_select_date.error = null
    }


    /**
     * Runs from the login-state callback because it needs mFirebaseUser.uid. The banner is created
     * only when appSetting does not hide it for this uid, and the isInitialized check skips the
     * rest otherwise. Opening an ad removes the banner and hides it for the rest of the day.
     */
    private fun initAds() {
        val uid = mFirebaseUser.uid

        if (!appSetting.isHideAdsBanner(uid)) {
            mBannerAds = BannerAds(this, adView)
        }

        if (this::mBannerAds.isInitialized) {
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }


    fun onPromotionTypeChange(promotionType: Promotion.PromotionType) {
        setInputForPromotionTypeChange(promotionType)
    }

    /**
     * Reads the slug's parts by position. The first part sets the cause card, the second sets the
     * perform card, and the third is read only when the perform side takes a number. For example,
     * parts [p, v, p] would show the cause product list, the perform number field and the
     * percentage hint.
     */
    private fun setInputForPromotionTypeChange(promotionType: Promotion.PromotionType) {
        val slug = promotionType.slug.split("_")

        //1.Cause
        if (slug[0] == "p") {
            v_volume_cause_card.visibility = View.GONE
            v_product_cause_card.visibility = View.VISIBLE
            // Redraws the list, because the card may have been hidden while rows were added or
            // loaded.
            product_cause_wrapper.renderProduct(productRowsCause)
        } else {
            v_volume_cause_card.visibility = View.VISIBLE
            v_product_cause_card.visibility = View.GONE
        }

        //2.Perform
        if (slug[1] == "p") {
            v_volume_perform_card.visibility = View.GONE
            v_product_perform_card.visibility = View.VISIBLE
            product_perform_wrapper.renderProduct(productRowsPerform)
        } else {
            v_volume_perform_card.visibility = View.VISIBLE
            v_product_perform_card.visibility = View.GONE

            //Change Label for Perform Promotion type
            if (slug[2] == "p") {
                // Percentage input: whole numbers of at most two digits, so 0 to 99.
                v_volume_perform_layout.hint = "ส่วนลดเป็น %"
                v_volume_perform.inputType = InputType.TYPE_CLASS_NUMBER
                v_volume_perform.filters = arrayOf(InputFilter.LengthFilter(2))
            } else {
                // Amount input: decimals are allowed, up to four characters, for example "99.5" or
                // "1000".
                v_volume_perform_layout.hint = "ส่วนลดเป็นจำนวนเงิน"
                v_volume_perform.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                v_volume_perform.filters = arrayOf(InputFilter.LengthFilter(4))
            }
        }
    }

    /**
     * The request code tells onActivityResult which list receives the picked product.
     * ProductActivity is opened in picker mode.
     */
    private fun startPromotionChooseActivity(type: String) {
        val intentRc = if (type == "perform") RequestCode.PRODUCT_PICKER_ACTIVITY_PERFORM else RequestCode.PRODUCT_PICKER_ACTIVITY_CAUSE
        startActivityForResult(Intent(this, ProductActivity::class.java).putExtra("activity_mode", ActivityMode.picker.name), intentRc)
    }

    /**
     * Ignores a product whose id is already in the list. A new product starts with quantity 1.0,
     * and the wrapper is redrawn only when something was added.
     */
    private fun addProduct(row: ProductRow, productRowsQty: ArrayList<ProductRowQty>, productWrapper: LinearLayout) {
        val find = productRowsQty.find { b -> b.productRow.id == row.id }
        if (find == null) {
            productRowsQty.add(ProductRowQty(row, 1.0))
            productWrapper.renderProduct(productRowsQty)
        }
    }

    /**
     * A picked product with its quantity; the edit dialog returns one of these to replace a list
     * entry.
     */
    data class ProductRowQty(var productRow: ProductRow, var qty: Double)

    /**
     * Rebuilds every child view from rows on each call. The delete and edit handlers capture the
     * position i, so every change to rows must be followed by another renderProduct call to keep
     * the positions in line with the list.
     */
    fun LinearLayout.renderProduct(rows: ArrayList<ProductRowQty>) {
        val vRoot = this
        vRoot.removeAllViews()

        val layoutInflater: LayoutInflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val viewList = ArrayList<View>()
        for (i in rows.indices) {
            val view = layoutInflater.inflate(R.layout.item_promotion_input, null)
            view.v_product_name.text = rows[i].productRow.data.name
            view.v_qty.text = rows[i].qty.toForTextView()

            // Delete
            view.findViewById<AppCompatImageView>(R.id.btn_delete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Removes by position, then redraws so the handlers of the remaining items get
                    // their new indices.
                    rows.removeAt(i)
                    vRoot.renderProduct(rows)
                }
            })

            // Edit
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    mDialogPromotionProduct.show(rows[i],
                            doOnSubmit = { it ->

                                // Delete if qty is zero
                                if (it.qty == 0.0) {
                                    // A quantity of zero from the dialog removes the product; for
                                    // example, editing a row's 1.0 down to 0.0 drops it from the
                                    // list.
                                    rows.remove(rows[i])
                                } else {
                                    // Replaces the entry with the ProductRowQty that the dialog
                                    // returns.
                                    rows[i] = it
                                }

                                vRoot.renderProduct(rows)
                            })
                }
            })

            // Shows the img_box placeholder while Glide loads the product image.
            Glide.with(applicationContext).load(rows[i].productRow.data.image_url).placeholder(R.drawable.img_box).into(view.findViewById<ImageView>(R.id.v_product_image))
            viewList.add(view)
        }

        /**
         * Views are attached only after all of them are built.
         */
        for (j in 0..viewList.size - 1) {
            vRoot.addView(viewList[j])
        }
    }


    private fun initPromotionTypeList() {
        // Labels keep the order of Promotion.promotionTypeList, so a spinner position is also an
        // index into that list, both in onItemSelected and in validateByPromotionType.
        promotionTypeSpinnerList = ArrayList(Promotion.promotionTypeList.map { getString(it.descResourceId) })
    }

    private fun createPromotionTypeSpinner() {
        val myAdapter: ArrayAdapter<String>
        myAdapter = ArrayAdapter(baseContext, android.R.layout.simple_dropdown_item_1line, promotionTypeSpinnerList)
        myAdapter.setDropDownViewResource(R.layout.dropdown_item_1line)
        spn_promotion_type.adapter = myAdapter
        spn_promotion_type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // Any exception thrown while switching the cards is caught and ignored, so the
                // spinner still keeps the new selection.
                try {
                    onPromotionTypeChange(Promotion.promotionTypeList[position])
                } catch (e: Exception) {
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        // Preselects the stored type. The resulting selection reaches onItemSelected, which shows
        // the matching cards.
        val index = Promotion.promotionTypeList.indexOf(this.row.data.promotion_type)
        spn_promotion_type.setSelection(index)
    }

    /**
     * Clears the "empty" error that validateByPromotionType may have put on the title, then adds
     * the picked product to the matching list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {

            RequestCode.PRODUCT_PICKER_ACTIVITY_PERFORM -> {
                if (resultCode == RESULT_OK && data != null) {
                    val pRow = data.getParcelableExtra<ProductRow>("object_row")
                    if (pRow != null) {
                        product_perform_title.error = null
                        addProduct(pRow, productRowsPerform, product_perform_wrapper)
                    }
                }
            }

            RequestCode.PRODUCT_PICKER_ACTIVITY_CAUSE -> {
                if (resultCode == RESULT_OK && data != null) {
                    val pRow = data.getParcelableExtra<ProductRow>("object_row")
                    if (pRow != null) {
                        product_cause_title.error = null
                        addProduct(pRow, productRowsCause, product_cause_wrapper)
                    }
                }
            }
        }
        // The base class is called after the picker results are handled, whatever the request
        // code.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Loads any source Glide accepts as a 256 by 256 center-cropped bitmap into currentImage. The
     * blocking get runs on the doAsync background thread; the UI-thread block is empty.
     */
    private fun anyToImageView(imageObject: Any) {
        doAsync {
            currentImage = Glide.with(applicationContext)
                    .asBitmap()
                    .load(imageObject).centerCrop().submit(256, 256)
                    .get()

            activityUiThread {
            }
        }
    }

    /**
     * Data class equality compares every property, so any edited field makes this true.
     */
    fun dataIsChange():Boolean {
        return (this.rowDataOld != this.row.data)
    }

    /**
     * Validation is asynchronous, so everything happens in its callback. A valid but unchanged
     * form finishes with finishResultOk and no service call. An invalid form stays open with its
     * field errors shown.
     */
    override fun save() {
        formValidate { bValid ->
            if (bValid) {
                if (dataIsChange()) {
                    showLoading()
                    // Once the service's callback runs, the activity closes with RESULT_OK.
                    mPromotionService.save(row, function = {
                        finishWithSaveChange(false)
                    })
                } else {
                    finishResultOk()
                }
            }
        }
    }

    /**
     * Used by both the save and the delete paths. It puts save_change = true into the intent,
     * returns it as RESULT_OK and closes.
     */
    override fun finishWithSaveChange(savedChange: Boolean) {
        intent.putExtra("save_change", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun isDataChanged(): Boolean {
        return true
    }

    /**
     * Copies the stored values into the inputs. Null dates and volumes leave their fields as the
     * layout defines them.
     */
    override fun setInputData() {
        v_name.setText(row.data.name)
        v_desc.setText(row.data.desc)

        row.data.start_at?.apply {
            v_start_at.text = this.toHumanDate()
        }

        row.data.end_at?.apply {
            v_end_at.text = this.toHumanDate()
        }

        // Runs after the labels are set. The pickers start from the stored dates, or from today's
        // date when a date is missing.
        initDatePicker(row.data.start_at, row.data.end_at)

        row.data.volume_cause?.apply {
            v_volume_cause.setText(this.toForTextInput())
        }

        row.data.volume_perform?.apply {
            v_volume_perform.setText(this.toForTextInput())
        }

        sw_active.setOnCheckedChangeListener { compoundButton, checked ->
            row.data.on_active = checked
        }

        // The listener is attached first, so setting the initial state also passes through it, and
        // a null on_active is written into row.data as false.
        sw_active.isChecked = row.data.on_active ?: false

        initProductRows()
    }

    /**
     * Collects the product ids of both detail lists without duplicates and fetches them in one
     * findAllByIds call. For example, cause details A, B and perform details B, C give ids [A, B,
     * C]. The lists are appended to and never cleared here, so this runs once, from setInputData.
     */
    private fun initProductRows() {
        showLoading()

        val productIds = ArrayList<String>()

        this.row.data.cause_detail?.forEach { productDetail ->
            productDetail.product_id?.apply {
                if (!productIds.contains(this)) {
                    productIds.add(this)
                }
            }
        }

        this.row.data.perform_detail?.forEach { productDetail ->
            productDetail.product_id?.apply {
                if (!productIds.contains(this)) {
                    productIds.add(this)
                }
            }
        }

        mProductService.findAllByIds(productIds, function = { rows ->
            hideLoading()

            this.row.data.cause_detail?.apply {
                for (i in 0..this.size - 1) {
                    // A detail whose product is missing from the result is skipped. A null
                    // quantity becomes 0.0.
                    val productRow = rows.find { it.id == this[i].product_id }
                    if (productRow != null) {
                        productRowsCause.add(ProductRowQty(productRow, this[i].qty ?: 0.0))
                    }
                }
            }

            this.row.data.perform_detail?.apply {
                for (i in 0..this.size - 1) {
                    val productRow = rows.find { it.id == this[i].product_id }
                    if (productRow != null) {
                        productRowsPerform.add(ProductRowQty(productRow, this[i].qty ?: 0.0))
                    }
                }
            }

            product_cause_wrapper.renderProduct(productRowsCause)
            product_perform_wrapper.renderProduct(productRowsPerform)
        })
    }

    /**
     * Trims the name and description and stores them in row.data, checks the date range and the
     * type-dependent inputs, and rebuilds both detail lists. runAfter is called only from the
     * duplicate-name callback, with the combined result.
     */
    override fun formValidate(runAfter: (Boolean) -> Unit) {
        var bValid = true

        v_name.setText(v_name.text.toString().trim())
        row.data.name = v_name.text.toString()

        if (row.data.name == "") {
            v_name.error = "โปรดใส่ข้อมูล"
            bValid = false
        } else {
            v_name.error = null
        }

        /* -- Description --*/
        v_desc.setText(v_desc.text.toString().trim())
        row.data.desc = v_desc.text.toString()

        if (row.data.start_at != null && row.data.end_at != null) {
            // A start after the end is rejected; equal dates pass.
            if (row.data.start_at!!.after(row.data.end_at)) {
                v_select_date.error = "ช่วงเวลาไม่ถูกต้อง"
                bValid = false
            } else {
                v_select_date.error = null
            }
        } else {
            v_select_date.error = "โปรดใส่ช่วงเวลา"
            bValid = false
        }

        // Short-circuits: when an earlier check has already failed, validateByPromotionType does
        // not run. promotion_type, the volumes and their field errors then keep their previous
        // values.
        bValid = bValid && validateByPromotionType()

        // Built after validateByPromotionType, so a side that takes a number, whose product list
        // was just cleared, stores an empty detail list.
        row.data.cause_detail = ArrayList<Promotion.PromotionDetail>(productRowsCause.map { Promotion.PromotionDetail(it.productRow.id, it.qty) })
        row.data.perform_detail = ArrayList<Promotion.PromotionDetail>(productRowsPerform.map { Promotion.PromotionDetail(it.productRow.id, it.qty) })

        // The duplicate check runs even when the form is already invalid. Its result can only turn
        // bValid to false.
        mPromotionService.checkDuplicateName(row) { hasDup ->
            if (hasDup) {
                v_name.error = "ซ้ำ"
                bValid = false
            }

            runAfter(bValid)
        }
    }

    /**
     * Stores the type selected in the spinner. For each side, it requires either a non-empty
     * product list or a number that is not zero, and clears the value the other mode would use.
     */
    private fun validateByPromotionType() : Boolean {
        var bValid = false

        //1.Cause - perform
        row.data.promotion_type = Promotion.promotionTypeList[spn_promotion_type.selectedItemPosition]

        // Starts as valid only when a type is set; otherwise the result stays false.
        if (this.row.data.promotion_type != null) {
            bValid = true

            val slug = row.data.promotion_type!!.slug.split("_")

            //1.Cause
            if (slug[0] == "p") {
                if (productRowsCause.size == 0) {
                    bValid = false
                    product_cause_title.error = "empty"
                } else {
                    product_cause_title.error = null
                }

                // A product-based cause carries no number, so any old volume is dropped.
                row.data.volume_cause = null

            } else {
                // Blank or unparsable text counts as "0" and fails the zero check. For example, "
                // 5 " becomes 5.0, is stored, and is written back to the field.
                val volumeCause = v_volume_cause.text.toString().trim().let {
                    if (it.isBlank() || it.toDoubleOrNull() == null) "0" else it
                }

                if (volumeCause.toDouble() == 0.0) {
                    bValid = false
                    v_volume_cause.error = "can not zero"
                } else {
                    v_volume_cause.error = null
                }

                row.data.volume_cause = volumeCause.toDouble()

                // A number-based cause drops any products picked earlier, so the products are lost
                // when the type is switched.
                productRowsCause.clear()
                v_volume_cause.setText(volumeCause.toDouble().toForTextInput())
            }

            // 2.Perform
            if (slug[1] == "p") {
                if (productRowsPerform.size == 0) {
                    bValid = false
                    product_perform_title.error = "empty"
                } else {
                    product_perform_title.error = null
                }

                row.data.volume_perform = null

            } else {
                val volumePerform = v_volume_perform.text.toString().trim().let {
                    if (it.isBlank() || it.toDoubleOrNull() == null) "0" else it
                }

                if (volumePerform.toDouble() == 0.0) {
                    bValid = false
                    v_volume_perform.error = "can not zero"
                } else {
                    v_volume_perform.error = null
                }

                row.data.volume_perform = volumePerform.toDouble()

                // Same rule for the perform side: its picked products are dropped when it takes a
                // number.
                productRowsPerform.clear()
                v_volume_perform.setText(volumePerform.toDouble().toForTextInput())
            }
        }

        return bValid
    }

    /**
     * Asks for confirmation first. On confirm, the promotion is deleted through the service, and
     * the activity closes through finishWithSaveChange.
     */
    override fun delete() {
        deleteDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.delete_this_promotion))
                .setContentText(getString(R.string.do_you_want_to_delete_this_item))
                .setConfirmText(getString(R.string.yes_delete_it))
                .setCancelText(getString(R.string.no))
                .setConfirmClickListener(object : SweetAlertDialog.OnSweetClickListener {
                    override fun onClick(sweetAlertDialog: SweetAlertDialog) {
                        deleteDialog.dismiss()
                        showLoading()
                        mPromotionService.delete(row, function = {
                            hideLoading()
                            finishWithSaveChange(false)
                        })
                    }
                })

        deleteDialog.show()
        // Button backgrounds are set after show(), once the dialog's views exist.
        deleteDialog.findViewById<Button>(R.id.cancel_button).setBackgroundResource(R.drawable.green_button_background)
        deleteDialog.findViewById<Button>(R.id.confirm_button).setBackgroundResource(R.drawable.red_button_background)
    }

    /**
     * Inflates the menu that holds the delete item handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.promotion_input, menu)
        return true
    }

    /**
     * The delete item opens the confirmation dialog; every other item goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_delete -> {
                this.delete()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
