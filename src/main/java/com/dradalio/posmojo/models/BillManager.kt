/*
 * Keeps one open bill and its item rows in memory for a cashier screen, loading or creating it
 * through the bill, bill item and branch services and writing local edits back through them.
 * Loading starts at loadBillHolder, which resumes the bill id stored in appSetting or falls back
 * to a bill from findMyAllNew (creating one if none comes back), then installs the result through
 * updateBill. Item edits go through BillHolder, which recomputes the bill's amount and quantity
 * totals and sets a changed flag that syncBill checks before saving. In restaurant mode, items are
 * also split into sections keyed by an hms time value, and a section index picks the section the
 * screen works on. Most calls finish through callbacks; several item methods do nothing while
 * billHolder is null, but checkOut, addSectionBill and the getCurrent methods need it set.
 */
package com.dradalio.posmojo.models

import android.content.Context
import android.util.Log

import com.dradalio.base.toHmsInt
import com.dradalio.libs.getRandomColorCode
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BillItemService
import com.dradalio.posmojo.firebase.BillService
import com.dradalio.posmojo.firebase.BranchService
import com.dradalio.posmojo.firebase.pojo.Bill
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.BillRow
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.firebase.pojo.UserRow
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.BillItemState
import com.dradalio.posmojo.statics.BillState
import com.dradalio.posmojo.statics.CashierMode
import com.dradalio.posmojo.statics.Currency

import java.util.Date

/**
 * Objective of this class is sync data with firebase
 * and carry data for screen to update
 */
class BillManager(val context: Context, internal val userRow: UserRow?, val appSetting: AppSetting) {
    /**
     * Log tag used by updateBill.
     */
    val tag = this::class.java.simpleName

    /**
     * The business and branch ids are read once, when the manager is built.
     */
    internal var mBillService = BillService(appSetting.businessId, appSetting.branchId)
    internal var mBillItemService = BillItemService(appSetting.businessId, appSetting.branchId)
    internal var mBranchService = BranchService()
    /**
     * Stays null until a load callback reaches updateBill.
     */
    var billHolder: BillHolder? = null

    private var onSync = false

    /**
     * The callback runs only after billHolder is set, and the bill id is kept in appSetting so the
     * next load resumes the same bill.
     */
    fun loadBillHolder(function: () -> Unit) {
        //Load from previous billId
        if (appSetting.billIdCurrent != null) {
            // If findById returns null for this id, loadBillHolderByBillId falls back to
            // getBillHolder.
            loadBillHolderByBillId(appSetting.billIdCurrent!!, function)
            //Create or get bill of current user
        } else {
            getBillHolder { b ->
                updateBill(b)
                // Storing the id lets the next loadBillHolder take the findById path instead.
                appSetting.billIdCurrent = b.billRow.id
                function()
            }
        }
    }

    //This function try to load this id, if the bill is not found then we will create or get new bill
    private fun loadBillHolderByBillId(billRowId: String, function: () -> Unit) {
        // A null result means the stored bill no longer exists, so a bill is found or created and
        // its id replaces the stored one.
        mBillService.findById(billRowId) { r ->
            if (r == null) {
                getBillHolder { b ->
                    updateBill(b)
                    appSetting.billIdCurrent = b.billRow.id
                    function()
                }
            } else {
                // The id is already stored on this path, so only the holder is installed.
                getBillHolderByBillRow(r) {
                    updateBill(it)
                    function()
                }
            }
        }
    }

    //This function we will make sub item when load bill depend on mode
    internal fun updateBill(itBillHolder: BillHolder) {
        // makeSub copies each row's data into the sections, so edits to section rows stay separate
        // from billItemRows until saveSectionBill reloads them.
        billHolder = itBillHolder
        if (appSetting.branchCashierMode == CashierMode.restaurant) {
            billHolder!!.makeSub()
            Log.d(tag, "updateCurrentBill")
        }
    }

