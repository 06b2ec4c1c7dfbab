/*
 * Shows the stored printers as a list and opens PosPrinterInputActivity to add or edit one.
 * onCreate sets the layout and calls initApp, which builds the repository and then the
 * RecyclerView, whose setup ends in pullData. pullData runs the repository query off the main
 * thread and hands the result to the adapter on the UI thread. The add button and each row both go
 * through editData, and an OK result from that form runs pullData again so the list shows the
 * saved change.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.setAutoFabHind
import com.dradalio.posmojo.R
import com.dradalio.posmojo.sqlite.PosPrinterRepository
import com.dradalio.posmojo.sqlite.pojo.PosPrinter
import com.dradalio.posmojo.statics.RequestCode

import kotlinx.android.synthetic.main.activity_pos_printer.*
import kotlinx.android.synthetic.main.item_pos_printer_linear.view.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PosPrinterActivity : BaseChildAuthActivity() {
    lateinit var recycleViewAdapter: MyRecycleViewAdapter
    lateinit var mPosPrinterRepository :PosPrinterRepository


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pos_printer)
        title = getString(R.string.printer)
        initApp()

    }

    override fun initApp() {
        // Must be assigned before initRecycleView, because that method ends in pullData, which
        // reads this lateinit field; swapping the two calls would throw
        // UninitializedPropertyAccessException.
        mPosPrinterRepository = PosPrinterRepository(this)
        initRecycleView()
        // A new printer starts from the default instance, so the form receives the same type of
        // object as when an existing row is edited.
        btn_add.setOnClickListener { editData(PosPrinter.getDefaultInstance()) }
    }


    fun editData(posPrinter: PosPrinter) {
        val intent = Intent(baseContext, PosPrinterInputActivity::class.java)
        // The printer travels under the key "object_row", and the request code is what
        // onActivityResult checks before reloading.
        intent.putExtra("object_row", posPrinter)
        startActivityForResult(intent, RequestCode.PRINTER_INPUT_ACTIVITY)
    }


    private fun initRecycleView() {
        recycleViewAdapter = MyRecycleViewAdapter(baseContext)

        recycler_view.apply {
            setHasFixedSize(true)
            setNestedScrollingEnabled(false)
            layoutManager = LinearLayoutManager(context)
            adapter = recycleViewAdapter

        }
        recycler_view.setAutoFabHind(btn_add)
        pullData()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the form started with request code PRINTER_INPUT_ACTIVITY reloads the list;
        // a cancel leaves the rows unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.PRINTER_INPUT_ACTIVITY)
            pullData()
    }

    fun pullData() {
        // The query runs in a background task, and only the adapter update is posted back to the
        // UI thread, since notifyDataSetChanged must run there; if two loads overlap, whichever
        // finishes last sets the list.
        doAsync {
            val list = mPosPrinterRepository.findAllPrinter()
            uiThread {
                recycleViewAdapter.updateData(printer = list)
            }
        }
    }





    inner class MyRecycleViewAdapter(val context:Context)
        : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        var dataSet: ArrayList<PosPrinter> = ArrayList()

        /**
         * Keeps the repository's list itself rather than a copy, then redraws every row.
         */
        fun updateData(printer: ArrayList<PosPrinter>) {
            dataSet = printer
            notifyDataSetChanged()
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyRecycleViewAdapter.ListViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_pos_printer_linear, parent, false)
            return ListViewHolder(view)
        }


        override fun getItemCount(): Int {
            return dataSet.size
        }


        override fun onBindViewHolder(holder: MyRecycleViewAdapter.ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View): RecyclerView.ViewHolder(rowView){

            fun bindView(position: Int) {
                val posPrinter = dataSet[position]

                rowView.v_name.text = posPrinter.name
                // Only the exact value "text" selects the text icon; any other print mode,
                // including null, shows the photo icon.
                if(posPrinter.printMode == "text")
                    rowView.v_print_mode.setImageDrawable(ContextCompat.getDrawable(baseContext, R.drawable.ic_text_fields))
                else
                    rowView.v_print_mode.setImageDrawable(ContextCompat.getDrawable(baseContext, R.drawable.ic_insert_photo))

                // Only an empty string hides the description; a null description does not equal ""
                // and leaves the view visible.
                if(posPrinter.desc == "") rowView.v_desc.visibility = View.GONE
                else{
                    rowView.v_desc.visibility = View.VISIBLE
                    rowView.v_desc.text = posPrinter.desc
                }
                rowView.v_printer_model.text = posPrinter.printerModel
                rowView.v_address.text = posPrinter.address
                rowView.v_connection_type.text = posPrinter.connectionType?.name ?: ""
                // Comparing with true makes a null active flag show the disabled icon.
                if(posPrinter.active == true)
                    rowView.v_active.setImageDrawable(getDrawable(R.drawable.ic_brightness_enable))
                else
                    rowView.v_active.setImageDrawable(getDrawable(R.drawable.ic_brightness_disable))

                // For example, a paper size of 58 shows as "58 mm" and a print copy of 2 as "2
                // copy".
                rowView.v_paper_size.text = String.format("%s mm", posPrinter.paperSize)
                rowView.v_print_copy.text = String.format("%s copy", posPrinter.printCopy)
                rowView.setOnClickListener { editData(posPrinter) }
            }
        }
    }


}
