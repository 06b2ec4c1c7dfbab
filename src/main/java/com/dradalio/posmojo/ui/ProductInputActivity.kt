/*
 * Edits one product, passed in as the parcelable extra "object_row", by binding its fields to
 * input views and writing them back into that same object on save. initApp reads the extras, wires
 * the buttons, creates the business/branch services and then starts async loads of categories and
 * item units; the item-unit load goes on to load ingredients, because ingredient rows show unit
 * names. Ingredients live in productRowsQty and are mirrored into row.data.ingredients, while
 * wholesale tiers are edited directly in row.data.price_q and redrawn by renderPriceQ. save passes
 * through formValidate, whose result arrives only after an async duplicate-name check.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.bumptech.glide.Glide
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextInput
import com.dradalio.base.toForTextView
import com.dradalio.base.toNumberOnInput
import com.dradalio.base.toQuantityText
import com.dradalio.libs.BarcodeUtils
import com.dradalio.libs.DialogSelectImage
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.CategoryService
import com.dradalio.posmojo.firebase.ItemUnitService
import com.dradalio.posmojo.firebase.ProductService
import com.dradalio.posmojo.firebase.pojo.CategoryRow
import com.dradalio.posmojo.firebase.pojo.ItemUnitRow
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.statics.CashierMode
import com.dradalio.posmojo.statics.RequestCode

import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.activity_product_input.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime

/**
 * Screen that edits a single ProductRow; picked images, scanned barcodes and picked ingredient
 * products come back through onActivityResult.
 */
class ProductInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface {
    private fun initApp2() {

    }

    /**
     * Pairs a picked ingredient product with its quantity; both fields are var so an entry can be
     * changed in place.
     */
    data class ProductRowQty(var productRow: ProductRow, var qty: Double)

    /**
     * The product being edited: every form field is copied into row.data, so this object is what
     * gets validated, saved or deleted.
     */
    lateinit var row: ProductRow
    /**
     * Hash of row taken right after loading; isDataChanged compares against it, so detection works
     * only as far as ProductRow.hashCode reflects its content.
     */
    private var rowHash: Int = 0
    private var isHideProductImage: Boolean = false
    lateinit var mProductService: ProductService
    /**
     * Working ingredient list shown in the ingredients card; syncToRowIngredients and formValidate
     * rebuild row.data.ingredients from it.
     */
    var productRowsQty: ArrayList<ProductRowQty> = arrayListOf()

    lateinit var mDialogProductIngredient: DialogProductIngredient
    lateinit var mDialogPriceQuantity: DialogPriceQuantity
    private lateinit var mCategoryService: CategoryService
    /**
     * Index-aligned with categorySpinnerList: spinner position i maps to allCategory[i] in
     * formValidate and createCategorySpinner.
     */
    private var allCategory = arrayListOf<CategoryRow>()
    private lateinit var categorySpinnerList: ArrayList<String>

    private lateinit var mItemUnitService: ItemUnitService
    private lateinit var itemUnitSpinnerList: ArrayList<String>
    /**
     * Same alignment with itemUnitSpinnerList; renderProduct also searches this list for
     * ingredient unit names.
     */
    private var allItemUnit = arrayListOf<ItemUnitRow>()

    /**
     * Last picked image after JPEG recompression, as shown in v_image.
     */
    var currentImage: Bitmap? = null
    lateinit var deleteDialog: SweetAlertDialog
    /**
     * Set true by save so repeated taps don't start a second validation; nothing in this class
     * sets it back to false.
     */
    var stateSaving: Boolean = false
    private lateinit var mDialogSelectImage: DialogSelectImage
    private lateinit var mBarcodeUtils: BarcodeUtils

    lateinit var mBannerAds: BannerAds
    private lateinit var mRewardedAds: RewardedAds
    private lateinit var mInterstitialAds: InterstitialAds

