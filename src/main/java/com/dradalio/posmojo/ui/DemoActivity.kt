/*
 * Shows a fixed list of four seeding actions that fill data through SeedService. initListView puts
 * the labels in a simple list, and a tap passes the row position to runAction. runAction maps that
 * position to the matching SeedService call and shows a toast when the call's callback fires. The
 * order of the label array and the when branches must stay aligned, or taps run the wrong seed.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.SeedService
import kotlinx.android.synthetic.main.activity_demo.*

class DemoActivity : BaseChildAuthActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo)
        initApp()
    }

    override fun initApp() {
        initListView()
     }

    private fun initListView() {
        val listItems = arrayOf(
            "Seed Item Unit"
            , "Seed Category"
            , "Seed Storage Location"
            , "Seed Product"
        )
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, listItems)
        v_list.adapter = adapter
        v_list.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val itemValue = v_list.getItemAtPosition(position) as String
            runAction(position)
        }
    }

    // position matches the order of the list items
    private fun runAction(position: Int) {
        // A new SeedService is built from appSetting on each tap, so each run uses the settings
        // current at that moment.
        val seedService = SeedService(appSetting)
        // A position outside 0 to 3 matches no branch and does nothing, so a new label also needs
        // a new branch here.
        when (position) {
            0 -> seedService.seedItemUnit() {
                Toast.makeText(this, "seedItemUnit OK", Toast.LENGTH_SHORT).show()
            }
            1 -> seedService.seedCategory() {
                Toast.makeText(this, "seedCategory  OK", Toast.LENGTH_SHORT).show()
            }
            2 -> seedService.seedStorageLocation() {
                Toast.makeText(this, "seedStorageLocation OK", Toast.LENGTH_SHORT).show()
            }
            // Only the product seed takes an argument, passed here as 20.
            3 -> seedService.seedProduct(20) {
                Toast.makeText(this, "seedProduct OK", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
