/*
 * Declares the two sides of the counter's general mode. ParentWorker lists the operations a host
 * screen supplies, and Commander lists the requests other code can make; MainCommander implements
 * Commander by forwarding to MainActivity. Lookups reply through a callback parameter instead of a
 * return value.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.ProductRow

/**
 * โหมดทั่วไปของเคาเตอร์
 */
interface MainContract {
    interface ParentWorker {
        fun showAddItemDialog(item: BillItemRow, function: () -> Unit)
        fun showEditItemDialog(item: BillItemRow, function: () -> Unit)
        fun lockCheckoutButton(lock: Boolean)
        fun deleteItemAll()
        fun addBillItem(billItemRow: BillItemRow)
        fun updateBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow)
        fun updateSectionBillItem(billItemRowOld: BillItemRow, billItemRowNew: BillItemRow)
        /**
         * Results arrive through the function argument, so callers continue their work inside that
         * callback.
         */
        fun findAllVisibleOnPos(function: (ArrayList<ProductRow>) -> Unit)
        fun updateUi()
        /**
         * stockCount may be null; the verdict comes back as the Boolean passed to function.
         */
        fun isEnoughQty(productId: String, stockCount: Double?, cutCount: Double, function: (Boolean) -> Unit)
        fun fastAddBill()
    }

    interface Commander {
        fun isOnOtherBranchMode(): Boolean
        fun scanProduct()
        fun scanProductOther()
        fun getBillId(): String
        fun addItem(billItemRow: BillItemRow)
        fun editItemByProduct(productRow: ProductRow)
        fun addItemByPrice(context: Context, price: Double, function: () -> Unit)
        fun deleteItemAll()
        fun fastAddBill()
        fun findAll(function: (ArrayList<ProductRow>) -> Unit)
        fun getCurrentHmsTime(): Int
        fun isEnoughQty(productId: String, stockCount: Double?, cutCount: Double, function: (Boolean) -> Unit)
    }
}