    /**
     * initApp runs at once, while initAds waits for the login-state callback because it reads
     * mFirebaseUser.uid.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_input)
        setTitle(getString(R.string.product))

        initApp()
        setOnLoginStateChanged { initAds(); initApp2() }
    }

    override fun initApp() {
        // Defaults to true, so the image view is hidden unless the caller passes false.
        isHideProductImage = intent.getBooleanExtra("no_image", true)
        // The non-null assertion throws if the activity is started without an "object_row" extra.
        row = intent.getParcelableExtra("object_row")!!
        // Captured before any field is normalized; trimming in formValidate can change row and so
        // make isDataChanged true.
        rowHash = row.hashCode()

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Input Image
        initSelectImage()

        // Input Data
        setInputData()

        // btn back
        btn_back.setOnClickListener {
            finish()
        }

        // btn save
        btn_save.setOnClickListener {
            save()
        }

        // share barcode
        mBarcodeUtils = BarcodeUtils(this)
        btn_download_barcode.setOnClickListener {
            mBarcodeUtils.shareBarcode(v_barcode.text.toString())
        }

        // select image from camera or gallery if v_image is clicked
        v_image.setOnClickListener {
            selectImage()
        }

        // scan barcode
        btn_barcode.setOnClickListener {
            // The result comes back under GENERAL_SCANNER_ACTIVITY, and its "code" extra is
            // written into v_barcode.
            startActivityForResult(Intent(applicationContext, GeneralScannerActivity::class.java), RequestCode.GENERAL_SCANNER_ACTIVITY)
        }

        // show image_url from server on start ( first time )
        if (row.data.image_url != "") row.data.image_url?.let {
            Glide.with(this).load(it)
                .placeholder(R.drawable.img_box)
                .into(v_image)
        }

        // Only the view is hidden; its click listener is still set.
        if (isHideProductImage) {
            v_image.visibility = View.GONE
        }

        // add ingredients
        if (appSetting.branchCashierMode == CashierMode.restaurant || appSetting.branchCashierMode == CashierMode.bistro) {
            btn_add_ingredient.setOnClickListener {
                startProductPickerActivity()
            }
            mDialogProductIngredient = DialogProductIngredient(this)
            v_ingredients_card.visibility = View.VISIBLE
        } else {
            v_ingredients_card.visibility = View.GONE
        }

        // Created whatever the wholesale setting, so openDialogPriceQuantity and the tier rows can
        // always use it.
        mDialogPriceQuantity = DialogPriceQuantity(this)
        btn_add_price_quantity.setOnClickListener {
            openDialogPriceQuantity()
        }

        mCategoryService = CategoryService(appSetting.businessId)
        mItemUnitService = ItemUnitService(appSetting.businessId)
        // The services must exist before initCategory, initItemUnit and the ingredient load, which
        // use these lateinit fields.
        mProductService = ProductService(appSetting.businessId, appSetting.branchId)

        // select category
        initCategory()

        // select item_unit
        initItemUnit()

        // price quantity
        initPriceQ()
    }

    /**
     * True once any field that feeds ProductRow.hashCode differs from its state when the screen
     * opened.
     */
    override fun isDataChanged(): Boolean {
        return rowHash != row.hashCode()
    }

    /**
     * Proposes the next wholesale tier: 10 more than the last tier's qty, at a price cut by 5% of
     * the base price with the fraction dropped. Example: price 99 gives 4.95, truncated to 4.0;
     * with no tiers the default is qty 10 at 95, and with a last tier of 10 at 95 it is qty 20 at
     * 91. last() is the highest qty because renderPriceQ keeps price_q sorted.
     */
    private fun openDialogPriceQuantity() {
        val priceBefore = row.data.price
        val discount = (priceBefore ?: 0.0) * 0.05
        val discountInt = discount.toInt().toDouble()

        var defaultPriceQ = Product.PriceQuantity(10.0, (row.data.price ?: 0.0) - discountInt)
        if (!row.data.price_q.isNullOrEmpty()) {
            defaultPriceQ = Product.PriceQuantity(10.0 + (row.data.price_q.last().qty ?: 0.0), (row.data.price_q.last().price ?: 0.0) - discountInt)
        }

        mDialogPriceQuantity.show(
            defaultPriceQ
        ) {
            // A tier with exactly the same qty (Double equality) gets the new price, so quantities
            // stay unique; otherwise the tier is appended and renderPriceQ re-sorts.
            val old = row.data.price_q.firstOrNull { p -> p.qty == it.qty }
            if (old != null) {
                old.price = it.price
            } else {
                row.data.price_q.add(it)
            }
            // resort
            renderPriceQ()
        }
    }

