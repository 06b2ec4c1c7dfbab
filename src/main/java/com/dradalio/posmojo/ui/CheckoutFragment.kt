/*
 * Checkout screen for the current bill held by a BillManager. It lists the bill items, lets the
 * user switch wholesale pricing and edit items in a dialog, and passes pay, back and promotion
 * actions to CheckOutCommander. onCreateView builds AppSetting, then onViewCreated runs initApp,
 * which sets up the list adapter, the pay controls, the wholesale switch and the edit dialog.
 * updateUi then reads billHolder to refresh the summary, the promotion block, the discounts and
 * the net total. It relies on initApp having run first, and it asserts billHolder non-null
 * throughout.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.base.BaseFragment
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.models.BillManager
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.CashierMode
import com.dradalio.posmojo.statics.PaymentMethod

/**
 * onOtherBranchMode only affects the colour of the device indicator bar; the bill manager is read
 * on every updateUi call rather than copied.
 */
class CheckoutFragment(
    private val checkOutCommander: CheckOutCommander,
    var mBillManager: BillManager,
    var onOtherBranchMode: Boolean
) : BaseFragment() {
    private lateinit var menu: PopupMenu
    private lateinit var mDialogBillItem: DialogBillItem
    private lateinit var billItemCommander: BillItemCommander
    lateinit var appSetting: AppSetting
    private lateinit var billItemRecycleViewUtil: BillItemRecycleViewUtil

    companion object {
        fun newInstance(
            checkOutCommander: CheckOutCommander,
            billManager: BillManager,
            onOtherBranchMode: Boolean
        ): CheckoutFragment = CheckoutFragment(checkOutCommander, billManager, onOtherBranchMode)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // AppSetting is created here, before onViewCreated calls initApp, because every later
        // method reads appSetting.
        appSetting = AppSetting(requireContext())

        return inflater.inflate(R.layout.fragment_checkout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initApp()
    }

    fun initApp() {
        initRecycleView()
        // The pay button's label follows the stored payment method. A tap calls doPay and a long
        // press calls doPayOther, whatever the label says.
        if (appSetting.paymentMethod == PaymentMethod.cash) {
            requireView().findViewById<Button>(R.id.btn_pay).text =
                getString(R.string.pay_cash)
        } else {
            requireView().findViewById<Button>(R.id.btn_pay).text =
                getString(R.string.pay_qr_code)
        }

        // The wholesale switch is shown only when the branch has wholesale enabled and the cashier
        // mode is not restaurant. Otherwise it stays hidden and gets no listener.
        if (appSetting.branchWholesaleEnable) {
            if (appSetting.branchCashierMode == CashierMode.restaurant) {
                requireView().findViewById<LinearLayout>(R.id.sw_wholesale_enable_wrapper).visibility =
                    View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.sw_wholesale_enable_wrapper).visibility =
                    View.VISIBLE
                // A toggle writes the flag into the bill data, then calls updateUi to recompute
                // prices. updateUi sets isChecked to the value just chosen, and a CompoundButton
                // only notifies on a real change, so this does not loop.
                requireView().findViewById<Switch>(R.id.sw_wholesale_enable).setOnCheckedChangeListener { _, b ->
                    mBillManager.billHolder!!.billRow.let {
                        it.data.wholesale_enable = b
                    }
                    updateUi()

                }
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.sw_wholesale_enable_wrapper).visibility =
                View.GONE
        }

        updateDeviceIndicator()
        initDialog()

        requireView().findViewById<Button>(R.id.btn_back).setOnClickListener {
            checkOutCommander.onBackClick()
        }

        requireView().findViewById<ImageView>(R.id.btn_promotion_info).setOnClickListener {
            checkOutCommander.startPromotionInfoActivity()
        }

        requireView().findViewById<Button>(R.id.btn_pay).setOnClickListener {
            checkOutCommander.doPay()
        }

        requireView().findViewById<Button>(R.id.btn_pay).setOnLongClickListener {
            checkOutCommander.doPayOther()
            true
        }

        // The popup's item ids 0 and 1 pick the payment route. Any id other than 0 falls into the
        // QR code branch.
        menu = PopupMenu(
            requireContext(),
            requireView().findViewById<ImageButton>(R.id.btn_pay_options)
        )
        menu.menu.add(Menu.NONE, 0, 0, R.string.pay_cash)
        menu.menu.add(Menu.NONE, 1, 1, R.string.pay_qr_code)
        menu.setOnMenuItemClickListener { item ->
            if (item.itemId == 0) {

                checkOutCommander.doPayCash()
            } else {
                checkOutCommander.doPayQrCode()
            }
            true
        }

        requireView().findViewById<ImageButton>(R.id.btn_pay_options).setOnClickListener {
            menu.show()
        }

    }

    private fun updateDeviceIndicator() {
        requireView().findViewById<View>(R.id.v_device_indicator)
            .apply {
                if (onOtherBranchMode) {
                    background = activity?.getDrawable(R.color.indicator_officer_device)
                } else {
                    background = activity?.getDrawable(R.color.indicator_my_device)
                }
            }
    }

    private fun initDialog() {
        // The host must implement BillItemModifyContract.ParentWorker and also be an Activity, or
        // these casts throw ClassCastException.
        val rootActivity = requireContext() as BillItemModifyContract.ParentWorker
        billItemCommander = BillItemCommander(rootActivity)
        val ctx = (requireContext() as Activity)
        mDialogBillItem = DialogBillItem(ctx, appSetting.branchCurrency, billItemCommander)
    }

    /**
     * The dialog works on item.copy(). The commander then receives both the original row and the
     * edited one, so it can find what to replace.
     */
    fun editItem(item: BillItemRow) {
        val cloneBillItem = item.copy()
        mDialogBillItem.show(cloneBillItem) { updatedBillItem ->
            checkOutCommander.updateBillItem(item, updatedBillItem)
        }
    }

    /**
     * Rebuilds all totals from billHolder. It must run after initApp, because it uses
     * billItemRecycleViewUtil and appSetting.
     */
    fun updateUi() {

        requireView().findViewById<Switch>(R.id.sw_wholesale_enable).isChecked =
            mBillManager.billHolder!!.billRow.data.wholesale_enable


        // The summary shows the number of grouped rows, then the bill's qty, with null shown as
        // 0.0.
        val groupingBillItemRows = mBillManager.billHolder!!.getGroupingBillItemRows()

        requireView().findViewById<TextView>(R.id.v_bill_summary).text =
            "" + groupingBillItemRows.size + " ${getString(R.string.kinds_of_products)} (${(mBillManager.billHolder!!.billRow.data.qty ?: 0.0).toForTextView()} ${getString(
                R.string.pieces
            )})"

        // Collects at most two discounts, in fixed order: the promotion discount first, then the
        // wholesale discount.
        var sumDiscount = doubleArrayOf().asList()


        // The promotion block appears only when a promotion exists and causeCount is above zero.
        // Only then is its discount counted.
        if (mBillManager.billHolder!!.promotionDiscount != null && mBillManager.billHolder!!.promotionDiscount!!.causeCount > 0) {
            mBillManager.billHolder!!.let {
                it.promotionDiscount?.let { promotionDiscount ->
                    requireView().findViewById<TextView>(R.id.v_promotion_name).text =
                        promotionDiscount.promotionRow.data.name
                    requireView().findViewById<TextView>(R.id.v_promotion_detail).text =
                        promotionDiscount.promotionRow.data.getPromotionDetailText(
                            requireContext(),
                            appSetting.branchCurrency
                        )
                    requireView().findViewById<TextView>(R.id.v_promotion_detail2).text =
                        promotionDiscount.causeDetailText(
                            requireContext(),
                            appSetting.branchCurrency
                        )
                    sumDiscount = sumDiscount.plus(promotionDiscount.promotionDiscount)
                }
            }
            requireView().findViewById<LinearLayout>(R.id.layout_promotion_detail).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_promotion_detail).visibility =
                View.GONE
        }


        //wholesale discount
        updateRecycleView()
        // updateRecycleView, called just above, recomputes wholesaleDiscount from the current
        // items, so this check has to come after it.
        if (billItemRecycleViewUtil.wholesaleDiscount > 0) {
            sumDiscount = sumDiscount.plus(billItemRecycleViewUtil.wholesaleDiscount)
        }

        var discountText = ""

        // With a promotion discount of 20 and a wholesale discount of 5, the text reads "-(20+5)".
        // With only one of them, e.g. 5, it reads "-5". Both are formatted by toForTextView.
        if (sumDiscount.size > 1) {
            discountText =
                "-(${sumDiscount.first().toForTextView()}+${sumDiscount.last().toForTextView()})"
        } else if (sumDiscount.size > 0) {
            discountText = "-${sumDiscount.first().toForTextView()}"
        }

        // An empty discount text means no discount applied, so the gross-minus-discount line is
        // hidden.
        if (discountText == "") {
            requireView().findViewById<TextView>(R.id.v_income_desc).text = ""
            requireView().findViewById<TextView>(R.id.v_income_desc).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.v_income_desc).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.v_income_desc).text =
                mBillManager.billHolder!!.billRow.data.money_amount.toForTextView() + discountText
        }

        // Net is the gross amount minus all discounts, with null treated as 0.0. For example, 100
        // - (20 + 5) gives 75.
        val netPrice = (mBillManager.billHolder!!.billRow.data.money_amount ?: 0.0) - sumDiscount.sum()
        requireView().findViewById<TextView>(R.id.v_income).text =
            netPrice.formatCurrencyWithSuffix(appSetting.branchCurrency)
    }

    /**
     * In restaurant mode, makeSubRef regroups items into sections before the section adapter is
     * refreshed and reattached. Other modes feed the flat billItemRows. Both branches write the
     * computed wholesale discount back into the bill's money_discount_wholesale.
     */
    private fun updateRecycleView() {
        billItemRecycleViewUtil.wholesaleEnable =
            mBillManager.billHolder!!.billRow.data.wholesale_enable
        if (appSetting.branchCashierMode == CashierMode.restaurant) {
            mBillManager.billHolder!!.makeSubRef()
            billItemRecycleViewUtil.updateDataSection(mBillManager.billHolder!!.sections)
            mBillManager.billHolder!!.billRow.data.money_discount_wholesale =
                billItemRecycleViewUtil.wholesaleDiscount
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =
                billItemRecycleViewUtil.sectionAdapter
        } else {
            billItemRecycleViewUtil.updateDataSimple(mBillManager.billHolder!!.billItemRows)
            mBillManager.billHolder!!.billRow.data.money_discount_wholesale =
                billItemRecycleViewUtil.wholesaleDiscount
        }

    }

    /**
     * The layout is chosen once from the cashier mode. updateRecycleView must take the same
     * branch, or data would go to an adapter that is not attached.
     */
    private fun initRecycleView() {
        billItemRecycleViewUtil = BillItemRecycleViewUtil(
            requireContext(),
            appSetting.branchCurrency,
            { editItem(it) }
        )

        if (appSetting.branchCashierMode == CashierMode.restaurant) initRecycleViewSection()
        else initRecycleViewSimple()

    }

    private fun initRecycleViewSection() {
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =
            billItemRecycleViewUtil.sectionAdapter
    }

    /**
     * The flat list keeps a fixed size and has nested scrolling off. It uses the simple adapter,
     * which updateDataSimple refreshes.
     */
    private fun initRecycleViewSimple() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(recyclerView.context)
            adapter = billItemRecycleViewUtil.simpleAdapter
        }
    }


}
