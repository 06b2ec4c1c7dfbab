/*
 * Shows a grid of products with a category strip, a search box and scan and add-customer buttons,
 * and turns product taps into bill items handed to a MainContract.Commander. initApp builds the
 * commander, the column count, the two fixed category rows and the listeners, then creates the
 * product and category lists, which load asynchronously into their adapters. The chosen category
 * id and the search text are shared state that filterData combines over baseRows, the full product
 * list paired with each product's quantity on the current bill. updateProductQty is fed the bill's
 * items and section state; it refreshes those quantities, refilters, updates the summary, and the
 * section state then decides whether tapping a product adds it. The setup depends on requireView,
 * so it only runs from onViewCreated.
 */
package com.dradalio.posmojo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.dradalio.base.doVibrateLong
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.base.toastCenter
import com.dradalio.libs.GlideApp
import com.dradalio.libs.ImageUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.CategoryService
import com.dradalio.posmojo.firebase.pojo.BillItem
import com.dradalio.posmojo.firebase.pojo.BillItemRow
import com.dradalio.posmojo.firebase.pojo.Category
import com.dradalio.posmojo.firebase.pojo.CategoryRow
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.models.BillManager
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.BillItemState
import com.dradalio.posmojo.statics.CashierMode
import java.util.Date
import java.util.Locale
import org.json.JSONException

/**
 * The settings arrive through the constructor, and newInstance simply forwards them; they drive
 * the column count, the cashier mode, the currency and the stock and wholesale display.
 */