    /**
     * Excludes current ingredients and the product itself from the picker, so nothing can be added
     * twice or as its own ingredient. If ingredients or row.id is null, the assertion throws and
     * the list falls back to just row.id, which may be null. The picked product returns under
     * PRODUCT_ACTIVITY.
     */
    private fun startProductPickerActivity() {
        val ignoreIds = arrayListOf<String?>()
        try {
            row.data.ingredients!!.forEach { data -> data.product_id?.let { ignoreIds.add(it) } }
            ignoreIds.add(row.id!!)
        } catch (e: Exception) {
            ignoreIds.clear()
            ignoreIds.add(row.id)
        }

        Intent(this, ProductActivity::class.java).apply {
            putExtra("ignore_ids", ignoreIds)
            putExtra("activity_mode", ActivityMode.picker.toString())
            startActivityForResult(this, RequestCode.PRODUCT_ACTIVITY)
        }
    }

    /**
     * Ad objects are created only when the banner is not hidden for this user; the isInitialized
     * check keeps the later calls off an uncreated field.
     */
    private fun initAds() {
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, adView)
            mRewardedAds = RewardedAds(this)
            mInterstitialAds = InterstitialAds(this)
        }

        if (this::mBannerAds.isInitialized) {
            // Opening the banner removes it and hides banners for the rest of the day.
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    private fun initSelectImage() {
        mDialogSelectImage = DialogSelectImage(this, object : DialogSelectImage.OnButtonClick {
            // ACTION_IMAGE_CAPTURE without an output Uri returns a small bitmap in the result's
            // "data" extra, which onActivityResult reads.
            override fun clickCamera() {
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), RequestCode.ACTION_GET_CAMERA_IMAGE)
            }

            override fun clickGallery() {
                // Gallery picks come back as a content Uri in data.data.
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    startActivityForResult(this, RequestCode.ACTION_GET_GALLERY_IMAGE)
                }
            }
        })
    }

    private fun selectImage() {
        mDialogSelectImage.show()
    }

    /**
     * Loads only while the list is empty; null names become "" so spinner positions stay aligned
     * with allCategory.
     */
    private fun initCategory() {
        if (allCategory.size == 0) {
            mCategoryService.findAll {
                allCategory = it
                categorySpinnerList = arrayListOf()
                allCategory.forEach {
                    categorySpinnerList.add(it.data.name ?: "")
                }

                createCategorySpinner()
            }
        }
    }

    /**
     * Ingredients load only after units are known, since renderProduct looks up unit names in
     * allItemUnit; when units are already cached the else branch loads ingredients at once.
     */
    private fun initItemUnit() {
        if (allItemUnit.size == 0) {
            mItemUnitService.findAll {
                allItemUnit = it

                itemUnitSpinnerList = arrayListOf()
                allItemUnit.forEach {
                    itemUnitSpinnerList.add(it.data.name ?: "")
                }

                createItemUnitSpinner()
                initIngredients()
            }
        } else {
            initIngredients()
        }
    }

    /**
     * Runs only in bistro and restaurant modes. It collects ingredient ids not yet in
     * productRowsQty; if there are any, it fetches those products and rebuilds productRowsQty in
     * row.data.ingredients order, dropping ingredients whose product was not returned and treating
     * a null qty as 0. Each path ends with hideLoading.
     */
    private fun initIngredients() {
        if (appSetting.branchCashierMode == CashierMode.bistro
            || appSetting.branchCashierMode == CashierMode.restaurant
        ) {
            showLoading()
            val productIds = arrayListOf<String>()
            row.data.ingredients?.let {
                if (it.isNotEmpty()) {
                    it.forEach { ingredient ->
                        val exist = productRowsQty.firstOrNull { p -> p.productRow.id == ingredient.product_id }
                        val productId = if (exist != null) {
                            null
                        } else ingredient.product_id
                        if (productId != null) productIds.add(productId)
                    }
                }
            }

            if (productIds.size > 0) {
                mProductService.findAllByIds(productIds) { productRows ->

                    hideLoading()
                    productRowsQty = row.data.ingredients?.mapNotNull { ingredient ->
                        productRows.firstOrNull { row -> row.id == ingredient.product_id }?.let {
                            ProductRowQty(it, ingredient.qty ?: 0.0)
                        }
                    } as ArrayList<ProductRowQty>

                    renderProduct()
                }
            } else {
                hideLoading()
                renderProduct()
            }
        }
    }

    /**
     * The switch and tier card appear only when the branch enables wholesale; otherwise both stay
     * hidden whatever row.data.wholesale_enable holds.
     */
    private fun initPriceQ() {
        if (appSetting.branchWholesaleEnable) {
            sw_wholesale_enable.visibility = View.VISIBLE
            sw_wholesale_enable.setOnCheckedChangeListener { _, isChecked ->
                row.data.wholesale_enable = isChecked

                updateWholesaleEnable()
            }

            // setInputData set the switch state before this listener existed, so the card's first
            // state has to be applied by hand.
            updateWholesaleEnable()
        } else {
            sw_wholesale_enable.visibility = View.GONE
            v_price_quantity_card.visibility = View.GONE
        }
    }

    private fun updateWholesaleEnable() {
        if (row.data.wholesale_enable) {
            v_price_quantity_card.visibility = View.VISIBLE
            renderPriceQ()
        } else {
            v_price_quantity_card.visibility = View.GONE
        }
    }

    /**
     * Rebuilds all tier rows sorted by ascending qty. Delete and edit closures capture index i of
     * that sorted list; each action re-renders so the indices are fresh again. An edit replaces
     * the whole tier at i without merging equal quantities, unlike openDialogPriceQuantity.
     */
    internal fun renderPriceQ() {
        v_price_quantity_wrapper.removeAllViews()

        val inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val renderPriceQ: ArrayList<View> = arrayListOf()
        if (row.data.price_q.size > 1) row.data.price_q.sortBy { it.qty }

        for (i in 0 until row.data.price_q.size) {
            val v1 = inflater.inflate(
                R.layout.item_price_quantity,
                null
            )
            v1.findViewById<TextView>(R.id.v_qty).text = row.data.price_q[i].qty.toForTextView()
            v1.findViewById<TextView>(R.id.v_price).text =
                row.data.price_q[i].price.formatCurrencyWithSuffix(appSetting.branchCurrency)

            v1.findViewById<AppCompatImageView>(R.id.btn_delete).setOnClickListener {
                row.data.price_q.removeAt(i)
                renderPriceQ()
            }

            v1.setOnClickListener {
                mDialogPriceQuantity.show(
                    row.data.price_q[i]
                ) {
                    row.data.price_q[i] = it
                    renderPriceQ()
                }
            }
            renderPriceQ.add(v1)
        }

        renderPriceQ.forEach { v_price_quantity_wrapper.addView(it) }
    }

    /**
     * Selects the row's stored category; if none matches, the spinner stays on its first entry,
     * which formValidate would then store.
     */
    private fun createCategorySpinner() {
        val categoryAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, categorySpinnerList)
        spn_category.adapter = categoryAdapter
        categoryAdapter.setDropDownViewResource(R.layout.dropdown_item_1line)

        allCategory.firstOrNull { row.data.category_id == it.data.id }?.let {
            spn_category.setSelection(allCategory.indexOf(it))
        }
    }

    /**
     * Same selection rule as createCategorySpinner, using item_unit_id and allItemUnit.
     */
    private fun createItemUnitSpinner() {
        val itemUnitAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, itemUnitSpinnerList)
        spn_item_unit.adapter = itemUnitAdapter
        itemUnitAdapter.setDropDownViewResource(R.layout.dropdown_item_1line)

        allItemUnit.firstOrNull { row.data.item_unit_id == it.data.id }?.let {
            spn_item_unit.setSelection(allItemUnit.indexOf(it))
        }
    }

    /**
     * Dispatches each returned result by request code; cancelled results and null data are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.ACTION_GET_CAMERA_IMAGE -> {
                // Camera results carry a thumbnail Bitmap in the "data" extra; anything else is
                // skipped by the safe cast.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    (data.extras?.get("data") as? Bitmap)?.let { anyToImageView(it) }
                }
            }
            RequestCode.ACTION_GET_GALLERY_IMAGE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    anyToImageView(data.data as Uri)
                }
            }
            RequestCode.GENERAL_SCANNER_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    v_barcode.setText(data.getStringExtra("code"))
                }
            }
            RequestCode.PRODUCT_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The picker returns the chosen product under "object_row".
                    val productRow = data.getParcelableExtra<ProductRow>("object_row")
                    productRow?.let {
                        addProduct(it)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The parameter shadows the field: here row is the picked product. Products already listed by
     * id are ignored, and new ones start at qty 1.0.
     */
    private fun addProduct(row: ProductRow) {
        val exist = productRowsQty.firstOrNull { p -> p.productRow.id == row.id }
        if (exist == null) {
            productRowsQty.add(ProductRowQty(row, 1.0))
            syncToRowIngredients()
            renderProduct()
        }
    }

    /**
     * Only restaurant and bistro modes write ingredients. An empty productRowsQty writes an empty
     * list, so deleting the last ingredient clears them, unlike formValidate, which skips an empty
     * list.
     */
    internal fun syncToRowIngredients() {
        if (appSetting.branchCashierMode == CashierMode.restaurant || appSetting.branchCashierMode == CashierMode.bistro) {
            row.data.ingredients = productRowsQty.map {
                Product.Ingredient(it.productRow.id, it.qty)
            } as ArrayList
        }
    }

    /**
     * A product with ingredients hides the stock count input, and it shows again once the list is
     * empty.
     */
    internal fun renderProduct() {
        val ingredientsCount = productRowsQty.size
        if (ingredientsCount > 0) {
            stock_count_layout.visibility = View.GONE
        } else stock_count_layout.visibility = View.VISIBLE

        v_ingredients_wrapper.removeAllViews()

        val inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val renderIngredients: ArrayList<View> = arrayListOf()
        for (i in 0 until productRowsQty.size) {
            val v = inflater.inflate(
                R.layout.item_product_input,
                null
            )
            v.findViewById<TextView>(R.id.v_product_name).text = productRowsQty[i].productRow.data.name
            v.findViewById<TextView>(R.id.v_qty).text = productRowsQty[i].qty.toForTextView()

            // A unit missing from allItemUnit falls back to the fixed label on the next line.
            val itemUnit = allItemUnit.firstOrNull { it.data.id == productRowsQty[i].productRow.data.item_unit_id }
            val stock = itemUnit?.data?.name ?: "หน่วย"
            v.findViewById<TextView>(R.id.v_item_unit).text = stock

            // Index i is from this render pass; removing and re-rendering rebuilds every row with
            // fresh indices.
            v.findViewById<AppCompatImageView>(R.id.btn_delete).setOnClickListener {
                productRowsQty.removeAt(i)
                syncToRowIngredients()
                renderProduct()
            }

            v.setOnClickListener(ProductRowEditListener(i, this, productRowsQty, layoutInflater))

            Glide.with(applicationContext).load(productRowsQty[i].productRow.data.image_url)
                .placeholder(R.drawable.img_box).into(v.findViewById<ImageView>(R.id.v_product_image))
            renderIngredients.add(v)
        }

        renderIngredients.forEach { v_ingredients_wrapper.addView(it) }

        // Ingredient cost is the sum of qty times cost, with a null cost counted as 0. Example: 2
        // × 15 plus 0.5 × 40 gives 50.
        var sumCost = 0.0
        productRowsQty.forEach {
            sumCost += it.qty * (it.productRow.data.cost ?: 0.0)
        }
        v_ingredients_title.text =
            "ส่วนประกอบ" +
            " [" +
            "ทุน ${sumCost.toForTextView()} บาท" +
            "]"
    }

    /**
     * Runs off the main thread: a Uri is decoded through MediaStore, a Bitmap is used as it is,
     * and any other type stops the work. The image is re-encoded as JPEG at quality 20 and decoded
     * again, so currentImage holds the reduced version, then it is shown on the UI thread.
     */
    private fun anyToImageView(imageObject: Any) {
        doAsync {
            currentImage = when (imageObject) {
                is Uri -> MediaStore.Images.Media.getBitmap(this@ProductInputActivity.contentResolver, imageObject)
                is Bitmap -> imageObject
                else -> return@doAsync
            }

            val baos = ByteArrayOutputStream()
            // The elvis return fires only when currentImage is null; compress's Boolean result is
            // not checked.
            currentImage?.compress(Bitmap.CompressFormat.JPEG, 20, baos) ?: return@doAsync
            val compressImage = baos.toByteArray()
            currentImage = BitmapFactory.decodeByteArray(compressImage, 0, compressImage.size)
            uiThread { v_image.setImageBitmap(currentImage) }
        }
    }

    /**
     * SaveResultHandler receives the validation result once the duplicate-name check has answered.
     */
    override fun save() {
        if (!stateSaving) {
            stateSaving = true
            formValidate(SaveResultHandler(this))
        }
    }

    /**
     * Returns the launching intent itself with a "save_change" flag, so the caller gets its own
     * extras back.
     */
    override fun finishWithSaveChange(saveChange: Boolean) {
        intent.putExtra("save_change", saveChange)
        this.setResult(Activity.RESULT_OK, intent)
        this.finish()
    }

    override fun setInputData() {
        v_barcode.setText(row.data.barcode)
        v_name.setText(row.data.name)
        v_desc.setText(row.data.desc)

        // Set Decimal Input
        val keyboardType = if (appSetting.branchCurrency.defaultFractionDigits > 0) {
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else {
            InputType.TYPE_CLASS_NUMBER
        }
        v_price.inputType = keyboardType
        v_cost.inputType = keyboardType

        v_price.setText(row.data.price.toNumberOnInput())
        v_cost.setText(row.data.cost.toNumberOnInput())
        // Stock accepts signed and decimal values, so negative stock can be typed.
        v_stock_count.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
        v_stock_count.setText(row.data.stock_count?.toForTextInput() ?: "")
        // A product with no show_on_pos value is shown on the POS.
        v_show_on_pos.isChecked = row.data.show_on_pos ?: true
        sw_wholesale_enable.isChecked = row.data.wholesale_enable
    }

    /**
     * Copies every view into row, writes normalized text back into the views and reports through
     * function. The result is false when the name is empty or already used; all other fields are
     * coerced rather than rejected.
     */
    override fun formValidate(function: (Boolean) -> Unit) {
        var b = true

        // Category
        if (spn_category.selectedItemPosition > -1) {
            // Before the categories load, the spinner has no adapter and its position is -1, so
            // category_id keeps its stored value.
            row.data.category_id = allCategory[spn_category.selectedItemPosition].data.id
        }

        // Item Unit
        if (spn_item_unit.selectedItemPosition > -1) {
            row.data.item_unit_id = allItemUnit[spn_item_unit.selectedItemPosition].data.id
        }

        v_barcode.setText(v_barcode.text.toString().trim())
        row.data.barcode = v_barcode.text.toString()
        // Only all-digit barcodes are kept; "12 34" or "AB12" is cleared, both in row and in the
        // view.
        if (!row.data.barcode.toString().matches("\\d+".toRegex())) {
            row.data.barcode = ""
            v_barcode.setText("")
        }

        // Product Name
        v_name.setText(v_name.text.toString().trim())
        row.data.name = v_name.text.toString()
        // An empty name marks an error, but validation still goes on to the duplicate check.
        if (row.data.name == "") {
            v_name.error = "โปรดใส่ข้อมูล"; b = false
        } else v_name.error = null

        // A blank price becomes 0, and unparsable text such as "1,000" also falls back to 0.0
        // because the comma is not removed here.
        row.data.price = v_price.text.toString().trim().let { if (it == "") "0" else it }.toDoubleOrNull() ?: 0.0
        v_price.setText(row.data.price?.toNumberOnInput())

        row.data.cost = v_cost.text.toString().trim().let { if (it == "") "0" else it }.toDoubleOrNull() ?: 0.0
        v_cost.setText(row.data.cost?.toNumberOnInput())

        // Commas are removed, so "1,250" gives 1250.0; blank or unparsable text stores null, and
        // the view shows the stored value's text.
        val stockCountText = v_stock_count.text.toString().replace(",", "").trim()
        if (stockCountText.isBlank()) row.data.stock_count = null else row.data.stock_count = stockCountText.toDoubleOrNull()
        v_stock_count.setText("")
        v_stock_count.append(
            row.data.stock_count?.toQuantityText() ?: ""
        )

        v_desc.setText(v_desc.text.toString().trim())
        row.data.desc = v_desc.text.toString()

        row.data.show_on_pos = v_show_on_pos.isChecked

        // Ingredients are rewritten from productRowsQty here only when it holds products; an
        // empty list leaves the stored ingredients as they are.
        if (productRowsQty.isNotEmpty()) {
            row.data.ingredients = productRowsQty.map {
                Product.Ingredient(it.productRow.id, it.qty)
            } as ArrayList
        }

        // A true result marks the name as already used. The caller hears the outcome only after
        // this async check completes.
        mProductService.checkDuplicateName(row) {
            if (it) {
                b = false; v_name.error = "สินค้านี้มีในรายการแล้ว"
            }

            function.invoke(b)
        }
    }

    /**
     * Confirming starts an async delete and switches the dialog to success at once; the screen
     * finishes with save_change true when the delete callback runs.
     */
    override fun delete() {
        deleteDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
            .setTitleText(getString(R.string.delete_this_product))
            .setContentText(getString(R.string.do_you_want_to_delete_this_item))
            .setConfirmText(getString(R.string.yes_delete_it))
            .setCancelText(getString(R.string.no))
            .setConfirmClickListener {
                mProductService.delete(row) {
                    finishWithSaveChange(true)
                }

                it.setTitleText(getString(R.string.deleted))
                    .setContentText(getString(R.string.poof_your_item_has_been_deleted))
                    .showCancelButton(false)
                    .setConfirmText(getString(R.string.OK))
                    .setConfirmClickListener { dialog -> dialog.dismiss() }
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE)
            }
        deleteDialog.show()
        // Button styling happens after show() because the dialog builds its views when it is
        // shown.
        deleteDialog.findViewById<Button>(R.id.cancel_button).setBackgroundResource(R.drawable.green_button_background)
        deleteDialog.findViewById<Button>(R.id.confirm_button).setBackgroundResource(R.drawable.red_button_background)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.product_input, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The delete menu item opens the confirmation dialog instead of deleting at once.
            R.id.menu_delete -> {
                delete()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun addFormula() {
        startActivity<ProductFormulaInputActivity>()
    }
}
