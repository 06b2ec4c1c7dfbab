/*
 * Shows a payment QR code for one of five channels, priced at the bill's net amount, and polls the
 * payment inquiry until a payment is confirmed, then submits the bill. initApp loads the branch
 * configuration asynchronously, builds mLugentPayService from it, and then wires the channel
 * buttons and the amount form. updateForm recomputes the net amount from the gross amount minus
 * three discounts, and discards the cached codes when that amount changes. renderByChannel
 * requests a code, doRender caches it per channel and marks it current, renderQrCode draws it, and
 * startAutoCheck schedules inquiries on handlerCheck. The polling, the rendering and the buttons
 * all read currentLugentPayData, so polling is removed before that field is changed or cleared.
 */
package com.dradalio.posmojo.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dradalio.base.BaseFragment
import com.dradalio.base.convertDpToPx
import com.dradalio.base.formatCurrency
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextInput
import com.dradalio.base.toastCenter
import com.dradalio.libs.DateTimeUtils
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.QRCodeGenerator
import com.dradalio.libs.QrCodeImageCenter
import com.dradalio.libs.lugentpay.LugentPayQrCodeResult
import com.dradalio.libs.lugentpay.LugentPayResponseDesc
import com.dradalio.libs.lugentpay.LugentPayService
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.LugentPayConfigService
import com.dradalio.posmojo.firebase.pojo.LugentPayConfigRow
import com.dradalio.posmojo.models.BillSubmitParams
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.statics.QrPayType

import unnamed.doOnTextChangedDebounce

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.util.Date

/**
 * Of the ParentWorker actions, share, submit and cancel are passed on to checkOutCommander, and
 * copy-text and both print actions do nothing.
 */
