/*
 * Supplies the rows of an Android list widget from a list of id/text/enable items, with one text
 * line per row. Rows that are not enabled are shown in gray. getView reuses a recycled row by
 * reading the ViewHolder kept in its tag, or inflates a new row and caches its text view. It
 * writes the holder back to the tag so later reuse skips findViewById.
 */
package com.dradalio.libs

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.dradalio.posmojo.R

import org.jetbrains.anko.textColor

class MojoListAdapter(var context: Context, var list: ArrayList<AdapterItem>) : BaseAdapter(){

    class ViewHolder(){
        var name: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView: View? = convertView
        var holder: ViewHolder? = if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mojo_list, parent,false);
            if(convertView != null) {
                val holder = ViewHolder()
                holder.name = convertView!!.findViewById(R.id.text1)
                holder
            }else{
                null
            }
        }else{
            // This cast relies on every recycled view having a ViewHolder tag, which only this
            // method sets.
            convertView.tag as ViewHolder
        }

        holder?.name?.text = list[position].text

	    // enable defaults to true, so items built without it are drawn in black.
	    holder?.name?.textColor = if(list[position].enable) Color.BLACK else Color.GRAY
	
        convertView?.tag = holder
        return convertView!!
    }

    override fun getItem(position: Int): Any = list[position]

    /**
     * The id is the row position, not AdapterItem.id, so ids shift whenever the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = list.size

    class AdapterItem(var id: String, var text: String,var enable:Boolean=true){
    	
    	constructor(id: String, text: String)
            :this(id,text,true){}

    }

}
