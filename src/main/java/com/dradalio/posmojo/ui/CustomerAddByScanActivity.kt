/*
 * Shows the add-by-scan layout with a fixed title; nothing else is set up, because its initApp is
 * empty.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R

class CustomerAddByScanActivity : BaseChildAuthActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_add_by_scan)
        title = "Add Customer By Scan"
        initApp()
    }

    override fun initApp() {

    }
}
