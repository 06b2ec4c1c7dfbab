/*
 * Shows the details of one promotion passed in through the intent, and a banner ad unless the user
 * has it hidden. Once the login state callback fires, initApp reads the promotion, sets up the
 * product service and calls updateUi, and initAds runs after it. updateUi fills the text fields,
 * then asks the product service for every product the promotion refers to. In that callback, the
 * promotion type slug decides whether each side shows a product list or a volume card.
 * renderProduct builds one item view per product.
 */
package com.dradalio.posmojo.ui

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextView
import com.dradalio.base.toHumanDate
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ProductService
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.firebase.pojo.PromotionRow
import kotlinx.android.synthetic.main.activity_promotion_info.*
import java.util.ArrayList

class PromotionInfoActivity : BaseChildAuthActivity() {

    lateinit var mProductService: ProductService
    private lateinit var mBannerAds: BannerAds

    private var row: PromotionRow? = null

    /**
     * Pairs a loaded product with the quantity from the promotion detail; a missing quantity is
     * stored as 0.0.
     */
    inner class ProductRowQty(var productRow: ProductRow, var qty: Double)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion_info)
        title = getString(R.string.promotion_detail)

        /**
         * Both setup calls run only from this callback, so initAds can read mFirebaseUser.uid.
         */
        setOnLoginStateChanged {
            initApp()
            initAds()
        }
    }

    override fun initApp() {
        // If the extra is absent, row stays null and nothing below is filled in.
        row = intent.getParcelableExtra("object_row")
        // initApp can run more than once, and this guard keeps the first service instead of
        // building a new one each time.
        if (!::mProductService.isInitialized) {
            mProductService = ProductService(
                appSetting.businessId,
                appSetting.branchId
            )
        }

        btn_back.setOnClickListener {
            finish()
        }

        if (row != null) {
            updateUi()
        }
    }

    private fun updateUi() {

        row?.also {
            with(v_promotion_name) {
                text = it.data.name
            }

            with(v_promotion_detail) {
                text = it.data.getPromotionDetailText(baseContext, appSetting.branchCurrency)
            }

            // Null and blank descriptions both hide the view.
            if (it.data.desc.isNullOrBlank()) {
                v_promotion_desc.visibility = View.GONE
            } else {
                v_promotion_desc.visibility = View.VISIBLE
                // Newlines are turned into <br> because HTML rendering collapses plain newlines
                // into spaces.
                v_promotion_desc.text = Html.fromHtml(it.data.desc?.replace("\n", "<br>"),
                    Html.FROM_HTML_MODE_COMPACT
                )
            }

            // If either date is null or formatting throws, the exception is swallowed and the view
            // keeps its previous text.
            try {
                v_promotion_date.text =
                    "${it.data.start_at!!.toHumanDate()} ${getString(R.string.to)} ${it.data.end_at!!.toHumanDate()}"
            } catch (ex: Exception) {}

            // Ids from both the cause and the perform lists go into one query so one lookup serves
            // both cards; duplicates are kept.
            val queryIds = arrayListOf<String>()
            it.data.cause_detail?.forEach {
                val productId = it.product_id
                if(productId != null){
                    queryIds.add(productId)
                }
            }
            it.data.perform_detail?.forEach {
                val productId = it.product_id
                if(productId != null){
                    queryIds.add(productId)
                }
            }

            // The callback gets only the products that were found, and updateUi matches them back
            // by id.
            mProductService.findAllByIds(queryIds) { rows ->

                // Slug parts: [0] cause type, [1] perform type, [2] volume mode
                val promoType = it.data.promotion_type!!.slug.split("_")

                // A slug such as p_x_p splits into ["p","x","p"]: the cause shows the product
                // card, and the perform shows the volume card with a percent discount.
                if (promoType[0] == "p") {
                    v_volume_cause_card.visibility = View.GONE
                    v_product_cause_card.visibility = View.VISIBLE
                    // mapNotNull drops detail entries whose product was not in the query result.
                    val productRowQty = it.data.cause_detail?.mapNotNull { promoProductRow ->
                        rows.find { it.id == promoProductRow.product_id }?.let {
                            ProductRowQty(
                                it,
                                promoProductRow.qty ?: 0.toDouble()
                            )
                        }
                    } as ArrayList<ProductRowQty>
                    renderProduct(product_cause_wrapper, productRowQty)
                } else {
                    v_volume_cause_card.visibility = View.VISIBLE
                    v_product_cause_card.visibility = View.GONE
                    // The label prefix depends only on the third slug part being "o".
                    v_volume_cause.text =  (if(promoType[2] == "o") "\u0e0b\u0e37\u0e49\u0e2d\u0e04\u0e23\u0e31\u0e1a\u0e15\u0e31\u0e49\u0e07\u0e41\u0e15\u0e48 " else "ซื้อครบ ") +
                            it.data.volume_cause.formatCurrencyWithSuffix(appSetting.branchCurrency)
                }

                // With "p" as the second part, the perform side lists products in the same way as
                // the cause side.
                if (promoType[1] == "p") {
                    v_volume_perform_card.visibility = View.GONE
                    v_product_perform_card.visibility = View.VISIBLE
                    val productRowQty = it.data.perform_detail?.mapNotNull { promoProductRow ->
                        rows.find { it.id == promoProductRow.product_id }?.let {
                            ProductRowQty(it,
                                promoProductRow.qty ?: 0.toDouble()
                            )
                        }
                    } as ArrayList<ProductRowQty>
                    renderProduct(product_perform_wrapper, productRowQty)
                } else {
                    v_volume_perform_card.visibility = View.VISIBLE
                    v_product_perform_card.visibility = View.GONE
                    // A third part of "p" shows volume_perform as a percent; any other value shows
                    // it as a currency amount.
                    v_volume_perform.text =
                        (if(promoType[2] =="p") "ส่วนลด " + it.data.volume_perform.toForTextView() + " %"
                        else "ส่วนลด " + it.data.volume_perform.formatCurrencyWithSuffix(appSetting.branchCurrency))
                }
            }
        }
    }

    /**
     * Clears the container first so that calling it again replaces the list rather than adding to
     * it.
     */
    internal fun renderProduct(vRoot: LinearLayout, rows: ArrayList<ProductRowQty>) {
        vRoot.removeAllViews()
        val inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val viewList = arrayListOf<View>()
        for (i in rows.indices) {
            // Each item is inflated without a parent and attached later by addView.
            val v = inflater.inflate(R.layout.item_promotion_info, null)
            v.findViewById<TextView>(R.id.v_product_name).text = rows[i].productRow.data.name
            v.findViewById<TextView>(R.id.v_qty).text = rows[i].qty.toForTextView()
            //Set Image
            Glide.with(applicationContext)
                .load(rows[i].productRow.data.image_url)
                .placeholder(R.drawable.img_box)
                .into(v.findViewById<ImageView>(R.id.v_product_image))
            viewList.add(v)
        }
        viewList.forEach { vRoot.addView(it) }
    }

    private fun initAds() {

        // The banner is created only when the setting does not hide ads for this user.
        if(!appSetting.isHideAdsBanner(mFirebaseUser.uid))
            mBannerAds = BannerAds(this, adView)

        // This check covers the case where the banner was not created above.
        if (::mBannerAds.isInitialized) {
            mBannerAds.also {
                // When the user opens an ad, the banner is removed and ads are hidden for the rest
                // of the day.
                it.setOnAdOpened {
                    mBannerAds.removeAds()
                    appSetting.hideAdsBannerToday()
                }
                it.loadAds()
            }
        }
    }
}
