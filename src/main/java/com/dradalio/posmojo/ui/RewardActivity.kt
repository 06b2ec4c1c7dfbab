/*
 * Shows the current business branch's rewards, loaded through RewardService, and lets the user
 * filter them by name and open RewardInputActivity to add or edit one. initApp creates the
 * service, wires the buttons and builds the list, and pullData then fills baseRows and hands it to
 * the inner adapter. Search text narrows that list through filterData. A finished edit comes back
 * through onActivityResult, which reloads the list when a change is reported and folds it into
 * saveChange. finishWithCondition returns saveChange to the caller, and ads are set up inside the
 * login-state callback.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.setAutoFabHind
import com.dradalio.base.toForTextView
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.RewardService
import com.dradalio.posmojo.firebase.pojo.RewardRow
import com.dradalio.posmojo.statics.RequestCode

import kotlinx.android.synthetic.main.activity_reward.*
import kotlinx.android.synthetic.main.item_reward_linear.view.*

class RewardActivity : BaseChildAuthActivity() {

    private var editClicked: Boolean = false
    private var optionsMenu: Menu? = null
    // Becomes true once any returned edit reports a change, and the OR in onActivityResult keeps
    // it true from then on.
    private var saveChange: Boolean = false
    // The full, unfiltered result of the last findAll; filterData only reads it.
    private var baseRows = ArrayList<RewardRow>()
    // An empty string means no filter, so the adapter shows baseRows itself.
    private var searchText = ""
    private lateinit var mBannerAds: BannerAds
    private lateinit var mRewardedAds: RewardedAds
    private lateinit var mInterstitialAds: InterstitialAds

    private lateinit var mRewardService: RewardService
    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    private val prefixFileName = "reward_"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward)
        title = getString(R.string.reward)

        initApp()
        setOnLoginStateChanged {
            initAds()
        }
    }

    override fun initApp() {
        // Binds the service to one business and branch; it must exist before initRecycleView runs,
        // because that calls pullData.
        mRewardService = RewardService(appSetting.businessId, appSetting.branchId)
        btn_add.setOnClickListener {
            startInputActivity(RewardRow())
        }
        btn_back.setOnClickListener {
            finishWithCondition()
        }

        initRecycleView()
    }

    private fun initAds() {
        // The three ad objects are created only when banner ads are not hidden for this user, and
        // the isInitialized check skips the banner setup otherwise.
        val isHideAds = appSetting.isHideAdsBanner(mFirebaseUser.uid)
        if (!isHideAds) {
            mBannerAds = BannerAds(this, adView)
            mRewardedAds = RewardedAds(this)
            mInterstitialAds = InterstitialAds(this)
        }
        if (this::mBannerAds.isInitialized) {
            mBannerAds.setOnAdOpened {
                // Opening the banner removes it and hides banners for the rest of the day.
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishWithCondition(); true
            }
            R.id.menu_clear_data -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        finishWithCondition()
    }

    private fun finishWithCondition() {
        // Reuses the activity's own launching intent as the result data, carrying the accumulated
        // saveChange flag back to the caller.
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun startInputActivity(rewardRow: RewardRow) {
        // Blocks a second input screen from opening on a quick double tap; reset when the REWARD_INPUT_ACTIVITY
        // result comes back.
        if (!editClicked) {
            editClicked = true
            val mIntent = Intent(baseContext, RewardInputActivity::class.java)
            mIntent.putExtra("object_row", rewardRow)
            startActivityForResult(mIntent, RequestCode.REWARD_INPUT_ACTIVITY)
        }
    }

    // Only results for REWARD_INPUT_ACTIVITY are handled here; the guard flag is cleared whatever the result code,
    // so a cancelled edit still allows the next launch.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.REWARD_INPUT_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A missing extra defaults to true, so a plain RESULT_OK reloads the list; an
                    // explicit false skips the reload and leaves saveChange as it was.
                    val getSaveChange = data.getBooleanExtra("save_change", true)
                    if (getSaveChange) pullData()
                    saveChange = saveChange || getSaveChange
                }

            }
            editClicked = false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.optionsMenu = menu
        menuInflater.inflate(R.menu.reward, menu)
        val menuItem = menu.findItem(R.id.action_search)
        val searchView = menuItem.actionView as SearchView
        // The hint is the reward_search string followed by "...".
        val hint = String.format("%s...", getString(R.string.reward_search))
        searchView.queryHint = hint
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // Every keystroke filters again, so submitting has nothing left to do.
            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    filterByText(newText)
                }
                return true
            }
        })


        return true
    }

    fun filterByText(t: String) {
        searchText = t
        filterData()
    }

    private fun filterData() {
        // Filtering is a case-insensitive substring match on the name, e.g. "cof" matches "Coffee
        // Cup"; each row must have a non-null name because of the !! assertion.
        var dataFilter = arrayListOf<RewardRow>()

        if (searchText != "") {
            for (d in baseRows) {
                if (d.data.name!!.toUpperCase().contains(searchText.toUpperCase())) {
                    dataFilter.add(d)
                }
            }
        }

        // An empty search hands baseRows itself to the adapter rather than an empty filtered list.
        val dataSet = if (searchText == "") baseRows else dataFilter
        mRecycleViewAdapter.updateData(dataSet)
    }

    private fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        recycler_view.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(recycler_view.context)
            adapter = mRecycleViewAdapter
        }
        recycler_view.setAutoFabHind(btn_add)
        pullData()
    }


    private fun pullData() {
        showLoading()
        // The callback puts the row count in the title, e.g. three rows give the reward title
        // followed by " [3]". It replaces baseRows and shows the full list even if searchText is
        // set.
        mRewardService.findAll { dataList ->
            title = "${getString(R.string.reward)} [${dataList.size}]"
            baseRows = dataList
            mRecycleViewAdapter.updateData(baseRows)
            hideLoading()
        }
    }

    // Holds whichever list it was last given, and every update redraws all rows.
    inner class MyRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<com.dradalio.posmojo.ui.RewardActivity.MyRecycleViewAdapter.ListViewHolder>() {
        var dataSet: ArrayList<RewardRow> = ArrayList()

        fun updateData(rewardRows: ArrayList<RewardRow>) {
            // Stores the passed list object itself, so after pullData or an empty search the
            // adapter and baseRows share one list.
            this.dataSet = rewardRows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val v = LayoutInflater.from(context).inflate(
                R.layout.item_reward_linear, parent, false
            )
            return ListViewHolder(v)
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
                // Glide shows the reward_intro drawable until the row's intro image has loaded.
                Glide.with(applicationContext)
                    .load(row.data.image_intro_url)
                    .placeholder(R.drawable.reward_intro)
                    .into(rowView.v_image_intro)

                rowView.v_name.text = row.data.name
                rowView.v_points.text = "Points : ${row.data.points.toForTextView()}"
                rowView.v_desc.text = row.data.desc
                // Rewards of another branch are read-only
                if (!isOnOtherBranchMode()) {
                    rowView.setOnClickListener {
                        startInputActivity(row)
                    }
                }


            }
        }


    }

}
