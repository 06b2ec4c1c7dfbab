/*
 * Provides the screen for creating or editing one expense record, passed in and returned through
 * the intent extra "object_row". initApp loads the row, keeps a copy of its items and its hash,
 * wires the buttons and draws the form; product, expense-template and address-book pickers come
 * back through onActivityResult, and a picked product or template reaches the row via the item
 * dialog and updateItem. Every item edit or delete rebuilds the list in updateUi. Save runs
 * formValidate, which also computes the stock deltas in itemsForUpdate, then hands the row and
 * deltas to ExpenseService and returns save_change to the caller.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.day
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.getMonth
import com.dradalio.base.toDate
import com.dradalio.base.toForTextView
import com.dradalio.base.toHumanDate
import com.dradalio.base.toYearMonthDayInt
import com.dradalio.base.year
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ExpenseService
import com.dradalio.posmojo.firebase.pojo.AddressBookRow
import com.dradalio.posmojo.firebase.pojo.Expense
import com.dradalio.posmojo.firebase.pojo.ExpenseRow
import com.dradalio.posmojo.firebase.pojo.ExpenseTemplateRow
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.statics.RequestCode

import kotlinx.android.synthetic.main.activity_expense_input.*
import kotlinx.android.synthetic.main.item_expense_item.view.*

import java.util.Calendar
import java.util.Date

class ExpenseInputActivity : BaseChildAuthActivity(), ActivityInterface.InputActivityInterface, DialogExpenseItemContract.ParentWorker {

    private var optionsMenu: Menu? = null
    /**
     * Items as they were when the screen opened, each copied so edits to the row's items leave
     * this baseline intact; calStock diffs against it.
     */
    private lateinit var oldItems: ArrayList<Expense.ExpenseItem>
    /**
     * Hash of the row taken in initApp; isDataChanged compares the current hash against it.
     */
    private var rowHash: Int = 0

    internal lateinit var row: ExpenseRow
    lateinit var mExpenseService: ExpenseService

    //handle save state
    internal var stateSaving: Boolean = false
    internal var currentImage: Bitmap? = null

    private var calendar: Calendar = Calendar.getInstance()
    lateinit private var datePickerDialog: DatePickerDialog
    lateinit private var addPopup: PopupMenu

    private lateinit var mDialogExpenseItem: DialogExpenseItem
    /**
     * Per-item quantity changes handed to ExpenseService.save, rebuilt by calStock on each
     * validation.
     */
    internal var itemsForUpdate = arrayListOf<Expense.ExpenseItem>()

    ///////////
    // System
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expense_input)

        this.title = getString(R.string.buy_goods)

        initApp()

    }

    override fun initApp() {

        //get data row
        row = this.intent.getParcelableExtra<ExpenseRow>("object_row")!!

        //copy old value
        oldItems = ArrayList(row.data.items.map { it.copy() })
        // Taken after the items are copied but before any UI code writes into the row, so it
        // reflects the row as received.
        rowHash = row.hashCode()

        //expense service
        mExpenseService = ExpenseService(appSetting.businessId, appSetting.branchId)

        // Built here so the date button listeners have a dialog; it is built again at the end once
        // updateUi has moved the calendar to the row's date.
        initCalenderDialog()

        this.btn_back.setOnClickListener {
            this.finish()
        }

        //add Expense menu
        initAddExpenseMenu(this.btn_add_item)

        //add button
        this.btn_add_item.setOnClickListener {
            addPopup.show()
        }

        //button save
        this.btn_save.setOnClickListener {
            save()
        }

        //date picker
        this.v_date.setOnClickListener { datePickerDialog.show() }
        this.btn_date_picker.setOnClickListener { datePickerDialog.show() }

        //address book picker
        this.btn_address_book.setOnClickListener { startAddressBookActivity() }
        this.v_address_book.setOnClickListener { startAddressBookActivity() }

        //init dialog
        initDialogGoodsItem()

        //init UI
        updateUi()

        //rebuild the picker so it starts at the row's date
        initCalenderDialog()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.optionsMenu = menu
        menuInflater.inflate(R.menu.expense_input, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_delete) {
            delete()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun initCalenderDialog() {
        // The picker gives a zero-based month, hence the +1: year Y, month index 2, day 5 gives
        // Y*10000 + 305.
        datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->

            this.row.data.year_month_day = year * 10000 + (month + 1) * 100 + dayOfMonth
            // The calendar is kept in step with the row so updateUi and a rebuilt picker show the
            // same day.
            this.calendar.time = this.row.data.year_month_day.toDate()

            this.v_date.text = this.calendar.time.toHumanDate()

        }, this.calendar.year, this.calendar.getMonth(), this.calendar.day)
    }

    override fun initDialogGoodsItem() {
        mDialogExpenseItem = DialogExpenseItem(this, appSetting.branchCurrency, GoodsItemCommander(this))
    }

    private fun startProductActivity() {
        val i = Intent(this, ProductActivity::class.java)

        //add ignore ids
        val ignoreIds = this.row.data.items.mapNotNull { if (it.expense_type == Expense.ExpenseType.buy_product) { it.id_ref } else { null } }
        i.putExtra("ignore_ids", ArrayList(ignoreIds))

        //config
        i.putExtra("activity_mode", BaseChildAuthActivity.ActivityMode.picker.name)

        startActivityForResult(i, RequestCode.PRODUCT_ACTIVITY)
    }

    private fun startExpenseTemplateActivity() {
        val i = Intent(this, ExpenseTemplateActivity::class.java)

        //add ignore ids
        val ignoreIds = this.row.data.items.mapNotNull { if (it.expense_type == Expense.ExpenseType.general_expenses) { it.id_ref } else { null } }
        i.putExtra("ignore_ids", ArrayList(ignoreIds))

        //config
        i.putExtra("activity_mode", BaseChildAuthActivity.ActivityMode.picker.name)

        startActivityForResult(i, RequestCode.EXPENSE_TEMPLATE_ACTIVITY)
    }

    private fun startAddressBookActivity() {
        val i = Intent(this, AddressBookActivity::class.java)

        //config
        i.putExtra("activity_mode", BaseChildAuthActivity.ActivityMode.picker.name)

        startActivityForResult(i, RequestCode.ADDRESS_BOOK_ACTIVITY)
    }

    private fun initAddExpenseMenu(v: View) {
        addPopup = PopupMenu(this, v)

        // Item ids 0 and 1 are what the click listener below maps to the product and
        // expense-template pickers.
        addPopup.menu.add(Menu.NONE, 0, 0, "สินค้า")
        addPopup.menu.add(Menu.NONE, 1, 1, "รายจ่าย")

        addPopup.setOnMenuItemClickListener { item ->
            when(item.itemId) {
                0 -> startProductActivity()

                1 -> startExpenseTemplateActivity()
            }

            true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each branch acts only on RESULT_OK with a non-null row extra, so a cancelled picker
        // leaves the form unchanged.
        when (requestCode){
            RequestCode.ADDRESS_BOOK_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK && data != null) {

                    val addressBookRow = data.getParcelableExtra<AddressBookRow?>("object_row")
                    if (addressBookRow != null){
                        updateAddressBookData(addressBookRow)
                    }
                }
            }
            RequestCode.PRODUCT_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK && data != null) {

                    val childRow = data.getParcelableExtra<ProductRow?>("object_row")
                    if (childRow != null){
                        addExpenseByDialog(childRow)
                    }
                }
            }
            RequestCode.EXPENSE_TEMPLATE_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK && data != null) {

                    val childRow = data.getParcelableExtra<ExpenseTemplateRow?>("object_row")
                    if (childRow != null){
                        addExpenseByDialog(childRow)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun updateAddressBookData(addressBookRow: AddressBookRow) {
        // Both id and name are stored on the row; formValidate checks only the id.
        this.row.data.address_book_id = addressBookRow.id
        this.row.data.address_book_name = addressBookRow.data.name

        this.v_address_book.text = addressBookRow.data.name
    }

    private fun addExpenseByDialog(childRow: ProductRow) {

        // Opens the dialog only when this product is not yet on the expense; a duplicate pick is
        // silently ignored.
        val item = this.row.data.items.firstOrNull { it.id_ref == childRow.id && it.expense_type == Expense.ExpenseType.buy_product }

        if (item == null) {
            // A null position tells the dialog this is a new item, so updateItem appends it;
            // quantity starts at 1 and price at the product's cost, or 0 when it has none.
            this.mDialogExpenseItem.show(null ,Expense.ExpenseItem(childRow.id, childRow.data.name ?: "", Expense.ExpenseType.buy_product, 1.0, childRow.data.cost ?: 0.0))
        }

    }

    private fun addExpenseByDialog(childRow: ExpenseTemplateRow) {

        val item = this.row.data.items.firstOrNull { it.id_ref == childRow.id && it.expense_type == Expense.ExpenseType.general_expenses }

        if (item == null) {
            // Templates carry no price here, so a new general expense starts at quantity 1 and
            // price 0 for the user to fill in.
            this.mDialogExpenseItem.show(null, Expense.ExpenseItem(childRow.id, childRow.data.name ?: "", Expense.ExpenseType.general_expenses, 1.0, 0.0))
        }

    }

    override fun updateItem(position: Int?, buyExpenseItem: Expense.ExpenseItem) {
        // A null position means append, otherwise the item at that index is replaced.
        if (position != null) {
            this.row.data.items[position] = buyExpenseItem
        } else {
            this.row.data.items.add(buyExpenseItem)
        }

        //update amount
        this.row.data.amount = this.row.data.items.map { it.price * it.qty }.sum()

        //keep typed desc
        this.row.data.desc = this.v_desc.text.toString()

        updateUi()
    }

    override fun openDialogGoodsItem(position: Int?, item: Expense.ExpenseItem) {
        mDialogExpenseItem.show(position, item)
    }

    internal fun updateUi() {

        //date
        if (this.row.data.year_month_day == 0) {
            this.row.data.year_month_day = this.calendar.time.toYearMonthDayInt()
        } else {
            this.calendar.time = this.row.data.year_month_day.toDate()
        }

        //date
        this.v_date.text = this.calendar.time.toHumanDate()

        //address book
        this.v_address_book.text = this.row.data.address_book_name

        //desc
        this.v_desc.setText(this.row.data.desc)

        //items
        //clear old view
        this.v_items_wrapper.removeAllViews()

        val inflater = this.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val viewList = arrayListOf<View>()

        for (i in 0 until this.row.data.items.size) {
            val v = inflater.inflate(R.layout.item_expense_item, null)

            val item = this.row.data.items[i]
            v.v_product_name.text = item.item_name
            v.v_qty.text = item.qty.toForTextView()
            v.v_price.text = item.price.formatCurrencyWithSuffix(appSetting.branchCurrency)
            v.v_amount.text = (item.price * item.qty).formatCurrencyWithSuffix(appSetting.branchCurrency)

            v.btn_delete.setOnClickListener {
                ConfirmDeleteDialog(this@ExpenseInputActivity, {
                    // Safe to remove by captured index because updateUi immediately rebuilds every
                    // view with fresh indices; the typed description is saved first for the same
                    // reason as in updateItem.
                    this.row.data.items.removeAt(i)
                    this.row.data.desc = this.v_desc.text.toString()
                    updateUi()
                }).show()
            }

            v.setOnClickListener {
                // Opening an existing item passes its index, so the dialog result replaces it in
                // place through updateItem.
                openDialogGoodsItem(i, this.row.data.items[i])
            }

            viewList.add(v)
        }

        viewList.indices.forEach {
            this.v_items_wrapper.addView(viewList[it])
        }

        //update total
        this.v_amount_all.text = this.row.data.items.map { it.price * it.qty }.sum().formatCurrencyWithSuffix(appSetting.branchCurrency)
    }


    ///////////
    // Form
    ///////////
    override fun formValidate(function: (Boolean) -> Unit) {

        var valid = true

        //set user data
        if (row.id == null) {
            // Only a row without an id is new, so creator fields and created_at are stamped once;
            // updated_at starts equal to created_at.
            row.data.user_id_creator = mAuthManager.firebaseAuth.uid
            row.data.user_name_creator = mAuthManager.firebaseAuth.currentUser?.displayName
            row.data.created_at = Date()
            row.data.updated_at = row.data.created_at
        }

        //update amount
        this.row.data.amount = row.data.items.map { it.price * it.qty }.sum()

        //desc
        this.row.data.desc = this.v_desc.text.toString().trim()

        //check validate
        //year_month_day
        if (this.row.data.year_month_day == 0) {
            valid = false
            this.v_date.error = "ต้องเลือกวันที่"
        } else {
            this.v_date.error = null
        }

        //address book
        if (this.row.data.address_book_id == null) {
            valid = false
            this.v_address_book.error = "ต้องเลือกผู้ติดต่อ"
        } else {
            this.v_address_book.error = null
        }

        //require items
        if (this.row.data.items.size == 0) {
            valid = false
            this.v_items_title.error = "ต้องมีค่าใช้จ่าย"
        } else {
            this.v_items_title.error = null
        }

        //calculator stock
        calStock()

        // The callback is called synchronously with the combined result.
        function(valid)
    }

    private fun calStock() {
        // Started fresh so deltas from an earlier validation are not counted twice.
        itemsForUpdate = arrayListOf()

        // For an existing row, each item becomes a quantity change against the baseline: a kept
        // item with old qty 5 and new qty 3 gives -2, a newly added item keeps its full qty, and a
        // removed item gives its old qty negated.
        if (this.row.id != null) {

            //find items update and add
            this.row.data.items.forEach {row_item ->
                row_item.id_ref?.let { ref ->

                    val oldItem = this.oldItems.firstOrNull { it.id_ref == ref }
                    if (oldItem != null) {
                        val _item = row_item.copy()
                        _item.qty = row_item.qty - oldItem.qty

                        this.itemsForUpdate.add(_item)
                    } else {
                        this.itemsForUpdate.add(row_item)
                    }
                }
            }

            //find items delete
            this.oldItems.forEach {old_item ->
                this.row.data.items.firstOrNull { it.id_ref == old_item.id_ref } ?: run {
                    val _item = old_item.copy()
                    _item.qty = _item.qty * -1

                    this.itemsForUpdate.add(_item)
                }
            }

        } else {

            //add items
            this.itemsForUpdate = this.row.data.items
        }
    }

    override fun setInputData() {}

    ///////////
    // Save
    ///////////
    override fun isDataChanged(): Boolean {
        // Any edit that changes the row's hash counts as a change, including fields stamped by
        // formValidate.
        return this.rowHash != this.row.hashCode()
    }

    override fun save() {
        // Guards against repeated taps; the flag is cleared only when validation fails, since a
        // successful save finishes the activity.
        if (!stateSaving) {
            this.stateSaving = true

            //validating
            formValidate {
                if (it) {

                    //if update image
                    if (currentImage != null) {

                        showLoading()

                        mExpenseService.save(row, itemsForUpdate, arrayListOf(currentImage!!, currentImage!!)) {
                            hideLoading()

                            finishWithSaveChange(true)
                        } //end save

                    } else {
                        // Without an image an unchanged row is not written; the caller still
                        // receives save_change false.
                        if (isDataChanged()) {

                            showLoading()

                            // Stamped after the change check, so this write does not itself make
                            // the row count as changed.
                            row.data.updated_at = Date()
                            mExpenseService.save(row, itemsForUpdate) {
                                hideLoading()

                                finishWithSaveChange(true)
                            } //end save
                        } else {
                            finishWithSaveChange(false)
                        }
                    }

                } else {
                    stateSaving = false
                }
            }

        }
    }

    override fun delete() {
        ConfirmDeleteDialog(this, {
            showLoading()
            // The service's status is passed straight back as save_change, so a failed delete
            // still closes the screen but reports no change.
            mExpenseService.delete(row) { status: Boolean, _: String ->
                hideLoading()
                finishWithSaveChange(status)
            }

        }).show()
    }

    override fun finishWithSaveChange(saveChange: Boolean) {
        // Reuses the launching intent as the result, so the caller gets back the same extras it
        // sent plus save_change; RESULT_OK is returned even when nothing was saved.
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