class ProductPadFragment(
    var appSetting: AppSetting
) : Fragment() {
    val TAG = "ProductPadFragment"

    /**
     * Selects the category filter: 0 shows every product, -1 shows only products with a quantity
     * above zero on the bill, and any other value must equal a product's category_id; 0 and -1
     * come from the two fixed rows built in initApp.
     */
    var categoryId = 0

    /**
     * Holds every product from the last pullData, each with its bill quantity; the list is
     * replaced on each pull, so quantities read 0 until the next updateProductQty.
     */
    private var baseRows = ArrayList<ProductItem>()

    private var mImageUtils: ImageUtils? = null

    /**
     * Overwritten in initApp; landscape uses half the configured count with integer division, so a
     * setting of 6 gives 3 and 5 gives 2.
     */
    private var productPadColumnNum = 3

    private lateinit var commanderMain: MainContract.Commander

    /**
     * qty is changed in place by updateProductQty, so the filtered lists handed to the adapter see
     * the same objects.
     */
    class ProductItem(var productRow: ProductRow, var qty: Double)

    /**
     * Starts as empty and is replaced by updateProductQty; bindView reads it to colour the
     * quantity badge and to decide whether a tap adds the product.
     */
    private var mBillSectionState = BillManager.BillSectionState.empty
    private lateinit var mProductRecycleViewAdapter: ProductRecycleViewAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product_pad, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        initApp()
    }

    override fun onAttach(context: Context) {
        Log.d(TAG, "onAttach")
        super.onAttach(context)
    }

    private fun initApp() {
        // The host must be MainActivity, otherwise this cast throws ClassCastException.
        commanderMain = MainCommander(context as MainActivity)

        productPadColumnNum =
            if (requireContext().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                appSetting.productPadColumnNum / 2
            else {
                appSetting.productPadColumnNum
            }

        mImageUtils = ImageUtils(requireContext())

        // Must be set before createCategoryRecycleView, because pullCategoryList copies these rows
        // and the lateinit field would throw if unset; ids 0 and -1 match the special cases in
        // filterData.
        templateCategoryRows = arrayListOf(
            CategoryRow(
                id = "all",
                data = Category(
                    id = 0,
                    name = getString(R.string.all),
                    image_url = "",
                    search_text = null,
                    updated_at = Date()
                )
            ),
            CategoryRow(
                id = "ordered",
                data = Category(
                    id = -1,
                    name = getString(R.string.ordered),
                    image_url = "",
                    search_text = null,
                    updated_at = Date()
                )
            )
        )

        // A short press starts the normal scan; the long press below starts the other scan and
        // returns true so the short click does not also fire.
        requireView().findViewById<View>(R.id.btn_scan_barcode).setOnClickListener {
            commanderMain.scanProduct()
        }

        requireView().findViewById<View>(R.id.btn_scan_barcode).setOnLongClickListener {
            commanderMain.scanProductOther()
            return@setOnLongClickListener true
        }

        requireView().findViewById<View>(R.id.btn_add_customer).setOnClickListener {
            commanderMain.fastAddBill()
        }

        requireView().findViewById<SearchView>(R.id.v_search).setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Each keystroke refilters immediately, so submit has nothing left to do and
                    // only reports the event as handled.
                    filterProduct(newText.orEmpty()); return true
                }

                override fun onQueryTextSubmit(query: String?) = true
            }
        )

        // The product adapter is created first; both lists fill later from their asynchronous
        // callbacks.
        createProductRecycleView()
        createCategoryRecycleView()

        // Restaurant mode hides barcode scanning and shows the sub-bill summary that updateUi
        // fills; every other mode does the reverse.
        if (appSetting.branchCashierMode == CashierMode.restaurant) {
            requireView().findViewById<View>(R.id.btn_scan_barcode).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.v_sub_bill_summary_wrapper).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.btn_scan_barcode).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.v_sub_bill_summary_wrapper).visibility =
                View.GONE
        }
    }

    /**
     * An empty string means no text filter is applied.
     */
    var searchText: String = ""

    private lateinit var templateCategoryRows: ArrayList<CategoryRow>

    private lateinit var mCategoryRecycleViewAdapter: CategoryRecycleViewAdapter

    private fun createCategoryRecycleView() {
        mCategoryRecycleViewAdapter = CategoryRecycleViewAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_view_category).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            adapter = mCategoryRecycleViewAdapter
        }
        pullCategoryList { mCategoryRecycleViewAdapter.updateData(it) }
    }

    /**
     * Only visibility changes here; the selected categoryId and the current filter stay in effect.
     */
    fun hideCategory() {
        requireView().findViewById<RecyclerView>(R.id.recycler_view_category).apply {
            visibility = View.GONE
        }
    }

    fun showCategory() {
        requireView().findViewById<RecyclerView>(R.id.recycler_view_category).apply {
            visibility = View.VISIBLE
        }
    }

    /**
     * Each call builds a fresh list that starts with the fixed "all" and "ordered" rows and
     * appends the stored categories, so the two fixed rows always come first; the callback runs
     * only once findAll delivers its rows.
     */
    private fun pullCategoryList(function: (ArrayList<CategoryRow>) -> Unit) {
        val categoryRows: ArrayList<CategoryRow> = arrayListOf()
        templateCategoryRows.forEach {
            categoryRows.add(it)
        }
        CategoryService(appSetting.businessId).findAll { dbRows ->
            dbRows.forEach { categoryRows.add(it) }
            function(categoryRows)
        }
    }

    /**
     * Also called by rebuildFragment to apply a new column count; each call creates a new adapter
     * and fetches the products again.
     */
    private fun createProductRecycleView() {
        mProductRecycleViewAdapter = ProductRecycleViewAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_view_product).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            val gridLayout = GridLayoutManager(activity, productPadColumnNum)
            this.layoutManager = gridLayout
            adapter = mProductRecycleViewAdapter
        }
        pullData { }
    }

    /**
     * Replaces baseRows with every fetched product at quantity 0 and shows that full list without
     * applying the current filter, then runs the callback.
     */
    private fun pullData(function: () -> Unit) {
        commanderMain.findAll { productRows ->
            baseRows = productRows.map { ProductItem(it, 0.0) } as ArrayList<ProductItem>
            mProductRecycleViewAdapter.updateData(baseRows)
            function()
        }
    }

    /**
     * Serialises the rows to JSON with Gson, logs the string, parses it back into an array and
     * logs each element; nothing is returned or stored.
     */
    fun tojson(rows: ArrayList<ProductRow>) {
        try {
            val gson = Gson()

            // convert java object to JSON format,
            // and returned as JSON formatted string

            val json: String = gson.toJson(rows.toTypedArray(), Array<ProductRow>::class.java)
            Log.d("output", "Product in Json Format: $json")

            val staff: Array<ProductRow> =
                gson.fromJson<Array<ProductRow>>(json, Array<ProductRow>::class.java)
            for (i in staff.indices) {
                Log.d("output", "Product in Object: " + staff[i].toString())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The search text is kept, so the new category is combined with any text already typed.
     */
    fun filterByCategory(categoryId: Int) {
        this.categoryId = categoryId
        filterData()
    }

    fun filterProduct(t: String) {
        searchText = t
        filterData()
    }

    /**
     * Category first: with categoryId -1 and products A at qty 2 and B at qty 0, only A remains.
     * The text filter then does a case-insensitive name match within that result; if no name
     * matches, barcodes are searched across all of baseRows, ignoring the category. For example,
     * typing 885 with no matching name lists every product whose barcode contains 885, in any
     * category.
     */
    private fun filterData() {
        var rows: List<ProductItem> = when (categoryId) {
            -1 -> baseRows.filter {
                it.qty > 0
            }
            0 -> baseRows
            else -> baseRows.filter {
                it.productRow.data.category_id == categoryId
            }
        }

        if (searchText != "") {
            rows = rows.filter {
                it.productRow.data.name!!.uppercase(Locale.getDefault())
                    .contains(searchText.uppercase(Locale.getDefault()))
            }
            // fall back to a barcode match over all products when no name matches
            if (rows.isEmpty()) {
                rows = baseRows.filter {
                    it.productRow.data.barcode!!.uppercase(Locale.getDefault())
                        .contains(searchText.uppercase(Locale.getDefault()))
                }
            }
        }

        // filterProduct and filterByCategory can run before createProductRecycleView, and touching
        // the lateinit adapter then would throw.
        if (::mProductRecycleViewAdapter.isInitialized)
            mProductRecycleViewAdapter.updateData(rows as ArrayList<ProductItem>)
    }

    /**
     * Recomputes the column count for the current orientation and recreates the product grid;
     * quantities drop to 0 until the next updateProductQty, and the category list is left as it
     * is.
     */
    fun rebuildFragment() {
        productPadColumnNum =
            if (requireContext().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                appSetting.productPadColumnNum / 2
            else {
                appSetting.productPadColumnNum
            }
        createProductRecycleView()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun reloadProductList(function: () -> Unit) {
        pullData(function)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateProductQty(
        billItemRows: ArrayList<BillItemRow>,
        billSectionState: BillManager.BillSectionState
    ) {
        mBillSectionState = billSectionState

        for (i in 0 until baseRows.size) {
            val qty = billItemRows.find {
                it.data.product_id == baseRows[i].productRow.id
            }?.data?.qty ?: 0.0
            baseRows[i].qty = qty
        }
        for (i in 0 until billItemRows.size) {
            val item: ProductItem? = baseRows.find {
                it.productRow.id == billItemRows[i].data.product_id
            }
            val qty = billItemRows[i].data.qty ?: 0.0
            if (item != null) {
                item.qty = qty
            }
        }
        filterData()
        updateUi(billItemRows)
    }

    @SuppressLint("SetTextI18n")
    fun updateUi(billItemRows: ArrayList<BillItemRow>) {
        try {

            val subAmountSubTotal: TextView = requireView().findViewById(R.id.v_sub_amount)
            val amount = billItemRows.sumOf {
                it.data.amount ?: 0.0
            }
            subAmountSubTotal.text = amount.formatCurrencyWithSuffix(appSetting.branchCurrency)

            val subSummaryItem = billItemRows.size
            val qtyItem = billItemRows.sumOf {
                it.data.qty ?: 0.0
            }
            val qtyForTextView = qtyItem.toForTextView()
            val subSummary: TextView = requireView().findViewById(R.id.v_sub_summary)
            subSummary.text = "$subSummaryItem อย่าง ($qtyForTextView ชิ้น)"
        } catch (e: Exception) {

        }
    }

    fun editItemByProductId(productRow: ProductRow) {
        commanderMain.editItemByProduct(
            productRow
        )
    }

    fun reloadCategoryList() {
        pullCategoryList { mCategoryRecycleViewAdapter.updateData(it) }
    }

    /**
     * Builds one unit of the product as a new bill item with no id: qty 1, amount equal to price
     * and amount_cost equal to cost, stamped with the commander's bill id and section time.
     */
    fun addItem(productRow: ProductRow) {
        val currentHmsTime = commanderMain.getCurrentHmsTime()
        val item = BillItemRow(
            null,
            data = BillItem(
                bill_id = commanderMain.getBillId(),
                product_id = productRow.id,
                product_name = productRow.data.name,
                product_ingredients = productRow.data.ingredients,
                item_state = BillItemState.new_,
                last_stock_count = productRow.data.stock_count,
                qty = 1.0,
                price = productRow.data.price,
                checkout_at = null,
                cost = productRow.data.cost,
                amount_cost = productRow.data.cost,
                amount = productRow.data.price,
                created_at = Date(),
                tax = null,
                desc = "",
                image_url = productRow.data.image_url,
                section_hms_time = currentHmsTime,
                wholesale_enable = productRow.data.wholesale_enable,
                price_q = productRow.data.price_q

            ),
        )

        // When stock display is on, the commander checks whether 1 more unit is available; the
        // callback either adds the item or shows a centred toast and vibrates. A product without
        // an id is checked with an empty string.
        if (appSetting.branchShowStockCashierEnable) {
            commanderMain.isEnoughQty(productRow.id ?: "", productRow.data.stock_count, 1.0) {
                if (it)
                    commanderMain.addItem(item)
                else {
                    requireContext().toastCenter("สินค้าไม่เพียงพอ")
                    requireContext().doVibrateLong()
                }
            }
        } else
            commanderMain.addItem(item)
    }

    /**
     * Returns the product's stored stock_count without subtracting its bill quantity; an unknown
     * id or a null count gives 0.0.
     */
    fun productStockCount(productId: String): Double {
        return baseRows.find { it.productRow.id == productId }?.productRow?.data?.stock_count
            ?: 0.0
    }

    /**
     * updateData keeps the given list itself rather than a copy and redraws every row.
     */
    inner class CategoryRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<CategoryRecycleViewAdapter.ListViewHolder>() {
        var dataSet: ArrayList<CategoryRow> = arrayListOf()

        @SuppressLint("NotifyDataSetChanged")
        fun updateData(categoryRows: ArrayList<CategoryRow>) {
            dataSet = categoryRows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ListViewHolder {
            return ListViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.item_category_selector,
                    parent,
                    false
                )
            )
        }


        override fun getItemCount(): Int = dataSet.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(private val rowView: View) :
            RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val row: CategoryRow = dataSet[position]

                // The two fixed rows use bundled drawables; stored categories load image_url, with
                // null turned into an empty string, and show the placeholder until loaded.
                when (row.id) {
                    "all" -> {
                        GlideApp.with(this@ProductPadFragment.activity!!).load(R.drawable.apps_box)
                            .placeholder(R.drawable.img_box)
                            .into(rowView.findViewById<View>(R.id.v_image_category) as ImageView)
                    }
                    "ordered" -> {
                        GlideApp.with(this@ProductPadFragment.activity!!).load(R.drawable.basket)
                            .placeholder(R.drawable.img_box)
                            .into(rowView.findViewById<View>(R.id.v_image_category) as ImageView)
                    }
                    else -> {
                        GlideApp.with(this@ProductPadFragment.activity!!).load(row.data.image_url ?: "")
                            .placeholder(R.drawable.img_box)
                            .into(rowView.findViewById<View>(R.id.v_image_category) as ImageView)
                    }
                }

                // The highlight compares against the fragment's categoryId, so after a click the
                // whole list is redrawn to move it.
                if (categoryId == row.data.id) {
                    rowView.findViewById<View>(R.id.v_active).visibility = View.VISIBLE
                } else {
                    rowView.findViewById<View>(R.id.v_active).visibility = View.GONE
                }

                val name: TextView = rowView.findViewById(R.id.v_name_category)
                name.text = row.data.name

                rowView.setOnClickListener {
                    // A category with a null id falls back to 0, showing all products.
                    filterByCategory(row.data.id ?: 0)
                    notifyDataSetChanged()
                }

                // The long press is consumed with no action, so it never also registers as a
                // click.
                rowView.setOnLongClickListener(View.OnLongClickListener {
                    return@OnLongClickListener true
                })
            }
        }
    }

    /**
     * Rows are recycled, so bindView sets every visibility, background and listener in both
     * branches rather than only when they change.
     */
    inner class ProductRecycleViewAdapter(val context: Context) :
        RecyclerView.Adapter<ProductRecycleViewAdapter.ListViewHolder>() {
        var dataSet: ArrayList<ProductItem> = arrayListOf()

        @SuppressLint("NotifyDataSetChanged")
        fun updateData(productRows: ArrayList<ProductItem>) {
            dataSet = productRows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ListViewHolder {
            return ListViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.item_product_pad_grid,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int = dataSet.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.bindView(position)
        }

        inner class ListViewHolder(private val rowView: View) :
            RecyclerView.ViewHolder(rowView) {
            fun bindView(position: Int) {
                val item: ProductItem = dataSet[position]
                Glide.with(this@ProductPadFragment.activity!!).load(item.productRow.data.image_url)
                    .placeholder(R.drawable.img_box)
                    .into(rowView.findViewById<View>(R.id.v_image) as ImageView)

                val name: TextView = rowView.findViewById(R.id.v_name)
                name.text = item.productRow.data.name

                val price: TextView = rowView.findViewById(R.id.v_price)
                price.text = item.productRow.data.price.formatCurrencyWithSuffix(appSetting.branchCurrency)

                // The quantity badge is hidden at 0 and shown otherwise.
                if (item.qty == 0.0) {
                    rowView.findViewById<TextView>(R.id.v_qty).visibility = View.GONE
                } else {
                    rowView.findViewById<TextView>(R.id.v_qty).visibility = View.VISIBLE
                }

                // The badge uses the disableLight colour while the section is changed_first or
                // changed, and enableLight in every other state.
                rowView.findViewById<TextView>(R.id.v_qty).background =
                    if (mBillSectionState == BillManager.BillSectionState.changed_first
                        || mBillSectionState == BillManager.BillSectionState.changed
                    ) {
                        ColorDrawable(context.getColor(R.color.disableLight))
                    } else {
                        ColorDrawable(context.getColor(R.color.enableLight))
                    }

                rowView.findViewById<TextView>(R.id.v_qty).text = "x ${item.qty.toForTextView()}"

                // Stock and ingredient markers appear only while the subscription is active and
                // stock display is enabled; otherwise both are hidden.
                if (!appSetting.isSubscriptionExpired() && appSetting.branchShowStockCashierEnable) {
                    if (item.productRow.data.stock_count == null) {
                        rowView.findViewById<TextView>(R.id.v_stock_count).visibility = View.GONE
                    } else {
                        rowView.findViewById<TextView>(R.id.v_stock_count).visibility = View.VISIBLE

                        // Remaining stock subtracts what is already on the bill: stock 5 with qty
                        // 2 shows 3 in the normal style, while qty 5 shows 0 with the warning
                        // style, as does any negative result.
                        val stockCount = (item.productRow.data.stock_count ?: 0.0) - item.qty

                        rowView.findViewById<TextView>(R.id.v_stock_count).text =
                            stockCount.toForTextView()

                        if (stockCount > 0) {
                            rowView.findViewById<TextView>(R.id.v_stock_count).background =
                                context.getDrawable(R.drawable.button_stock_normal)
                        } else
                            rowView.findViewById<TextView>(R.id.v_stock_count).background =
                                context.getDrawable(R.drawable.button_stock_warning)
                    }

                    // The chef-hat icon appears when the product has at least one ingredient; a
                    // null list counts as none.
                    if ((item.productRow.data.ingredients?.size ?: 0) > 0) {
                        rowView.findViewById<ImageView>(R.id.v_have_ingredients).visibility =
                            View.VISIBLE
                        rowView.findViewById<ImageView>(R.id.v_have_ingredients)
                            .setImageDrawable(context.getDrawable(R.drawable.chef_hat_pink))
                    } else {
                        rowView.findViewById<ImageView>(R.id.v_have_ingredients).visibility =
                            View.GONE
                    }
                } else {
                    rowView.findViewById<TextView>(R.id.v_stock_count).visibility = View.GONE
                    rowView.findViewById<ImageView>(R.id.v_have_ingredients).visibility = View.GONE
                }

                // When wholesale is enabled for the branch, every product shows the indicator,
                // coloured differently for products with wholesale_enable.
                if (appSetting.branchWholesaleEnable) {
                    rowView.findViewById<View>(R.id.v_wholesale_indicator).visibility = View.VISIBLE
                    if (item.productRow.data.wholesale_enable)
                        rowView.findViewById<View>(R.id.v_wholesale_indicator).background =
                            requireContext().getDrawable(R.color.textColorPrimary)
                    else
                        rowView.findViewById<View>(R.id.v_wholesale_indicator).background =
                            requireContext().getDrawable(R.color.stdLine)
                } else {
                    rowView.findViewById<View>(R.id.v_wholesale_indicator).visibility = View.GONE
                }

                // Taps add items only when the section state is empty or changed_first; in other
                // states an empty listener replaces the one a recycled row may still carry.
                if (mBillSectionState == BillManager.BillSectionState.empty || mBillSectionState == BillManager.BillSectionState.changed_first) {
                    rowView.setOnClickListener(View.OnClickListener { addItem(item.productRow) })
                } else {
                    rowView.setOnClickListener(View.OnClickListener { })
                }

                // A long press always opens the edit flow through the commander, whatever the
                // section state, and consumes the event.
                rowView.setOnLongClickListener(View.OnLongClickListener {
                    editItemByProductId(item.productRow)
                    return@OnLongClickListener true
                })
            }
        }
    }

    /**
     * Creates the fragment with the given settings through its constructor.
     */
    companion object {
        @JvmStatic
        fun newInstance(
            appSetting: AppSetting
        ) =
            ProductPadFragment(
                appSetting
            )
    }
}
