/*
 * Builds an OrderPaper from header values and bill rows. Each row's product name and quantity are
 * copied, in row order, into a new order item. An empty row list gives a paper with no items.
 */
package com.dradalio.libs

import com.dradalio.posmojo.firebase.pojo.BillItemRow

import java.util.ArrayList

class OrderPaperMaker{

	companion object {
	
		fun makeIt(
			branchName:String,
			billNo: String,
			diningTableId: String,
			diningTableName: String,
			cashierOfficer: String,
			customerName: String,
			sectionNumber: Int,
			billItemRows:ArrayList<BillItemRow>
		):OrderPaper{
			
			var orderPaper = OrderPaper()
			orderPaper.branchName = branchName
			orderPaper.billNo = billNo
			orderPaper.diningTableId = diningTableId
			orderPaper.diningTableName = diningTableName
			orderPaper.cashierOfficer = cashierOfficer
			orderPaper.customerName = customerName
			// This overwrites the default of 1 set by the empty constructor.
			orderPaper.sectionNumber = sectionNumber
			
			billItemRows.forEach{
				orderPaper.orderItems.add(OrderPaper.OrderItem(it.data.product_name,it.data.qty))
			}
			
			return orderPaper
		}
	}
}
