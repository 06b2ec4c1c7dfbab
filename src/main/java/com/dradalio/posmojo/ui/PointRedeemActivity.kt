/*
 * Shows the current branch's point-redemption records in a list, with an optional banner ad and a
 * button that opens an input screen. onCreate sets the layout and then calls initApp, which builds
 * the service from the branch id, wires the buttons and sets up the RecyclerView. The end of that
 * setup calls pullData, whose findAll callback replaces the rows and pushes them into the inner
 * adapter. Ads are set up only inside the callback passed to setOnLoginStateChanged, because
 * initAds reads the signed-in user's uid.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.toForTextView
import com.dradalio.base.toHumanDateTime
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.PointRedeemService
import com.dradalio.posmojo.firebase.RewardCollections
import com.dradalio.posmojo.firebase.pojo.PointRedeemRow
import kotlinx.android.synthetic.main.activity_point_redeem.*
import kotlinx.android.synthetic.main.item_point_redeem.view.*

class PointRedeemActivity : BaseChildAuthActivity() {

    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    // Assigned only in the findAll callback, so reading it before the first load completes throws
    // for an uninitialized lateinit.
    private lateinit var rows: ArrayList<PointRedeemRow>

    private lateinit var mPointRedeemService: PointRedeemService

    // Stays null when the banner is hidden for this user, and the safe call in initAds then skips
    // all ad setup.
    private var mBannerAds: BannerAds? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_redeem)

        setTitle("Point Redeem")
        // Must follow setContentView, since initApp reaches the synthetic views btn_redeem,
        // btn_back and recycler_view.
        initApp()

        setOnLoginStateChanged(){
            initAds()
        }

    }

    private fun initAds() {
        if(!appSetting.isHideAdsBanner(mFirebaseUser.uid)){
            mBannerAds = BannerAds(this, findViewById(R.id.adView))
        }

        mBannerAds?.also { ads ->

            ads.setOnAdOpened {
                ads.removeAds()
                appSetting.hideAdsBannerToday()
            }

            ads.loadAds()
        }

    }

    override fun initApp(){
        // The service is bound to the branch id read at this point and is not rebuilt if that
        // setting changes later.
        mPointRedeemService = PointRedeemService(appSetting.branchId)
        btn_redeem.setOnClickListener {
            startInputActivity()
        }

        btn_back.setOnClickListener {
            finish()
        }

        initRecycleView()
    }

    private fun startInputActivity() {
        val intent = Intent(getBaseContext(), PointRedeemInputActivity::class.java)
        startActivityForResult(intent, 9002)
    }

    private fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(getBaseContext())
        recycler_view.setHasFixedSize(true)
        recycler_view.isNestedScrollingEnabled = false
        recycler_view.layoutManager = LinearLayoutManager(recycler_view.context)
        recycler_view.adapter = mRecycleViewAdapter

        // Called last, because the findAll callback uses mRecycleViewAdapter, which must already
        // be assigned.
        pullData()
    }

    private fun pullData() {
        showLoading()
        mPointRedeemService.findAll {
            // For example, 3 rows give a title of the point_redeem string followed by " [3]".
            setTitle(getString(R.string.point_redeem) + " [" + it.size + "]")
            rows = it
            mRecycleViewAdapter.updateData(rows)
            hideLoading()
        }
    }

    inner class MyRecycleViewAdapter(val context: Context) : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {

        private val itemView: Int = R.layout.item_point_redeem
        var dataSet: ArrayList<PointRedeemRow> = arrayListOf()

        fun updateData(categoryRows: ArrayList<PointRedeemRow>) {
            // Keeps the caller's list reference rather than a copy, and notifyDataSetChanged then
            // rebinds every visible row.
            this.dataSet = categoryRows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val rowView = LayoutInflater.from(context).inflate(itemView, parent, false)
            return ListViewHolder(rowView)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            fun bindView(position: Int) {
                val row = dataSet[position]
                val rewardCollections = RewardCollections()
                // A null json_data is parsed as "[]", which yields an empty collection.
                rewardCollections.initByJson(row.data.json_data ?: "[]")

                rewardCollections.rewardKeeperList.forEach {
                    Log.d(getTag(), "Json Data " + it.rewardRow.data.image_full_url)
                }

                // A null created_at leaves the text null, because run is skipped by the safe call.
                rowView.v_created_at.text = row.data.created_at?.run { toHumanDateTime() }
                rowView.v_customer_name.text = "นาย xxx xxx"
                rowView.v_reward_name.text = "ของขวัญ 1"
                rowView.v_reward_points.text = row.data.points.toForTextView()
                rowView.v_officer_name.text = "เจ้าหน้าที่ : นาย zzz zzz"

            }
        }
    }
}
