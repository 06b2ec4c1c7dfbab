package com.dradalio.posmojo.firebase.pojo

/**
 * The data of a bill document goes by this name too: BillRow(id, BillData()) is a BillRow
 * holding an empty Bill.
 */
typealias BillData = Bill