    //Get or create BillHolder of current user
    internal fun getBillHolder(function: (BillHolder) -> Unit) {
        // Chains two lookups: first the bill row (found or created), then its item rows.
        createBillIfNotExist { b ->
            getBillHolderByBillRow(b, function)
        }
    }

    private fun createBillIfNotExist(function: (BillRow) -> Unit) {
        // With no result, a new bill is created for userRow, which must not be null here.
        // Otherwise the first returned bill is reused.
        mBillService.findMyAllNew(userRow?.id) { r ->
            if (r.size == 0) {
                //Run Customer Number
                mBranchService.getById(appSetting.branchId) { branchRow ->
                    val b = Bill.getInstanceNew(
                            userRow!!.id!!,
                            userRow.data.displayName,
                            getRandomColorCode(),
                            context.getString(R.string.format_customer).format(branchRow.data.running_customer_number_next))
                    // The customer label is formatted from the branch's next running number. The
                    // counter is advanced only after the save, and the callback waits for that
                    // increment.
                    mBillService.save(BillRow(null, b)) { billRow ->
                        mBranchService.plusNextCustomerNumber(appSetting.branchId) {
                            function(billRow)
                        }
                    }
                }
            } else {
                function(r[0])
            }
        }
    }

    //Get BillHolder by BillRow
    internal fun getBillHolderByBillRow(billRow: BillRow, function: (BillHolder) -> Unit) {
        // The bill row must already have an id. BillHolder's init recomputes the totals from the
        // loaded items.
        mBillItemService.findAllByBillId(billRow.id!!) { bills ->
            function(BillHolder(billRow, bills))
        }
    }

    //region Sync Bill with Firebase
    //Sync Bill will sync data that change current bill items to firebase
    fun syncBill(function: (Boolean, ArrayList<BillItemRow>) -> Unit) {
        // The callback gets (saved, rows). With no holder it gets false and an empty list; with no
        // changes, false and the current rows; after a save, true and the rows the service
        // returns.
        if (billHolder != null) {
            if (billHolder!!.isDataChanged()) {
                onSync = true
                mBillItemService.saveAndUpdateBill(billHolder!!.billRow, billHolder!!.billItemRows) {
                    // The flag is cleared only once the save returns, so edits made before that
                    // point are still counted as changed.
                    billHolder!!.resetDataChanged()
                    onSync = false
                    function(true, it)
                }
            } else {
                function(false, billHolder!!.billItemRows)
            }
        } else {
            function(false, ArrayList())
        }
    }

    /**
     * Sets every row's item_state to saved, then writes the whole list in one call.
     */
    private fun updateBillItemToStateSave(function: () -> Unit) {
        val billItems = billHolder!!.billItemRows
        for (i in 0..billHolder!!.billItemRows.size - 1) {
            billHolder!!.billItemRows[i].data.item_state = BillItemState.saved
        }
        mBillItemService.save(billHolder!!.billItemRows, function)
    }
    //endregion

    fun clearBillItem(function: () -> Unit) {
        if (billHolder != null) {
            billHolder!!.cleanBillItems()
            mBillItemService.deleteByBillIdAndUpdateBill(billHolder!!.billRow) {
                //Set empty every section!
                billHolder!!.billItemRows = ArrayList()
                if (appSetting.branchCashierMode == CashierMode.restaurant) {
                    billHolder!!.makeSub()
                    billHolder!!.currentSectionInx = 0
                }
                function()
            }
        }
    }

    /**
     * Local only; the removal reaches storage on the next syncBill, which sees the changed flag.
     */
    fun currentBillDeleteItem(item: BillItemRow) {
        if (billHolder != null) {
            billHolder!!.deleteItem(item)
            billHolder!!.updateBillRow()
            billHolder!!.dataChanged = true
        }
    }

