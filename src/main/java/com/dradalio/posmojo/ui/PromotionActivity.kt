/*
 * Shows the business's promotions in a filterable list and opens an input screen to create or edit
 * one. After login, onCreate sets up ads and the list, and pullData loads all rows from the
 * promotion service into baseRows. pullData then rebuilds the type spinner, whose selection fills
 * tmpRows. filterData then narrows tmpRows by the search text and hands the result to the adapter.
 * saveChange and editClicked carry state across the clear-all dialog and the input screen, and the
 * saveChange flag goes back to the caller when the screen finishes.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.android.gms.ads.AdView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.setAutoFabHind
import com.dradalio.base.toHumanDate
import com.dradalio.base.toast
import com.dradalio.libs.ImageUtils
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.PromotionService
import com.dradalio.posmojo.firebase.pojo.Promotion
import com.dradalio.posmojo.firebase.pojo.PromotionRow
import com.dradalio.posmojo.statics.RequestCode

import kotlinx.android.synthetic.main.activity_promotion.*
import kotlinx.android.synthetic.main.item_promotion.view.*

import java.util.Calendar
import java.util.Date

/**
 * Child screen that needs an authenticated user; views come from synthetic bindings of
 * activity_promotion and item_promotion.
 */
class PromotionActivity : BaseChildAuthActivity() {

    private lateinit var mRecycleViewAdapter: MyRecycleViewAdapter
    private lateinit var mImageUtils: ImageUtils
    private lateinit var mPromotionService: PromotionService

    private lateinit var optionsMenu: Menu
    /**
     * Set once any change is made here and returned to the caller as the "save_change" extra.
     */
    private var saveChange = false
    /**
     * Stops a second input screen opening before the first returns; onActivityResult clears it.
     */
    private var editClicked = false
    /**
     * Full list from the last pull; tmpRows is the spinner-filtered view of it, and may be the
     * same list object.
     */
    private var baseRows = ArrayList<PromotionRow>()
    private var tmpRows = ArrayList<PromotionRow>()
    private var searchText = ""
    private var iconActive: Drawable? = null
    private var iconNotActive: Drawable? = null
    private var uploadLimit = 50
    /**
     * Taps on the clear menu item left before the confirmation dialog is shown.
     */
    private var requestDeleteCount = 4
    private var mBannerAds: BannerAds? = null
    /**
     * Number of promotions allowed once the subscription has expired.
     */
    private var rowLimit = 1
    private val prefixFileName = "promotion_"

    private lateinit var cleanAllDialog: SweetAlertDialog

