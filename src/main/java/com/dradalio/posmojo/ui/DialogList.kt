/*
 * Shows a list of text rows in a modal AlertDialog and reports which row the user tapped. The
 * constructor inflates the layout, sets the title and Cancel button, and connects a RecyclerView
 * to the nested adapter. show() then puts the dialog on screen. A tap dismisses the dialog first,
 * then passes the row's index in data to the caller's onRowClick.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.posmojo.R

class DialogList(
    var activity: Activity,
    var title: String,
    var data: ArrayList<Pair<String, String>>,
    onRowClick: ((position: Int) -> Unit)
) {
    private val alertDialog: AlertDialog = AlertDialog.Builder(activity).create()
    /**
     * The layout is inflated with a null parent, so it is attached to the dialog only through
     * setView in init.
     */
    private var view: View = alertDialog.layoutInflater.inflate(R.layout.dialog_list, null)
    private var mStandardRecycleViewAdapter: StandardRecycleViewAdapter
    /**
     * Call this only after construction. getButton returns the button only once the dialog has
     * been shown, so the Cancel listener can only be reattached here.
     */
    fun show() {
        alertDialog.show()
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
            alertDialog.dismiss()
        }
    }

    init {
        val vTitile = view.findViewById<TextView>(R.id.dialog_title)
        vTitile.text = title
        alertDialog.setView(view)
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, null as String?) { _, _ -> }


        // The click lambda dismisses the dialog before calling onRowClick. For example, tapping
        // the third row passes 2.
        mStandardRecycleViewAdapter = StandardRecycleViewAdapter(activity, data) {
            alertDialog.dismiss()
            onRowClick(it)
        }
        view.findViewById<RecyclerView>(R.id.v_list_view).apply {
            //setup recyclerview
            setHasFixedSize(true)
            //ให้ recycler ใน scrollview ทำงาน
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
            adapter = mStandardRecycleViewAdapter
        }

    }

    class StandardRecycleViewAdapter(val context: Context, var data: ArrayList<Pair<String, String>>, val onRowClick: ((position: Int) -> Unit)) :
        RecyclerView.Adapter<StandardRecycleViewAdapter.ListViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_standard, parent, false)
            return ListViewHolder(view)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                // Only the first string of each pair is drawn. The click listener captures the
                // position at the time the row is bound.
                val data = data[position]
                rowView.findViewById<TextView>(R.id.v_list_title).text = data.first
                rowView.setOnClickListener {
                    onRowClick.invoke(position)
                }
            }
        }
    }
}