    /**
     * billHolder must be set. Example: income 150 and items costing 40 and 50 give money_cost 90
     * and money_profit 60. A missing item cost or income counts as 0.
     */
    fun checkOut(billSubmitParams: BillSubmitParams, needCutIngredients: Boolean, function: (BillRow) -> Unit) {

        val currentBillHolder = billHolder!!
        val currentBillRow = currentBillHolder.billRow

        currentBillRow.data.payment_method = billSubmitParams.paymentMethod
        currentBillRow.data.payment_qr_pay_type = billSubmitParams.qrPayType
        currentBillRow.data.payment_ref = billSubmitParams.paymentRef
        currentBillRow.data.money_receive = billSubmitParams.moneyReceive
        currentBillRow.data.money_discount = billSubmitParams.moneyDiscount
        currentBillRow.data.money_change = billSubmitParams.moneyChange
        currentBillRow.data.money_income = billSubmitParams.moneyIncome

        //Calculate Cost
        currentBillRow.data.money_cost = currentBillHolder.billItemRows.sumByDouble { it.data.amount_cost ?: 0.0 }

        //Profit is income - cost
        currentBillRow.data.money_profit = (currentBillRow.data.money_income ?: 0.0) - (currentBillRow.data.money_cost
                ?: 0.0)

        currentBillRow.data.bill_state = BillState.paid
        currentBillRow.data.checkout_at = Date()

        // The prefix and the ingredient flag are passed through unchanged, and the callback gets
        // the BillRow the service returns.
        mBillService.checkOut(appSetting.billNoPrefix, currentBillRow, currentBillHolder.billItemRows, needCutIngredients) {
            function(it)
        }
    }

    /**
     * syncBill runs even when nothing was removed. BillHolder.undo always sets the changed flag,
     * so a save still happens; the callback reports only whether an item was removed.
     */
    fun undo(function: (Boolean) -> Unit) {
        if (billHolder != null) {
            billHolder!!.undo { rs ->
                syncBill { _, _ ->
                    function(rs)
                }
            }
        }
    }

    /**
     * Adding the same product again merges into the existing row (see BillHolder.addItem).
     */
    fun currentAddItem(billItemRow: BillItemRow) {
        if (billHolder != null) {
            billHolder!!.addItem(billItemRow)
            billHolder!!.updateBillRow()
            billHolder!!.dataChanged = true
        }
    }

