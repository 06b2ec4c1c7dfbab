/*
 * Shows a fixed menu of report types, and each row opens its report screen when tapped. onCreate
 * builds the list at once through initApp, but sets up ads only inside the setOnLoginStateChanged
 * callback, because that setup needs the current user's uid. getMenuArray produces RowObject
 * entries that RecyclerViewAdapter binds as title, description, a pro badge and a click lambda.
 * Each row's lambda calls one of the start… methods, which either checks the subscription or, when
 * ads are not hidden for the uid, shows a rewarded ad first and starts the activity from its
 * callback.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.toastCenter
import com.dradalio.libs.ads.BannerAds
import com.dradalio.libs.ads.InterstitialAds
import com.dradalio.libs.ads.RewardedAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.Expense

class ReportActivity : BaseChildAuthActivity() {
    /**
     * Assigned once by initRecycleView, and its isInitialized guard stops the list being rebuilt.
     */
    private lateinit var mRecyclerViewAdapter : RecyclerViewAdapter
    /**
     * Assigned only in initAds and only when ads are not hidden, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mRewardedAds: RewardedAds
    private lateinit var mInterstitialAds: InterstitialAds
    private lateinit var mBannerAds: BannerAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        setTitle(getString(R.string.report))
        initApp()
        // Ads are built here rather than directly in onCreate because initAds reads
        // mFirebaseUser.uid to decide whether ads are hidden.
        setOnLoginStateChanged{
            initApp2()
            initAds()
        }
    }

    override fun initApp() {
        initRecycleView()
        findViewById<Button>(R.id.btn_back).let {
            it.setOnClickListener {
                finish()
            }
        }
    }

    private fun initAds() {
        var appSetting = appSetting
        var firebaseUser = mFirebaseUser
        // The decision is made per user uid, and the same call is repeated in each start… method
        // so it is read fresh at click time.
        var hideAds = appSetting.isHideAdsBanner(firebaseUser.uid)
        if (!hideAds) {
            //BannerAds
            var v_adView = findViewById<AdView>(R.id.adView)
            mBannerAds = BannerAds(this, v_adView)

            //RewardedAds
            mRewardedAds = RewardedAds(this)

            //InterstitialAds
            mInterstitialAds = InterstitialAds(this)
        }

        // Needed because mBannerAds is lateinit and is left unassigned when hideAds is true.
        if (this::mBannerAds.isInitialized) {
            // Opening the banner removes it and records in appSetting that banners are hidden for
            // today, which the later isHideAdsBanner checks see.
            mBannerAds.setOnAdOpened() {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    /**
     * One menu row: text for the two labels, pro controls only the badge's visibility, and onClick
     * is run by the row's click listener.
     */
    class RowObject(var title:String,
                    var desc:String,
                    var pro:Boolean,
                    var onClick:() -> Unit)

    /**
     * List order is display order. The pro flag does not gate anything by itself, and any access
     * check happens inside the called start… method.
     */
    private fun getMenuArray(): ArrayList<RowObject> {
        return arrayListOf<RowObject>(
            RowObject(
                getString(R.string.monthly_sales_summary),
                getString(R.string.monthly_summary_desc),
                false
            ) {
                startReportMonthActivity()
            },
            RowObject(
                getString(R.string.yearly_sales_summary),
                getString(R.string.yearly_summary_desc),
                false
            ) {
                startReportYearActivity()
            },
            RowObject(
                "สินค้าขายดีรายวัน",
                "สินค้าขายดี พร้อมยอดขายรายวัน",
                true
            ) {
                startReportBestsellerDayActivity()
            },
            RowObject(
                "สินค้าขายดีรายเดือน",
                "สินค้าขายดี พร้อมยอดขายรายเดือน",
                true
            ) {
                startReportBestsellerMonthActivity()
            },
            RowObject(
                "สินค้าขายดีรายปี",
                "สินค้าขายดี พร้อมยอดขายรายปี",
                true
            ) {
                startReportBestsellerYearActivity()
            },
            RowObject(
                "รายการซื้อสินค้าเข้ารายเดือน",
                "รายการซื้อสินค้า นำมาขาย รายเดือน",
                true
            ) {
                startReportBuyProductMonthActivity()
            },
            RowObject(
                "ค่าใช้จ่ายรายเดือน",
                "ค่าใช้จ่ายต่างๆ ที่ไม่ใช่สินค้า รายเดือน",
                true
            ) {
                startReportGeneralExpensesMonthActivity()
            }
        )
    }

    private fun startReportBestsellerDayActivity(){
        // An expired subscription shows a centered toast and nothing is started.
        if(appSetting.isSubscriptionExpired()){
            toastCenter(
                "ฟังก์ชั่นนี้สำหรับตัว Pro เท่านั้น"
            )
        }else{
            var intent = Intent(this, ReportBestsellerDayActivity::class.java)
            startActivity(intent)
        }
    }

    private fun startReportBestsellerMonthActivity(){
        if(appSetting.isSubscriptionExpired()){
            toastCenter(
                "ฟังก์ชั่นนี้สำหรับตัว Pro เท่านั้น"
            )
        }else{
            var intent = Intent(this, ReportBestsellerMonthActivity::class.java)
            startActivity(intent)
        }
    }

    private fun startReportBestsellerYearActivity(){
        // Starts directly, with no subscription or ad check.
        var intent = Intent(this, ReportBestsellerYearActivity::class.java)
        startActivity(intent)
    }

    private fun startReportMonthActivity() {
        var appSetting = appSetting
        var firebaseUser = mFirebaseUser
        var hideAds = appSetting.isHideAdsBanner(firebaseUser.uid)
        // When ads are not hidden, the activity is started from the rewarded ad's callback, so the
        // launch depends on mRewardedAds having been created in initAds.
        if (!hideAds) {
            mRewardedAds.show() {
                var intent = Intent(this, ReportMonthActivity::class.java)
                startActivity(intent)
            }
        } else {
            var intent = Intent(this, ReportMonthActivity::class.java)
            startActivity(intent)
        }
    }

    private fun startReportYearActivity() {
        var appSetting = appSetting
        var firebaseUser = mFirebaseUser
        var hideAds = appSetting.isHideAdsBanner(firebaseUser.uid)
        if (!hideAds) {
            mRewardedAds.show() {
                var intent = Intent(this, ReportYearActivity::class.java)
                startActivity(intent)
            }
        } else {
            var intent = Intent(this, ReportYearActivity::class.java)
            startActivity(intent)
        }
    }

    private fun startReportBuyProductMonthActivity() {
        var appSetting = appSetting
        var firebaseUser = mFirebaseUser
        var hideAds = appSetting.isHideAdsBanner(firebaseUser.uid)
        if (!hideAds) {
            mRewardedAds.show() {
                var intent = Intent(this, ReportBuyProductMonthActivity::class.java)
                startActivity(intent)
            }
        } else {
            var intent = Intent(this, ReportBuyProductMonthActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Opens ReportBuyProductMonthActivity, but adds the "expense_type" extra set to the enum name
     * "general_expenses" so that screen can tell this entry apart from the buy-product row, which
     * sends no extra.
     */
    private fun startReportGeneralExpensesMonthActivity() {
        var appSetting = appSetting
        var firebaseUser = mFirebaseUser
        var hideAds = appSetting.isHideAdsBanner(firebaseUser.uid)
        if (!hideAds) {
            mRewardedAds.show() {
                var intent = Intent(this, ReportBuyProductMonthActivity::class.java)
                    .putExtra("expense_type", Expense.ExpenseType.general_expenses.name)
                startActivity(intent)
            }
        } else {
            var intent = Intent(this, ReportBuyProductMonthActivity::class.java)
                .putExtra("expense_type", Expense.ExpenseType.general_expenses.name)
            startActivity(intent)
        }
    }

    /**
     * The adapter holds the list passed in from getMenuArray and has no add or remove method, so
     * getItemCount stays the same for the activity's life.
     */
    class RecyclerViewAdapter(var context: Context, var rowObjectSet: ArrayList<RowObject>) :
        RecyclerView.Adapter<RecyclerViewAdapter.ListViewHolder>() {
        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        override fun getItemCount(): Int {
            return rowObjectSet.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            var view: View = LayoutInflater.from(context)
                .inflate(R.layout.item_standard_menu, parent, false)
            return ListViewHolder(view)
        }

        /**
         * Declared inner so bindView can read the adapter's rowObjectSet by position.
         */
        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val rowObject = rowObjectSet[position]
                rowView.findViewById<TextView>(R.id.v_title).let {
                    it.text = rowObject.title
                }
                rowView.findViewById<TextView>(R.id.v_desc).let {
                    it.text = rowObject.desc
                }
                rowView.let {
                    // The listener is set again on every bind because holders are recycled, and a
                    // reused row must run the lambda of its current position.
                    it.setOnClickListener() {
                        rowObject.onClick.invoke()
                    }
                }
                rowView.findViewById<TextView>(R.id.v_pro).let {
                    // Both branches are set explicitly, since a recycled view may still carry the
                    // previous row's visibility. GONE also removes the badge's space from the
                    // layout.
                    it.visibility = if(rowObject.pro){
                        View.VISIBLE
                    }else{View.GONE}
                }
            }
        }
    }

    private fun initRecycleView() {
        // The guard keeps initApp from creating a second adapter if it is called again.
        if(!this::mRecyclerViewAdapter.isInitialized){
            mRecyclerViewAdapter = RecyclerViewAdapter(this, getMenuArray())
            var recycleView = findViewById<RecyclerView>(R.id.recycler_view)
            // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its size,
            // which fits a list that never changes.
            recycleView.setHasFixedSize(true);
            // Scrolling is not passed on to a scrolling parent when nested scrolling is disabled.
            recycleView.isNestedScrollingEnabled = false
            recycleView.setLayoutManager(LinearLayoutManager(recycleView.context))
            recycleView.adapter = mRecyclerViewAdapter
        }
    }

    fun initApp2() {

    }
}
