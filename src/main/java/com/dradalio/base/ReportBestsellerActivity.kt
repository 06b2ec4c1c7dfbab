/*
 * Sets up the ranked list and exports it through the system's create-document picker.
 * initRecycleView builds the adapter and then asks the subclass for the current period.
 * downloadCSV opens the picker, and onActivityResult opens the chosen file and passes a writer to
 * the subclass's writeIt.
 */
package com.dradalio.base

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.BestsellerSummary
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.Calendar

/**
 * Base of the daily, monthly and yearly bestseller reports: one list of ranked products and a CSV
 * export of it. Subclasses pick the period (initDatePicker, onUpdateDate), load it (pullData) and
 * write the file (writeIt, getFileName).
 */
abstract class ReportBestsellerActivity : BaseChildAuthActivity() {

    /**
     * The selected period. Created here so subclasses can read it in their own initializers.
     */
    var myCalendar: Calendar = Calendar.getInstance()

    /**
     * Rank (from 1) and product summary of each row on screen; the CSV writes these.
     */
    var rows = ArrayList<Pair<Int, BestsellerSummary>>()
    /**
     * Assigned only in initRecycleView; any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mRecycleViewAdapter: MyRecycleViewAdapter

    abstract var filePrefix: String

    abstract fun initDatePicker()

    /**
     * Called at the end of initRecycleView, so by then the adapter already exists.
     */
    abstract fun onUpdateDate()

    abstract fun pullData()

    /**
     * The writer is closed by use in onActivityResult as soon as this returns, so it must not be
     * kept.
     */
    abstract fun writeIt(bufferedWriter: BufferedWriter)

    /**
     * Give the name without ".csv", because downloadCSV appends it.
     */
    abstract fun getFileName(): String

    /**
     * Sets up the list, then shows the period already chosen and loads it.
     */
    fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = mRecycleViewAdapter

        // Runs last so that a subclass loading rows here finds mRecycleViewAdapter already set.
        onUpdateDate()
    }

    fun downloadCSV() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.type = "text/csv"
        // This is only the name the picker suggests; the user may change the name or the place.
        intent.putExtra(Intent.EXTRA_TITLE, getFileName() + ".csv")
        startActivityForResult(intent, CREATE_CSV_FILE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes and cancelled pickers go only to super.
        if (requestCode == CREATE_CSV_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                // A missing intent or uri throws here, and the catch below handles it like a
                // failed write.
                val uri: Uri = data!!.data!!
                // use closes the writer, and the stream under it, even when writeIt throws.
                BufferedWriter(OutputStreamWriter(contentResolver.openOutputStream(uri)!!)).use { writeIt(it) }
            } catch (e: Exception) {
                Log.e(getTag(), "exception", e)
                hideLoading()
                Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
            }
        }
    }

    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        var dataSet = ArrayList<Pair<Int, BestsellerSummary>>()

        /**
         * Keeps the given list itself rather than a copy, then redraws every row.
         */
        fun updateData(rows: ArrayList<Pair<Int, BestsellerSummary>>) {
            dataSet = rows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_report_bestseller, parent, false)
            return ListViewHolder(view)
        }

        override fun getItemCount() = dataSet.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val row = dataSet[position]
                // For example, rank 3 shows as "# 3".
                rowView.findViewById<TextView>(R.id.v_rank).text = "# ${row.first}"
                rowView.findViewById<TextView>(R.id.v_title).text = row.second.product_name
                rowView.findViewById<TextView>(R.id.v_qty).text = row.second.qty.toQuantityText()
            }
        }
    }

    companion object {
        /**
         * Tells the CSV picker's result apart in onActivityResult.
         */
        const val CREATE_CSV_FILE_REQUEST_CODE = 8004
    }
}
