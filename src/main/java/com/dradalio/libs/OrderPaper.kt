/*
 * Holds what goes on an order slip: branch, bill and table identifiers, cashier and customer
 * names, a section number and the ordered items with their quantities. All fields are mutable.
 * They are filled either by the full constructor or one by one after the empty constructor.
 * getTableNameString turns the two special table ids into localized labels and otherwise returns
 * the stored name.
 */
package com.dradalio.libs

import android.content.Context

import com.dradalio.posmojo.firebase.pojo.DiningTable
import com.dradalio.posmojo.statics.Currency

import java.util.ArrayList

class OrderPaper{

    val currencyCode = Currency.THB
    var branchName:String? = null
    var billNo: String? = null
    var diningTableId: String? = null
    var diningTableName: String? = null
    var cashierOfficer: String? = null
    var customerName: String? = null
    /**
     * Stays 1 unless a constructor argument or caller replaces it.
     */
    var sectionNumber: Int? = 1
    var orderItems: ArrayList<OrderItem> = arrayListOf()

    constructor()

    constructor(branchName:String?, billNo: String?, diningTableId: String?, diningTableName: String?, cashierOfficer: String?, customerName: String?, sectionNumber:Int?, orderItems: ArrayList<OrderItem>) {
        this.branchName = branchName
        this.billNo = billNo
        this.diningTableId = diningTableId
        this.diningTableName = diningTableName
        this.cashierOfficer = cashierOfficer
        this.customerName = customerName
        this.sectionNumber = sectionNumber
        // The caller's list is kept by reference, so later changes to it show up here.
        this.orderItems = orderItems
    }
    
    fun getTableNameString(context: Context):String?{
    	// Ids are compared with the enum constant names. A null id returns null even when
    	// diningTableName is set.
    	return when(diningTableId){
    		null -> null
    		DiningTable.IdMain.take_home.name -> DiningTable.IdMain.take_home.getString(context)
    		DiningTable.IdMain.wait_table.name -> DiningTable.IdMain.wait_table.getString(context)
    		else -> diningTableName
    	}
    }

    class OrderItem{

        var name: String? = null
        var qty: Double? = null

        constructor()
        constructor(name: String?, qty: Double?) {
            this.name = name
            this.qty = qty
        }

    }
}