class CheckoutPayLugentPayFragment :
    BaseFragment(),
    CheckOutPayContract.ParentWorker {

    companion object {
        /**
         * moneyIncome starts equal to moneyAmount and is recomputed with the discounts in
         * initInput; the commander, params and branchId are assigned directly as fields on the new
         * instance.
         */
        fun newInstance(
            checkOutCommander: CheckOutCommander,
            moneyAmount: Double,
            moneyDiscountPromotion: Double,
            moneyDiscountWholesale: Double,
            branchId: String
        ): CheckoutPayLugentPayFragment {

            return CheckoutPayLugentPayFragment().also {
                it.checkOutCommander = checkOutCommander
                it.billSubmitParams = BillSubmitParams().apply {
                    this.paymentMethod = PaymentMethod.qr_pay
                    this.qrPayType = QrPayType.lugent_pay
                    this.moneyAmount = moneyAmount
                    this.moneyIncome = moneyAmount
                    this.moneyDiscountPromotion = moneyDiscountPromotion
                    this.moneyDiscountWholesale = moneyDiscountWholesale
                }
                it.branchId = branchId
            }
        }
    }

    /**
     * Must be assigned before onViewCreated, because initApp calls showLoading on it at once.
     */
    lateinit var checkOutCommander: CheckOutCommander
    /**
     * Created in onCreateView, so it is ready before initApp and initInput read the branch
     * currency and the discount flag.
     */
    lateinit var appSetting: AppSetting
    /**
     * Its money fields are rewritten by initInput and updateForm, and the whole object is handed
     * to checkOutCommander on submit and share.
     */
    var billSubmitParams = BillSubmitParams()
    lateinit var mLugentPayService: LugentPayService
    lateinit var mLugentPayConfigService: LugentPayConfigService
    /**
     * Assigned only inside the config callback in initApp; its data becomes the configuration of
     * mLugentPayService.
     */
    lateinit var lugentPayConfigRow: LugentPayConfigRow
    var branchId: String = ""
    var voiceCount = 0
    /**
     * Delay in milliseconds before the first inquiry, and also between later inquiries, because
     * checkPayment reposts itself with the same value.
     */
    private var startDelay = 2000L
    var inSubmitting = false
    /**
     * Raw code string of the QR last drawn by renderQrCode.
     */
    var currentQrCode: String = ""
    /**
     * Uninitialized until the first checkPayment; every access before that throws and is caught by
     * the empty catch blocks in checkPayment and removeAutoCheck.
     */
    private lateinit var handlerCheck: Handler

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set here rather than in initApp so the currency and discount settings exist before any
        // view setup runs.
        appSetting = AppSetting(requireActivity())
        return inflater.inflate(R.layout.fragment_checkout_pay_lugent_pay, container, false)
    }

    /**
     * One generated payment code: the channel key, the ref1 sent with the request, and the result
     * whose qrCode is drawn and whose transactionId is polled.
     */
    class LugentPayData(
        var lugentPayChannel: String,
        var ref1: String,
        var lugentPayQrCodeResult: LugentPayQrCodeResult
    )

    /**
     * The entry for the selected channel; null means no code is cached for it, and renderQrCode
     * and doPaymentInquiry both assert it with !!.
     */
    private var currentLugentPayData: LugentPayData? = null
    /**
     * Cache of generated codes, holding at most one per channel because doRender removes the old
     * one first; it is replaced with an empty list whenever the net amount changes.
     */
    private var lugentPayDataList = ArrayList<LugentPayData>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initApp()
    }

    /**
     * The loading indicator is shown before the config request and hidden in every callback path,
     * including when the fragment was detached or lost its view before the reply arrived.
     */
    fun initApp() {
        mLugentPayConfigService = LugentPayConfigService()

        checkOutCommander.showLoading()
        mLugentPayConfigService.getById(branchId = branchId) {
            if (!isAdded || view == null) {
                checkOutCommander.hideLoading()
                return@getById
            }
            // Precondition: the lookup must return a row with non-null data for this branch; both
            // are asserted with !!.
            lugentPayConfigRow = it!!
            mLugentPayService = LugentPayService(requireContext(), lugentPayConfigRow.data!!)
            checkOutCommander.hideLoading()
            // Every channel button starts with the unselected background; a highlight appears only
            // once updateButtonUi runs for a channel.
            requireView().findViewById<ImageView>(R.id.btn_prompt_pay).apply {
                background = requireContext().getDrawable(R.drawable.payment_bg)
            }
            requireView().findViewById<ImageView>(R.id.btn_line_pay).apply {
                background = requireContext().getDrawable(R.drawable.payment_bg)
            }
            requireView().findViewById<ImageView>(R.id.btn_alipay).apply {
                background = requireContext().getDrawable(R.drawable.payment_bg)
            }
            requireView().findViewById<ImageView>(R.id.btn_we_chat_pay).apply {
                background = requireContext().getDrawable(R.drawable.payment_bg)
            }
            requireView().findViewById<ImageView>(R.id.btn_credit_card).apply {
                background = requireContext().getDrawable(R.drawable.payment_bg)
            }
            // The buttons are wired before initInput, which ends by requesting the default code
            // through mLugentPayService, created just above.
            initButtonPay()
            initInput()
        }
        // Wired outside the callback, so cancel works while the configuration is still loading.
        requireView().findViewById<Button>(R.id.btn_cancel).apply {
            setOnClickListener {
                cancelPayWindow()
            }
        }
    }

    /**
     * Puts the currency symbol on each amount row, computes the starting net amount, shows only
     * the discount rows that apply, and requests the first QR code.
     */
    private fun initInput() {
        val symbol = appSetting.branchCurrency.symbol
        requireView().findViewById<TextView>(R.id.v_unit_money_amount).apply {
            text = symbol
        }
        requireView().findViewById<TextView>(R.id.v_unit_money_discount).apply {
            text = symbol
        }
        requireView().findViewById<TextView>(R.id.v_unit_money_discount_promotion).apply {
            text = symbol
        }
        requireView().findViewById<TextView>(R.id.v_unit_money_discount_wholesale).apply {
            text = symbol
        }
        requireView().findViewById<TextView>(R.id.v_unit_money_income).apply {
            text = symbol
        }

        // Example: amount 500, promotion 50, wholesale 20 and a manual discount reset to 0 give
        // moneyIncome 430, and moneyChange 0 − 430 = −430.
        this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscount = 0.0
        this@CheckoutPayLugentPayFragment.billSubmitParams.moneyReceive = 0.0
        this@CheckoutPayLugentPayFragment.billSubmitParams.moneyIncome =
            this@CheckoutPayLugentPayFragment.billSubmitParams.moneyAmount -
                    (this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscount +
                            this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscountPromotion +
                            this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscountWholesale)
        this@CheckoutPayLugentPayFragment.billSubmitParams.moneyChange =
            this@CheckoutPayLugentPayFragment.billSubmitParams.moneyReceive -
                    this@CheckoutPayLugentPayFragment.billSubmitParams.moneyIncome

        requireView().findViewById<TextView>(R.id.v_money_amount).apply {
            text =
                this@CheckoutPayLugentPayFragment.billSubmitParams.moneyAmount.formatCurrency(this@CheckoutPayLugentPayFragment.appSetting.branchCurrency)
        }
        requireView().findViewById<TextView>(R.id.v_money_income).apply {
            text =
                this@CheckoutPayLugentPayFragment.billSubmitParams.moneyIncome.formatCurrency(this@CheckoutPayLugentPayFragment.appSetting.branchCurrency)
        }

        // When manual discounts are allowed, edits reach updateForm through a debounce; otherwise
        // the whole discount row is hidden.
        if (this@CheckoutPayLugentPayFragment.appSetting.branchCanDiscountEnable) {
            requireView().findViewById<EditText>(R.id.v_money_discount).setText(
                this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscount.toForTextInput()
            )
            requireView().findViewById<EditText>(R.id.v_money_discount).doOnTextChangedDebounce {
                updateForm()
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount).visibility = View.GONE
        }

        // The promotion and wholesale rows are shown only for amounts above zero.
        if (this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscountPromotion > 0) {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_promotion).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.v_money_discount_promotion).text =
                this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscountPromotion.formatCurrency(this@CheckoutPayLugentPayFragment.appSetting.branchCurrency)
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_promotion).visibility = View.GONE
        }

        if (this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscountWholesale > 0) {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_wholesale).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.v_money_discount_wholesale).text =
                this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscountWholesale.formatCurrency(this@CheckoutPayLugentPayFragment.appSetting.branchCurrency)
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_wholesale).visibility = View.GONE
        }

        // With no current entry this falls through to "thai_qr_payment", which is the default
        // first request. updateForm then runs with moneyIncome already computed, so it clears the
        // cache only if the discount field holds a non-zero value.
        renderByChannel()
        updateForm()
    }

    /**
     * Empty discount text counts as 0.0, and a non-focusable field is also filled with "0"; any
     * other text goes through textToInputValue.
     */
    private fun updateForm() {
        this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscount = if (requireView().findViewById<EditText>(R.id.v_money_discount).text!!.isEmpty()) {
            if (!requireView().findViewById<EditText>(R.id.v_money_discount).isFocusable) {
                requireView().findViewById<EditText>(R.id.v_money_discount).setText("0")
            }
            0.0
        } else {
            textToInputValue(requireView().findViewById<EditText>(R.id.v_money_discount).text)
        }
        // Captured before the recompute so a change in the net amount can be detected below.
        val oldIncome = this@CheckoutPayLugentPayFragment.billSubmitParams.moneyIncome
        this@CheckoutPayLugentPayFragment.billSubmitParams.moneyIncome =
            this@CheckoutPayLugentPayFragment.billSubmitParams.moneyAmount -
                    (this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscount +
                            this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscountPromotion +
                            this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscountWholesale)

        // If the combined discounts exceed the amount, the manual discount and its field are
        // forced to the amount left after the other discounts, and income becomes 0.
        if (this@CheckoutPayLugentPayFragment.billSubmitParams.moneyIncome < 0) {
            // Example: amount 100, promotion 30, wholesale 20 and a typed 80 give income −30; the
            // discount becomes 100 − 50 = 50, income becomes 0, and the field shows "50.0" from
            // Double.toString.
            this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscount =
                this@CheckoutPayLugentPayFragment.billSubmitParams.moneyAmount -
                        (this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscountPromotion +
                                this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscountWholesale)
            this@CheckoutPayLugentPayFragment.billSubmitParams.moneyIncome = 0.0
            requireView().findViewById<EditText>(R.id.v_money_discount)
                .setText(this@CheckoutPayLugentPayFragment.billSubmitParams.moneyDiscount.toString())
        }
        requireView().findViewById<TextView>(R.id.v_money_income).text =
            this@CheckoutPayLugentPayFragment.billSubmitParams.moneyIncome.formatCurrency(this@CheckoutPayLugentPayFragment.appSetting.branchCurrency)

        // A changed amount invalidates every QR code generated so far
        if (oldIncome != this@CheckoutPayLugentPayFragment.billSubmitParams.moneyIncome) {
            // With a channel selected, clearAllChannel stops polling, empties the cache and
            // requests that channel again at the new amount; with none selected, only the cache is
            // emptied and no request is made.
            currentLugentPayData?.apply {
                clearAllChannel(lugentPayChannel)
            } ?: run {
                lugentPayDataList = ArrayList()
            }
        }
    }

    private fun textToInputValue(text: CharSequence): Double {
        var num = 0.0
        try {
            var value = text.toString()
            num = value.toDouble()
            if (value == "." || value.isNullOrBlank()) {
                num = 0.0
            }
        } catch (e: Exception) {

        }
        return num
    }

    /**
     * Polling stops before currentLugentPayData is nulled, so no pending inquiry can reach its !!
     * on a null value.
     */
    private fun clearAllChannel(lugentPayChannel: String) {
        removeAutoCheck()
        currentLugentPayData = null
        lugentPayDataList = ArrayList()
        renderByChannel(lugentPayChannel)
    }

    /**
     * Redraws the cached code for the current channel without a new request and restarts polling
     * for its transaction.
     */
    private fun renderByChannel() {
        currentLugentPayData?.apply {
            updateButtonUi(lugentPayChannel)
            renderQrCode(lugentPayQrCodeResult.qrCode)
            startAutoCheck()
        } ?: run {
            renderByChannel("thai_qr_payment")
        }
    }

    /**
     * Each request gets a fresh ref1: "INV", a yyMMddHHmmss timestamp of now, and a channel letter
     * (T, L, A, C or W). The amount is moneyIncome formatted with "#.00". A channel key not listed
     * in the when starts no request, so the loading overlay stays.
     */
    private fun renderByChannel(lugentPayChannel: String) {
        updateButtonUi(lugentPayChannel)
        showQrCodeLoading()
        var ref = "INV${DateTimeUtils.getSimpleDateFormat("yyMMddHHmmss").format(Date())}"
        when (lugentPayChannel) {
            "thai_qr_payment" -> {
                ref += "T"
                // A non-null result is cached and drawn by doRender; a null result shows the
                // service message as a toast and drops the loading overlay.
                mLugentPayService.getThaiQrPaymentData(
                    ref1 = ref,
                    amount = NumberFormatter.doFormat(billSubmitParams.moneyIncome, "#.00")
                ) { success, message, result ->
                    result?.apply {
                        this@CheckoutPayLugentPayFragment.doRender(lugentPayChannel, ref, result)
                    } ?: run {
                        requireContext().toastCenter(message)
                        showQrCodeLoadingError()
                    }
                }
            }
            "line_pay" -> {
                ref += "L"
                mLugentPayService.getLinePayData(
                    ref1 = ref,
                    amount = NumberFormatter.doFormat(billSubmitParams.moneyIncome, "#.00")
                ) { success, message, result ->
                    result?.apply {
                        doRender(lugentPayChannel, ref, result)
                    } ?: run {
                        requireContext().toastCenter(message)
                        showQrCodeLoadingError()
                    }
                }
            }
            "ali_pay" -> {
                ref += "A"
                mLugentPayService.getAliPayData(
                    ref1 = ref,
                    amount = NumberFormatter.doFormat(billSubmitParams.moneyIncome, "#.00")
                ) { success, message, result ->
                    result?.apply {
                        doRender(lugentPayChannel, ref, result)
                    } ?: run {
                        requireContext().toastCenter(message)
                        showQrCodeLoadingError()
                    }
                }
            }
            "credit_card" -> {
                ref += "C"
                mLugentPayService.getCreditCardPayData(
                    ref1 = ref,
                    amount = NumberFormatter.doFormat(billSubmitParams.moneyIncome, "#.00")
                ) { success, message, result ->
                    result?.apply {
                        doRender(lugentPayChannel, ref, result)
                    } ?: run {
                        requireContext().toastCenter(message)
                        showQrCodeLoadingError()
                    }
                }
            }
            "we_chat_pay" -> {
                ref += "W"
                mLugentPayService.getWeChatPayData(
                    ref1 = ref,
                    amount = NumberFormatter.doFormat(billSubmitParams.moneyIncome, "#.00")
                ) { success, message, result ->
                    result?.apply {
                        doRender(lugentPayChannel, ref, result)
                    } ?: run {
                        requireContext().toastCenter(message)
                        showQrCodeLoadingError()
                    }
                }
            }
        }
    }

    /**
     * The result replaces any cached entry for this channel, so firstOrNull then selects it as
     * current.
     */
    private fun doRender(
        lugentPayChannel: String,
        ref: String,
        lugentPayQrCodeResult: LugentPayQrCodeResult
    ) {
        lugentPayDataList.removeAll { it.lugentPayChannel == lugentPayChannel }
        lugentPayDataList.add(
            LugentPayData(
                lugentPayChannel,
                ref,
                lugentPayQrCodeResult
            )
        )
        // The current entry is set before renderQrCode, which reads its channel to pick the centre
        // logo.
        currentLugentPayData = lugentPayDataList.firstOrNull { it.lugentPayChannel == lugentPayChannel }
        renderQrCode(lugentPayQrCodeResult.qrCode)

        // Polling now targets the transactionId of the code just received.
        startAutoCheck()
    }

    /**
     * Cancels any pending inquiry so only one polling chain runs, then schedules the first one
     * after startDelay.
     */
    private fun startAutoCheck() {
        removeAutoCheck()
        checkPayment(startDelay)
    }

    // Polls the payment inquiry until the payment is confirmed
    private fun checkPayment(startDelay: Long) {
        try {
            // Drops callbacks queued on the previous handler before it is replaced.
            handlerCheck.removeCallbacksAndMessages(null)
        } catch (e: Exception) {

        }
        // The no-argument Handler binds to the calling thread's looper, which here is the UI
        // thread, since every caller runs on it.
        handlerCheck = Handler()
        handlerCheck.postDelayed({
            doPaymentInquiry(object : OnPaymentInquiry {
                override fun onConfirmPay() {
                    // No further inquiry is posted once payment is confirmed, so polling ends with
                    // the submit.
                    submitPay()
                    Log.d(getTagf(), String.format("ชำระเงินแล้ว %s วินาที", startDelay))
                }

                override fun onNotConfirmPay() {
                    Log.d(getTagf(), String.format("ยังไม่ได้ชำระเงินที่ %s วินาที", startDelay))
                    // Reposts with the same delay, so polling repeats every startDelay ms until
                    // payment is confirmed or removeAutoCheck cancels it.
                    checkPayment(startDelay)
                }

            })
        }, startDelay)
    }


    /**
     * For each inquiry reply that is not discarded, doPaymentInquiry invokes exactly one of these
     * two methods.
     */
    interface OnPaymentInquiry {
        fun onConfirmPay()
        fun onNotConfirmPay()
    }

    /**
     * Precondition: currentLugentPayData must be non-null when the delayed inquiry fires, because
     * it is read here with !!. This is why clearAllChannel and the channel buttons call
     * removeAutoCheck before they change or null it.
     */
    private fun doPaymentInquiry(onPaymentInquiry: OnPaymentInquiry) {
        val lugentPayData = this@CheckoutPayLugentPayFragment.currentLugentPayData!!
        mLugentPayService.getPaymentInquiryData(
            transactionId = lugentPayData.lugentPayQrCodeResult.transactionId
        ) {
            // A stale reply is dropped: if the fragment is detached, or the current entry was
            // replaced or cleared while the request was in flight, neither callback runs and that
            // polling chain ends.
            if (!isAdded || this@CheckoutPayLugentPayFragment.currentLugentPayData !== lugentPayData) {
                return@getPaymentInquiryData
            }
            val message =
                LugentPayResponseDesc(requireContext()).getResponseText(it.responseDesc)
            Log.d(
                getTagf(), "Inquiry Channel ${
                    this@CheckoutPayLugentPayFragment.currentLugentPayData!!.lugentPayChannel
                }"
            )
            Log.d(
                getTagf(), "Inquiry TransactionId ${
                    this@CheckoutPayLugentPayFragment.currentLugentPayData!!.lugentPayQrCodeResult.transactionId
                }"
            )
            val ref = String.format(
                "ref1 : %s| transactionId : %s",
                this@CheckoutPayLugentPayFragment.currentLugentPayData!!.ref1,
                this@CheckoutPayLugentPayFragment.currentLugentPayData!!.lugentPayQrCodeResult.transactionId
            )
            // A responseCode of "00" leads to onConfirmPay and so to submitPay; any other code
            // schedules another inquiry.
            if (it.responseCode == "00") {
                onPaymentInquiry.onConfirmPay()
            } else {
                onPaymentInquiry.onNotConfirmPay()
            }
            inSubmitting = false
        }
    }

    /**
     * Stops polling so no delayed inquiry fires after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        removeAutoCheck()
    }

    private fun removeAutoCheck() {
        try {
            handlerCheck.removeCallbacksAndMessages(null)
        } catch (e: Exception) {

        }
    }

    /**
     * Shows the blurred placeholder image under the loading overlay while a code is being
     * requested.
     */
    private fun showQrCodeLoading() {
        Glide.with(requireContext())
            .load(R.drawable.qrcode_blur)
            .into(requireView().findViewById<ImageView>(R.id.v_qr_code_image))
        requireView().findViewById<LinearLayout>(R.id.v_loading).visibility =
            View.VISIBLE
    }

    private fun hideQrCodeLoading() {
        requireView().findViewById<LinearLayout>(R.id.v_loading).visibility =
            View.GONE
    }

    /**
     * Hides the overlay but leaves the blurred placeholder in place instead of a code.
     */
    private fun showQrCodeLoadingError() {
        requireView().findViewById<LinearLayout>(R.id.v_loading).visibility =
            View.GONE
        Glide.with(requireContext())
            .load(R.drawable.qrcode_blur)
            .into(requireView().findViewById<ImageView>(R.id.v_qr_code_image))
    }

    /**
     * Draws a 300 dp black-on-white QR code. Precondition: currentLugentPayData is non-null, since
     * its channel is read with !!; both callers set it first. A known channel gets a centre logo
     * and the amount text, composed off the main thread; any other channel shows the plain code at
     * once.
     */
    private fun renderQrCode(code: String) {
        currentQrCode = code
        val qr_size: Int = requireContext().convertDpToPx(300)
        val qrCodeGenerator: QRCodeGenerator = QRCodeGenerator(
            code = code,
            size = qr_size,
            background = requireContext().getColor(android.R.color.white),
            foreground = requireContext().getColor(android.R.color.black)
        )
        var resLogo = 0
        when (currentLugentPayData!!.lugentPayChannel) {
            "thai_qr_payment" -> {
                resLogo = R.drawable.ic_center_prompt_pay
            }
            "line_pay" -> {
                resLogo = R.drawable.ic_center_line_pay
            }
            "ali_pay" -> {
                resLogo = R.drawable.ic_center_alipay
            }
            "credit_card" -> {
                resLogo = R.drawable.ic_center_credit_card
            }
            "we_chat_pay" -> {
                resLogo = R.drawable.ic_center_we_chat_pay
            }
        }
        if (resLogo != 0) {
            // Glide's submit().get() blocks, so the 120×60 logo is loaded and combined on a
            // background thread, and only the view updates run in uiThread.
            doAsync {
                val logo: Bitmap = Glide
                    .with(requireContext())
                    .asBitmap()
                    .load(resLogo)
                    .submit(120, 60)
                    .get()
                val qrCodeImage = QrCodeImageCenter().addImageWithText(
                    qrCodeGenerator.getBitmap(),
                    logo,
                    this@CheckoutPayLugentPayFragment.billSubmitParams.moneyIncome.formatCurrencyWithSuffix(this@CheckoutPayLugentPayFragment.appSetting.branchCurrency)
                )
                uiThread {
                    requireView().findViewById<ImageView>(R.id.v_qr_code_image)
                        .setImageBitmap(qrCodeImage)
                    // A tap on the composed image prints it through checkOutCommander; the tap
                    // handler is attached only when composing returned a bitmap.
                    qrCodeImage?.apply {
                        requireView().findViewById<ImageView>(R.id.v_qr_code_image)
                            .setOnClickListener {
                                checkOutCommander.printBitmapQrCode(qrCodeImage)
                            }
                    }
                    hideQrCodeLoading()
                }
            }
        } else {
            requireView().findViewById<ImageView>(R.id.v_qr_code_image)
                .setImageBitmap(qrCodeGenerator.getBitmap())
            hideQrCodeLoading()
        }

    }

    /**
     * Each of the five buttons follows the same steps: stop polling, select the cached entry for
     * its channel, then request a new code if there is none or redraw the cached one and resume
     * polling.
     */
    private fun initButtonPay() {
        requireView().findViewById<ImageView>(R.id.btn_prompt_pay).apply {
            setOnClickListener {
                this@CheckoutPayLugentPayFragment.removeAutoCheck()
                this@CheckoutPayLugentPayFragment.currentLugentPayData = this@CheckoutPayLugentPayFragment.lugentPayDataList.firstOrNull { it.lugentPayChannel == "thai_qr_payment" }
                if (this@CheckoutPayLugentPayFragment.currentLugentPayData == null) {
                    this@CheckoutPayLugentPayFragment.renderByChannel("thai_qr_payment")
                } else {
                    this@CheckoutPayLugentPayFragment.renderByChannel()
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.btn_line_pay).apply {
            setOnClickListener {
                this@CheckoutPayLugentPayFragment.removeAutoCheck()
                this@CheckoutPayLugentPayFragment.currentLugentPayData = this@CheckoutPayLugentPayFragment.lugentPayDataList.firstOrNull { it.lugentPayChannel == "line_pay" }
                if (this@CheckoutPayLugentPayFragment.currentLugentPayData == null) {
                    this@CheckoutPayLugentPayFragment.renderByChannel("line_pay")
                } else {
                    this@CheckoutPayLugentPayFragment.renderByChannel()
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.btn_we_chat_pay).apply {
            setOnClickListener {
                this@CheckoutPayLugentPayFragment.removeAutoCheck()
                this@CheckoutPayLugentPayFragment.currentLugentPayData = this@CheckoutPayLugentPayFragment.lugentPayDataList.firstOrNull { it.lugentPayChannel == "we_chat_pay" }
                if (this@CheckoutPayLugentPayFragment.currentLugentPayData == null) {
                    this@CheckoutPayLugentPayFragment.renderByChannel("we_chat_pay")
                } else {
                    this@CheckoutPayLugentPayFragment.renderByChannel()
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.btn_alipay).apply {
            setOnClickListener {
                this@CheckoutPayLugentPayFragment.removeAutoCheck()
                this@CheckoutPayLugentPayFragment.currentLugentPayData = this@CheckoutPayLugentPayFragment.lugentPayDataList.firstOrNull { it.lugentPayChannel == "ali_pay" }
                if (this@CheckoutPayLugentPayFragment.currentLugentPayData == null) {
                    this@CheckoutPayLugentPayFragment.renderByChannel("ali_pay")
                } else {
                    this@CheckoutPayLugentPayFragment.renderByChannel()
                }
            }
        }
        requireView().findViewById<ImageView>(R.id.btn_credit_card).apply {
            setOnClickListener {
                this@CheckoutPayLugentPayFragment.removeAutoCheck()
                this@CheckoutPayLugentPayFragment.currentLugentPayData = this@CheckoutPayLugentPayFragment.lugentPayDataList.firstOrNull { it.lugentPayChannel == "credit_card" }
                if (this@CheckoutPayLugentPayFragment.currentLugentPayData == null) {
                    this@CheckoutPayLugentPayFragment.renderByChannel("credit_card")
                } else {
                    this@CheckoutPayLugentPayFragment.renderByChannel()
                }
            }
        }

    }

    /**
     * Resets all five buttons to the unselected background, then highlights the one matching the
     * channel key; an unknown key leaves none highlighted.
     */
    private fun updateButtonUi(
        condition: String
    ) {
        requireView().findViewById<ImageView>(R.id.btn_prompt_pay).apply {
            background = requireContext().getDrawable(R.drawable.payment_bg)
        }
        requireView().findViewById<ImageView>(R.id.btn_line_pay).apply {
            background = requireContext().getDrawable(R.drawable.payment_bg)
        }
        requireView().findViewById<ImageView>(R.id.btn_alipay).apply {
            background = requireContext().getDrawable(R.drawable.payment_bg)
        }
        requireView().findViewById<ImageView>(R.id.btn_we_chat_pay).apply {
            background = requireContext().getDrawable(R.drawable.payment_bg)
        }
        requireView().findViewById<ImageView>(R.id.btn_credit_card).apply {
            background = requireContext().getDrawable(R.drawable.payment_bg)
        }
        when (condition) {
            "thai_qr_payment" -> {
                requireView().findViewById<ImageView>(R.id.btn_prompt_pay).apply {
                    background = requireContext().getDrawable(R.drawable.payment_bg_on_focus)
                }
            }
            "line_pay" -> {
                requireView().findViewById<ImageView>(R.id.btn_line_pay).apply {
                    background = requireContext().getDrawable(R.drawable.payment_bg_on_focus)
                }
            }
            "ali_pay" -> {
                requireView().findViewById<ImageView>(R.id.btn_alipay).apply {
                    background = requireContext().getDrawable(R.drawable.payment_bg_on_focus)
                }
            }
            "we_chat_pay" -> {
                requireView().findViewById<ImageView>(R.id.btn_we_chat_pay).apply {
                    background = requireContext().getDrawable(R.drawable.payment_bg_on_focus)
                }
            }
            "credit_card" -> {
                requireView().findViewById<ImageView>(R.id.btn_credit_card).apply {
                    background = requireContext().getDrawable(R.drawable.payment_bg_on_focus)
                }
            }
        }

    }

    override fun actionShare() {
        this@CheckoutPayLugentPayFragment.checkOutCommander.shareBillImage(this@CheckoutPayLugentPayFragment.billSubmitParams)
    }

    override fun actionCopyText() {
    }

    override fun actionPrintOrderPaper() {
    }

    override fun actionPrintReceipt() {
    }

    /**
     * Stamps checkoutAt on billSubmitParams and submits it through checkOutCommander with false as
     * the first argument.
     */
    override fun submitPay() {
        paymentInfoToSubmitParams {
            checkOutCommander.submitPay(false, billSubmitParams)
        }
    }

    /**
     * Sets checkoutAt to the current time, then runs the given block synchronously.
     */
    private fun paymentInfoToSubmitParams(function: () -> Unit) {
        billSubmitParams.checkoutAt = Date()
        function()
    }

    /**
     * Closing the payment window is left to checkOutCommander.
     */
    override fun cancelPayWindow() {
        this@CheckoutPayLugentPayFragment.checkOutCommander.cancelPayWindow()
    }
}
