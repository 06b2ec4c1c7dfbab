/*
 * Shows the current branch's staff as a vertical list, with a delete action for every role except
 * admin. initApp creates the branch-user service from appSetting.branchId, then builds the list,
 * which loads data at once. pullData runs two nested lookups: first the branch-user entries, then
 * the user records for their ids, paired with each entry's role. Deleting asks for confirmation
 * and then reloads. Returning from the device-access screen also reloads.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BranchUserService
import com.dradalio.posmojo.firebase.pojo.BranchUser
import com.dradalio.posmojo.firebase.pojo.UserRow
import com.dradalio.posmojo.statics.RequestCode
import com.dradalio.posmojo.statics.UserRole

import kotlin.Pair

class BranchUserActivity : BaseChildAuthActivity() {
    private val baseRows = ArrayList<BranchUser>()
    private lateinit var mBranchUserService: BranchUserService
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_branch_user)
        title = getString(R.string.staff)
        initApp()
    }

    override fun initApp() {
        // Must run before initRecycleView, because initRecycleView ends by calling pullData, which
        // uses this service.
        mBranchUserService = BranchUserService(appSetting.branchId)
        initRecycleView()
        // The back button finishes this screen with an OK result rather than a plain finish.
        findViewById<Button>(R.id.btn_back).setOnClickListener { finishResultOk() }
        findViewById<FloatingActionButton>(R.id.btn_add).setOnClickListener { startAccessByOfficerDeviceActivity() }

    }


    private fun initRecycleView() {
        // Creates Vertical Recycler View
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        // Rows are laid out top to bottom by the linear layout manager, and nested scrolling is
        // turned off for this list.
        with(findViewById<RecyclerView>(R.id.recycler_view)) {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
            adapter = mRecycleViewAdapter
        }
        // Runs only after the adapter is assigned, so the lookup callback always has an adapter to
        // update.
        pullData()
    }

    fun pullData() {
        showLoading()
        // The title counts every branch-user entry returned. The list shows only user records that
        // match an entry by id. For example, 3 entries with 2 matching users give the title "[3]"
        // but show 2 rows. Loading is hidden only in the inner callback, after both lookups have
        // returned.
        mBranchUserService.findAllOfficer { branchUserRows ->
            title = getString(R.string.staff) + " [${branchUserRows.size}]"
            // Entries with a null id are dropped before the user lookup.
            mUserService.findAllByIds(branchUserRows
                    .mapNotNull { it.id } as ArrayList<String>) { userRows ->
                hideLoading()
                // Pair each user with the role from its matching branch user entry
                mRecycleViewAdapter.updateData(userRows!!.mapNotNull { userRow -> branchUserRows.find { branchUserRow -> branchUserRow.id == userRow.id }?.let { branchUserRow -> userRow to branchUserRow.data.role!! } } as ArrayList<Pair<UserRow, UserRole>>)
            }
        }
    }

    /**
     * Asks for confirmation, then deletes the branch-user entry for userId. The name is used only
     * in the dialog title.
     */
    fun deleteRow(name: String, userId: String) {
        val dialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.delete) + " : $name")
                .setContentText(getString(R.string.do_you_want_to_delete_this_staff))
                .setConfirmText(getString(R.string.yes_delete_staff))
                .setCancelText(getString(R.string.no))
                .setConfirmClickListener {
                    // The dialog is closed first, so the loading indicator is not covered by it
                    // while the delete runs.
                    it.dismiss()
                    showLoading()
                    // Once the delete completes, the whole list is reloaded, so both the rows and
                    // the title count reflect the removal.
                    mBranchUserService.delete(userId) {
                        hideLoading()
                        pullData()
                    }
                }
        // The dialog's views are created when it is shown, so the button lookups below must come
        // after show().
        dialog.show()
        dialog.findViewById<Button>(R.id.cancel_button).setBackgroundResource(R.drawable.green_button_background)
        dialog.findViewById<Button>(R.id.confirm_button).setBackgroundResource(R.drawable.red_button_background)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reloads on any result code, including a cancelled return, because only the request code
        // is checked.
        if (requestCode == RequestCode.ACCESS_BY_OFFICER_DEVICE_ACTIVITY) {
            pullData()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun startAccessByOfficerDeviceActivity() {
        startActivityForResult(Intent(this, DeviceAccessByOfficerActivity::class.java), RequestCode.ACCESS_BY_OFFICER_DEVICE_ACTIVITY)
    }

    fun initApp2() {}

    /**
     * Holds the list of user-and-role pairs. Each update replaces the whole list, and every row is
     * redrawn.
     */
    inner class MyRecycleViewAdapter(val context: Context) : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {
        var dataSet = ArrayList<Pair<UserRow, UserRole>>()

        fun updateData(itemUnitRow: ArrayList<Pair<UserRow, UserRole>>) {
            // The caller's list is kept by reference, not copied.
            dataSet = itemUnitRow
            notifyDataSetChanged()
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val v = LayoutInflater.from(context).inflate(R.layout.item_branch_user_linear, parent, false)
            return ListViewHolder(v)
        }


        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            /**
             * Views are recycled, so both branches set the delete button's visibility and its
             * listener. This stops a reused row from keeping the previous row's state.
             */
            fun bindView(position: Int) {
                val row = dataSet[position]
                rowView.findViewById<TextView>(R.id.v_name).text = row.first.data.firebase_display_name
                rowView.findViewById<TextView>(R.id.v_role).text = row.second.name
                // Admin rows get no delete action. The listener is reset to a no-op so a recycled
                // view does not keep an earlier row's delete.
                if (row.second == UserRole.admin) {
                    rowView.findViewById<AppCompatImageView>(R.id.btn_delete).visibility = View.GONE
                    rowView.findViewById<AppCompatImageView>(R.id.btn_delete).setOnClickListener {}
                } else {
                    rowView.findViewById<AppCompatImageView>(R.id.btn_delete).visibility = View.VISIBLE
                    rowView.findViewById<AppCompatImageView>(R.id.btn_delete).setOnClickListener {
                        // A missing display name becomes an empty string in the dialog title, but
                        // the user id must be present.
                        deleteRow(row.first.data.firebase_display_name ?: "", row.first.id!!)
                    }
                }
                if (!isOnOtherBranchMode()) {
                    rowView.setOnClickListener {

                    }
                }

            }
        }
    }


}