    /**
     * A new qty of exactly 0.0 deletes the old row. A row that was never saved (null id) needs no
     * sync; a saved row is synced at once so the deletion reaches storage.
     */
    fun currentBillUpdateItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow, function: () -> Unit) {
        if (billHolder != null) {
            //if added items to zero = remove from bills
            if (billItemRowNew.data.qty == 0.0) {
                currentBillDeleteItem(billItemRowOld)
                if (billItemRowOld.id == null) {
                    function()
                } else {
                    syncBill { _, _ ->
                        function()
                    }
                }
            } else {
                // The old row object is kept in the list but now shares the new row's data object.
                billItemRowOld.data = billItemRowNew.data
                billHolder!!.updateBillRow()
                billHolder!!.dataChanged = true
                function()
            }
        }
    }

    fun saveBill(itBillRow: BillRow, function: (BillRow) -> Unit) {
        mBillService.save(itBillRow, function)
    }

    /**
     * Saves only the current section's rows under its hms time. It then reloads every item of the
     * bill and rebuilds the sections by value, which clamps the section index. The callback always
     * gets true with a fixed message.
     */
    fun saveSectionBill(function: (Boolean, String) -> Unit) {
        billHolder?.let { b ->
            mBillItemService.saveSectionAndUpdateBill(
                    b.billRow,
                    b.currentSection().billItemRows,
                    b.currentSection().hmsTime) { itBillRow, _ ->
                billHolder!!.billRow = itBillRow
                mBillItemService.findAllByBillId(itBillRow.id!!) {
                    b.billItemRows = it
                    b.makeSub()
                    function(true, "บันทึกออเดอร์เสร็จสิ้น")
                }
            }
        }
    }

    /**
     * billHolder must be set; the new section becomes the current one.
     */
    fun addSectionBill(function: () -> Unit) {
        billHolder!!.addSection()
        function()
    }

    /**
     * Restaurant mode uses the selected section's time. Otherwise it uses the earliest item time,
     * or 1 with no items. Example: item times 120000 and 93000 give 93000.
     */
    fun getCurrentHmsTime(): Int {
        return if (appSetting.branchCashierMode == CashierMode.restaurant) {
            billHolder!!.currentSection().hmsTime
        } else {
            if (billHolder!!.sectionHmsTimeArray.isEmpty()) 1 else billHolder!!.sectionHmsTimeArray.first()
        }
    }

    /**
     * Restaurant mode returns the section's own list, which holds copies of the rows when built by
     * makeSub.
     */
    fun getCurrentBillItemRows(): ArrayList<BillItemRow> {
        return if (appSetting.branchCashierMode == CashierMode.restaurant) {
            billHolder!!.currentSection().billItemRows
        } else {
            billHolder!!.billItemRows
        }
    }

    fun getCurrentSectionNumber() {

    }

    /**
     * Holds a bill row, its item rows and the sections derived from them. Totals are recomputed at
     * construction.
     */
    class BillHolder(var billRow: BillRow, var billItemRows: ArrayList<BillItemRow>) {
        val tag = this::class.java.simpleName

        init {
            updateBillRow()
        }

        fun getGroupingBillItemRows(): ArrayList<BillItemRow> {
            return BillItemService.getGroupingBillItemRows(this.billItemRows)
        }

        /**
         * Set by every item edit, and cleared only through resetDataChanged after syncBill saves.
         */
        var dataChanged = false

        fun isDataChanged(): Boolean {
            return dataChanged
        }

        fun resetDataChanged() {
            dataChanged = false
        }

        //This variable to use if there is update discount from promotion then we want to have it
        var promotionDiscount: PromotionDiscount? = null

        /**
         * The flag is set only when the value actually changes.
         */
        fun changeWholesale(enable: Boolean) {
            if(billRow.data.wholesale_enable != enable) {
                billRow.data.wholesale_enable = enable
                dataChanged = true
            }
        }

        /**
         * Rows are merged by product_id; rows without one are always appended. The incoming qty is
         * ignored and 1 is added. Example: qty 2, price 30, cost 10 become qty 3, amount 90,
         * amount_cost 30.
         */
        fun addItem(row: BillItemRow) {
            //If have same item in list then just add qty
            val alreadyItem = billItemRows.firstOrNull { row.data.product_id != null && it.data.product_id == row.data.product_id }
            if (alreadyItem == null) {
                billItemRows.add(row)
            } else {
                alreadyItem.data.qty = (alreadyItem.data.qty ?: 0.0) + 1
                alreadyItem.data.amount = (alreadyItem.data.qty ?: 1.0) * (alreadyItem.data.price ?: 1.0)
                alreadyItem.data.amount_cost = (alreadyItem.data.qty ?: 1.0) * (alreadyItem.data.cost ?: 1.0)
            }
            updateBillRow()

            dataChanged = true
        }

        /**
         * Null amounts and quantities count as 0. money_cost is computed only at checkOut.
         */
        fun updateBillRow() {
            billRow.data.money_amount = billItemRows.sumByDouble { it.data.amount ?: 0.0 }
            billRow.data.qty = billItemRows.sumByDouble { it.data.qty ?: 0.0 }
        }

        fun cleanBillItems() {
            billItemRows.clear()
            updateBillRow()
            dataChanged = true
        }

        fun deleteItem(billItemRow: BillItemRow) {
            billItemRows.remove(billItemRow)
            updateBillRow()
            dataChanged = true
        }

        /**
         * The flag is set even when the list is already empty.
         */
        fun undo(function: (Boolean) -> Unit) {
            dataChanged = true

            if (billItemRows.isNotEmpty()) {
                billItemRows.remove(billItemRows.last())
                updateBillRow()
                function(true)
            } else {
                function(false)
            }
        }

        /**
         * A null promotion resets the discount to 0.0 and clears the id and text. Otherwise all
         * three are copied from the promotion.
         */
        fun updateDiscountPromotion(context: Context, p: PromotionDiscount?, currency: Currency) {
            if (p == null) {
                promotionDiscount = p
                billRow.data.money_discount_promotion = 0.0
                billRow.data.promotion_id = null
                billRow.data.promotion_detail_desc = null
            } else {
                this.promotionDiscount = p
                billRow.data.money_discount_promotion = p.promotionDiscount
                billRow.data.promotion_id = p.promotionRow.id
                billRow.data.promotion_detail_desc = p.getPromotionText(context, currency)
            }
        }

        //Calculate Section
        val sectionHmsTimeArray: ArrayList<Int>
            get() {
                // Recomputed on every read as the distinct item times, sorted ascending. Every
                // item must have section_hms_time. Example: 130000, 120000, 130000 give [120000,
                // 130000].
                val r = ArrayList<Int>()
                for (b in billItemRows) {
                    var hmsTime = r.firstOrNull {
                        it == b.data.section_hms_time
                    }
                    if (hmsTime == null) {
                        r.add(b.data.section_hms_time!!)
                    }
                }
                r.sort()
                return r
            }

        /**
         * Sections get their own copies of the rows.
         */
        fun makeSub() {
            makeSub(false)
        }

        /**
         * Sections share the row objects with billItemRows.
         */
        fun makeSubRef() {
            makeSub(true)
        }

        /**
         * With no items, it makes one empty section stamped with the current time, so sections is
         * never empty afterwards.
         */
        private fun makeSub(byReference: Boolean) {
            sections = ArrayList()
            val hmsTimeArray = sectionHmsTimeArray
            if (hmsTimeArray.size == 0) {
                val currentHmsTime = Date().toHmsInt()
                sections.add(BillSectionHolder(currentHmsTime, java.util.ArrayList()))
            } else {
                for (hmsTime in hmsTimeArray) {
                    val r = billItemRows.filter { it.data.section_hms_time != null && it.data.section_hms_time == hmsTime }
                    // The list is new but the rows are the same objects, so editing a section row
                    // also changes billItemRows.
                    if (byReference) { // if copy reference you allow not update BillItem Object!
                        val list = java.util.ArrayList<BillItemRow>()
                        r.forEach {
                            list.add(it)
                        }
                        sections.add(BillSectionHolder(hmsTime, list))
                    } else { // if copy value you allow update BillItem Object!
                        val list = java.util.ArrayList<BillItemRow>()
                        r.forEach {
                            // The id is kept, but the data is copied, so later edits to the
                            // section row do not reach billItemRows.
                            list.add(BillItemRow(it.id, it.data.copy()))
                        }
                        sections.add(BillSectionHolder(hmsTime, list))
                    }


                }
            }
            // Example: index 3 with two sections becomes 1.
            if (currentSectionInx > sections.size - 1) {
                currentSectionInx = sections.size - 1
            }
        }

        var sections: ArrayList<BillSectionHolder> = ArrayList()
        var currentSectionInx = 0

        fun addSection() {
            val currentHmsTime = Date().toHmsInt()
            // Starts the section with any items already stamped with the current time.
            sections.add(BillSectionHolder(currentHmsTime, billItemRows.filter { it.data.section_hms_time == currentHmsTime } as ArrayList<BillItemRow>))
            currentSectionInx = sections.size - 1
        }

        /**
         * Throws if sections is empty, so makeSub or addSection must have run first.
         */
        fun currentSection(): BillSectionHolder {
            return sections[currentSectionInx]
        }

        /**
         * position is stored unchecked; an out-of-range value fails later in currentSection.
         */
        fun selectSection(position: Int) {
            currentSectionInx = position
        }

        /**
         * Counts distinct product_ids across all sections, plus one for each row without a
         * product_id. Example: p1, p2, custom in one section and p1, custom in another give 2 + 2
         * = 4.
         */
        fun getAllSectionProductTypeCount(): Double {
            var c = 0.toDouble()
            val ids = ArrayList<String>()
            for (section in sections) {
                section.billItemRows.forEach { billItemRow ->
                    if (billItemRow.data.product_id == null)
                        c++
                    else if (ids.firstOrNull { billItemRow.data.product_id == it } == null) {
                        ids.add(billItemRow.data.product_id!!)
                    }
                }
            }
            return c + ids.size
        }

        /**
         * 1-based for display.
         */
        fun getCurrentSectionNumber(): Int {
            return currentSectionInx + 1
        }

        /**
         * Null stock means no limit, and stock of 0 or less always fails. Otherwise cutCount plus
         * the qty already in the current section (or the whole bill if there are no sections) must
         * fit. Example: stock 5, cut 1, existing 4 passes (0 left); existing 5 fails.
         */
        fun isEnoughQty(productId: String, stockCount: Double?, cutCount: Double, function: (Boolean) -> Unit) {
            if (stockCount == null) {
                function(true)
            } else if (stockCount <= 0) {
                function(false)
            } else {
                val billItem = if (sections.size > 0) {
                    currentSection().billItemRows.firstOrNull { it.data.product_id == productId }
                } else {
                    billItemRows.firstOrNull { it.data.product_id == productId }
                }
                if (billItem != null) {
                    function(stockCount - (cutCount + (billItem.data.qty ?: 0.0)) >= 0)
                } else {
                    function(stockCount - cutCount >= 0)
                }
            }

        }
    }

    /**
     * Records the list hash at construction so getState can tell whether the section changed since
     * it was built.
     */
    class BillSectionHolder(var hmsTime: Int, var billItemRows: ArrayList<BillItemRow>) {

        val tag = this::class.java.simpleName

        private val startHash = billItemRows.hashCode()
        /**
         * Hash of an empty ArrayList, used as the marker for a section that started empty.
         */
        var emptyHash = ArrayList<BillItemRow>().hashCode()

        /**
         * A section that started empty is empty or changed_first. One that started with rows is
         * saved while its List.hashCode over the rows still matches, and changed otherwise.
         */
        fun getState() : BillSectionState {
            return if (startHash == emptyHash) {
                if(billItemRows.hashCode() == emptyHash)
                    BillSectionState.empty
                else
                    BillSectionState.changed_first
            } else if (startHash == billItemRows.hashCode()) {
                BillSectionState.saved
            } else {
                BillSectionState.changed
            }
        }

        /**
         * Same merge rule as BillHolder.addItem, but no bill totals or changed flag are touched.
         */
        fun addItem(row: BillItemRow) {
            val alreadyItem = billItemRows.firstOrNull { row.data.product_id != null && it.data.product_id == row.data.product_id }
            if (alreadyItem == null) {
                billItemRows.add(row)
            } else {
                alreadyItem.data.qty = (alreadyItem.data.qty ?: 0.0) + 1
                alreadyItem.data.amount = (alreadyItem.data.qty ?: 1.0) * (alreadyItem.data.price ?: 1.0)
                alreadyItem.data.amount_cost = (alreadyItem.data.qty ?: 1.0) * (alreadyItem.data.cost ?: 1.0)
            }
        }

        fun updateItem(row: BillItemRow, billItemRowNew: BillItemRow) {

        }

        fun cleanBillItems() {
            billItemRows.clear()
        }

        fun deleteItem(billItemRow: BillItemRow) {
            billItemRows.remove(billItemRow)
        }

        /**
         * Removes the last row only from this section's list.
         */
        fun undo(function: (Boolean) -> Unit) {
            if (billItemRows.isNotEmpty()) {
                billItemRows.remove(billItemRows.last())
                function(true)
            } else {
                function(false)
            }
        }

        fun isEnoughQty(productRow: ProductRow, function: (Boolean) -> Unit) {

        }
    }

    /**
     * Results of BillSectionHolder.getState.
     */
    enum class BillSectionState {
        empty,
        saved,
        changed,
        changed_first
    }
}