    private lateinit var promotionTypeSpinnerList: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion)
        title = getString(R.string.promotion)

        // The add and back buttons are wired before login, but the list and ads are built only in
        // the login callback.
        initApp()
        setOnLoginStateChanged {
            initAds()
            initRecycleView()
            // Assumes onCreateOptionsMenu has already set optionsMenu by the time this callback
            // runs.
            if (isOnOtherBranchMode()) {
                optionsMenu.findItem(R.id.action_more).isVisible = false
            }
        }
    }

    override fun initApp() {
        mPromotionService = PromotionService(appSetting.businessId, appSetting.branchId)
        mImageUtils = ImageUtils(this)

        btn_add.setOnClickListener {
            // With an expired subscription and rowLimit 1, a second promotion is refused:
            // baseRows.size 1 >= 1 shows the toast.
            if (appSetting.isSubscriptionExpired() && baseRows.size >= rowLimit) {
                toast("สร้างโปรโมชั่นเกิน $rowLimit โปร ได้ใน Pro Version เท่านั้น", 16)
            } else {
                // An empty PromotionRow makes the input screen create a new promotion.
                startPromotionInputActivity(PromotionRow())
            }
        }

        btn_back.setOnClickListener {
            finishWithCondition()
        }

        if (!appSetting.isSubscriptionExpired()) uploadLimit = 200

        iconActive = ContextCompat.getDrawable(baseContext, R.drawable.ic_brightness_1)
        if (iconActive != null) {
            DrawableCompat.wrap(iconActive!!)
            iconActive!!.setTint(this.getColor(R.color.enableLight))
        }
        iconNotActive = ContextCompat.getDrawable(baseContext, R.drawable.ic_brightness_1)
        if (iconNotActive != null) {
            DrawableCompat.wrap(iconNotActive!!)
            iconNotActive!!.setTint(this.getColor(R.color.disableLight))
        }
    }

    private fun initAds() {
        val uid = mFirebaseUser.uid
        // The banner is created only when it is not hidden for this user; otherwise mBannerAds
        // stays null and the run block is skipped.
        if (!appSetting.isHideAdsBanner(uid)) {
            val view = findViewById<AdView>(R.id.adView)
            mBannerAds = BannerAds(this, view)
        }
        mBannerAds?.run {
            // Opening the ad removes the banner and hides it for the rest of the day.
            setOnAdOpened {
                removeAds()
                appSetting.hideAdsBannerToday()
            }
            loadAds()
        }
    }

    private fun initPromotionType() {
        // The first three entries are fixed filters; the promotion types follow in the order of
        // Promotion.promotionTypeList.
        promotionTypeSpinnerList = arrayListOf("ทั้งหมด", "ที่เปิดใช้งาน", "ที่ไม่เปิดใช้งาน")
        Promotion.promotionTypeList.forEach {
            promotionTypeSpinnerList.add(getString(it.descResourceId))
        }
        createPromotionTypeSpinner()
    }

    private fun createPromotionTypeSpinner() {
        val spinArrayAdapter = ArrayAdapter(baseContext, android.R.layout.simple_dropdown_item_1line, promotionTypeSpinnerList)
        spinArrayAdapter.setDropDownViewResource(R.layout.dropdown_item_1line)
        spn_promotion_type.adapter = spinArrayAdapter
        spn_promotion_type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Exceptions from filtering are swallowed, so a bad row leaves the list as it was.
                try {
                    onPromotionTypeChange(position)
                } catch (e: Exception) {
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // Resets the filter to "all" each time the spinner is rebuilt after a pull.
        spn_promotion_type.setSelection(0)
    }

    fun onPromotionTypeChange(position: Int) {
        // Positions 0 to 2 are all, active and inactive. Later positions subtract the count of
        // fixed entries. With 3 fixed entries, position 3 maps to promotionTypeList[0].
        tmpRows = when (position) {
            // No copy is made here, so tmpRows refers to baseRows itself.
            0 -> baseRows
            1 -> baseRows.filterTo(ArrayList()) { row -> row.data.on_active == true }
            2 -> baseRows.filterTo(ArrayList()) { row -> row.data.on_active == false }
            else -> baseRows.filterTo(ArrayList()) { row ->
                row.data.promotion_type == Promotion.promotionTypeList[position - (promotionTypeSpinnerList.size - Promotion.promotionTypeList.size)]
            }
        }

        // Re-applies the current search text on top of the type filter.
        filterData()
    }

    fun filterByText(t: String) {
        searchText = t
        filterData()
    }

    /**
     * Case-insensitive match on name or description. Every row must have a non-null name, while a
     * null description simply fails to match.
     */
    private fun filterData() {
        if (searchText != "") {
            val tmpProducts = tmpRows.filterTo(ArrayList()) { row ->
                row.data.name!!.toUpperCase().contains(searchText.toUpperCase())
                        || row.data.desc?.toUpperCase()?.contains(searchText.toUpperCase()) == true
            }
            // The filtered list is built afresh, so tmpRows itself is not changed by searching.
            mRecycleViewAdapter.updateData(tmpProducts)
        } else mRecycleViewAdapter.updateData(tmpRows)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishWithCondition()
                true
            }
            R.id.menu_import -> {
                true
            }
            R.id.menu_clear_data -> {
                // The clear dialog only appears after several repeated taps
                if (requestDeleteCount == 0) {
                    // Once the counter has reached zero, the fifth and every later tap opens the
                    // dialog.
                    clearData()
                } else {
                    // Taps one to four count down from 4 to 0 without any visible effect.
                    requestDeleteCount--
                }
                true
            }
            else -> super.onOptionsItemSelected(item)

        }

    }

    override fun onBackPressed() {
        finishWithCondition()
    }

    private fun finishWithCondition() {
        // Reuses the launching intent as the result, carrying the saveChange flag back.
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun clearData() {
        cleanAllDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.delete_all))
                .setContentText(getString(R.string.do_you_want_to_delete_all))
                .setConfirmText(getString(R.string.yes_delete_all))
                .setCancelText(getString(R.string.no))
                .setConfirmClickListener {
                    // The dialog closes before the service call, and the loading indicator covers
                    // the wait.
                    cleanAllDialog.dismiss()
                    showLoading()
                    mPromotionService.clearAll {
                        hideLoading()
                        // Marks the data as changed so the caller is told on finish, then reloads
                        // the now-cleared list.
                        saveChange = true
                        pullData()
                    }
                }
        cleanAllDialog.show()
        // The buttons are restyled only after show(), once the dialog has built them.
        cleanAllDialog.findViewById<Button>(R.id.cancel_button).setBackgroundResource(R.drawable.green_button_background)
        cleanAllDialog.findViewById<Button>(R.id.confirm_button).setBackgroundResource(R.drawable.red_button_background)
    }


    private fun startPromotionInputActivity(row: PromotionRow) {
        if (!editClicked) {
            editClicked = true
            val intent = Intent(baseContext, PromotionInputActivity::class.java)
            // Passes the row as an extra; a blank row means a new promotion.
            intent.putExtra("object_row", row)
            startActivityForResult(intent, RequestCode.PROMOTION_INPUT_ACTIVITY)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cleared for every result, including cancel, so the next tap can open the input screen
        // again.
        editClicked = false
        // Reloads only when the input screen reports RESULT_OK.
        if (requestCode == RequestCode.PROMOTION_INPUT_ACTIVITY && resultCode == Activity.RESULT_OK) pullData()
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Stored so the login callback can hide the "more" item in other-branch mode.
        optionsMenu = menu
        menuInflater.inflate(R.menu.promotion, menu)

        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = String.format("%s...", getString(R.string.promotion_search))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filters on every keystroke; submitting does nothing more.
            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) filterByText(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }
        })

        return true
    }

    private fun initRecycleView() {
        mRecycleViewAdapter = MyRecycleViewAdapter(baseContext)
        recycler_view.apply {
            setHasFixedSize(true)
            // Nested scrolling is turned off so the list scrolls within its parent layout.
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(recycler_view.context)
            adapter = mRecycleViewAdapter
        }

        // Other-branch mode is read-only here: no add button.
        if (isOnOtherBranchMode()) btn_add_wrapper.visibility = View.GONE else btn_add_wrapper.visibility = View.VISIBLE

        // Ties the add button's visibility to list scrolling.
        recycler_view.setAutoFabHind(btn_add)
        pullData()
    }

    private fun pullData() {
        showLoading()
        mPromotionService.findAll { rows ->
            title = (getString(R.string.promotion) + " [" + rows.size + "]")
            baseRows = rows
            // Shows every row at once; initPromotionType then rebuilds the spinner, and its
            // selection re-applies the filter and search.
            mRecycleViewAdapter.updateData(baseRows)
            hideLoading()
            initPromotionType()
        }
    }


    fun copyBillText(row: PromotionRow) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard text comes from the row's own formatter, with the branch currency.
        val clip = ClipData.newPlainText("Promotion Text", row.toText(baseContext, appSetting.branchCurrency))
        clipboard.setPrimaryClip(clip)
        this@PromotionActivity.toast("Copy is complete", 17)

    }


    /**
     * Binds PromotionRow items to item_promotion views; click and long-press call back into the
     * activity.
     */
    inner class MyRecycleViewAdapter(val context: Context) : RecyclerView.Adapter<MyRecycleViewAdapter.ListViewHolder>() {
        var dataSet: ArrayList<PromotionRow> = ArrayList()

        fun updateData(rows: ArrayList<PromotionRow>) {
            // Replaces the list reference and redraws every item.
            dataSet = rows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ListViewHolder {
            val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_promotion, viewGroup, false)

            return ListViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ListViewHolder, position: Int) {
            viewHolder.bindView(position)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        // ViewHolder
        inner class ListViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {

            fun bindView(position: Int) {
                // Reads from the dataSet current at bind time, so position must be within the last
                // list given to updateData.
                val row = dataSet[position]

                rowView.v_promotion_name.text = row.data.name
                rowView.v_promotion_detail.text = row.data.getPromotionDetailText(baseContext, appSetting.branchCurrency)
                if (row.data.desc == null || row.data.desc!!.isBlank()) {
                    rowView.v_promotion_desc.visibility = View.GONE
                } else {
                    rowView.v_promotion_desc.visibility = View.VISIBLE
                    // Newlines become <br> so line breaks survive HTML rendering.
                    rowView.v_promotion_desc.text = Html.fromHtml(row.data.desc?.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT)
                }

                try {
                    // Any failure, such as a null date, leaves the date line empty rather than
                    // crashing the bind.
                    rowView.v_promotion_date.text = "${row.data.start_at!!.toHumanDate()} ${getString(R.string.to)} ${row.data.end_at!!.toHumanDate()}"
                } catch (e: Exception) {
                    rowView.v_promotion_date.text = ""
                }

                val cal = Calendar.getInstance()
                // One day back from now, so a promotion still counts as current when its end time
                // is up to 24 hours in the past.
                cal.add(Calendar.DATE, -1)
                val subtractedCal = cal.time

                // Active and in range shows the enabled icon; active but out of range shows the
                // warning icon; inactive shows the disabled icon. Active rows need non-null
                // start_at and end_at.
                if (row.data.on_active == true) {
                    if (row.data.start_at!!.before(Date()) && row.data.end_at!!.after(subtractedCal)) rowView.v_on_active.setImageDrawable(getDrawable(R.drawable.ic_brightness_enable))
                    else rowView.v_on_active.setImageDrawable(getDrawable(R.drawable.ic_brightness_warning))
                } else rowView.v_on_active.setImageDrawable(getDrawable(R.drawable.ic_brightness_disable))

                // Editing is only possible outside other-branch mode.
                if (!isOnOtherBranchMode()) rowView.setOnClickListener { startPromotionInputActivity(row) }
                // Long-press copies the promotion text in every mode and consumes the event.
                rowView.setOnLongClickListener {
                    copyBillText(row)
                    true
                }
            }

        }
    }
}
