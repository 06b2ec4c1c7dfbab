/*
 * Runs the PromptPay QR step of checkout. newInstance fills the bill amounts and the PromptPay
 * config. onViewCreated then wires the buttons and works out moneyIncome as the amount minus all
 * discounts. It shows the result and draws a QR code for that sum. Each edit to the discount field
 * updates billSubmitParams and draws the QR again on a background thread. A generation counter
 * throws away results that arrive late. The parent contract callbacks pass the shared
 * billSubmitParams on to checkOutCommander. checkOutCommander and promptPayConfigRow are lateinit
 * and set only by newInstance, so they must be set before the view is created.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.dradalio.base.convertDpToPx
import com.dradalio.base.formatCurrency
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextInput
import com.dradalio.libs.QRCodeGenerator
import com.dradalio.libs.QrCodeImageCenter
import com.dradalio.libs.promptpay.PromptPayGenerator
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.PromptPayConfigRow
import com.dradalio.posmojo.models.BillSubmitParams
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.PaymentMethod
import com.dradalio.posmojo.statics.QrPayType
import java.util.Date
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Holds one payment attempt. billSubmitParams is the single mutable record that the text listener,
 * updateForm and the callbacks all read and write.
 */
class CheckoutPayPromptPayFragment : Fragment(), CheckOutPayContract.ParentWorker {

    /**
     * Assigned in onCreateView. Reading it before then throws
     * UninitializedPropertyAccessException, and initApp and initInput both rely on it.
     */
    lateinit var appSetting: AppSetting
    lateinit var checkOutCommander: CheckOutCommander
    var billSubmitParams: BillSubmitParams = BillSubmitParams()
    /**
     * Set only in newInstance and read only by renderQrCode, for the wallet and company data.
     */
    private lateinit var promptPayConfigRow: PromptPayConfigRow

    /**
     * Incremented only by the income voice button and not read anywhere in this class.
     */
    var voiceCount: Int = 0
    /**
     * Bumped by each renderQrCode call. A background result is applied only if its captured number
     * still matches. Example: two quick edits start renders 1 and 2. If render 1 finishes last, 1
     * != 2 and its bitmap is dropped.
     */
    private var qrRenderGeneration: Int = 0

    companion object {
        @JvmStatic
        fun newInstance(
            checkOutCommander: CheckOutCommander,
            moneyAmount: Double,
            moneyDiscountPromotion: Double,
            moneyDiscountWholesale: Double,
            promptPayConfigRow: PromptPayConfigRow
        ): CheckoutPayPromptPayFragment {
            return CheckoutPayPromptPayFragment().apply {
                this.checkOutCommander = checkOutCommander
                // A fresh bill, fixed to the qr_pay method and prompt_pay type. Discounts entered
                // on screen and the derived amounts are filled in later by initInput and
                // updateForm.
                this.billSubmitParams = BillSubmitParams().apply {
                    this.paymentMethod = PaymentMethod.qr_pay
                    this.qrPayType = QrPayType.prompt_pay
                    this.moneyAmount = moneyAmount
                    this.moneyDiscountPromotion = moneyDiscountPromotion
                    this.moneyDiscountWholesale = moneyDiscountWholesale
                }
                this.promptPayConfigRow = promptPayConfigRow
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Built here rather than in onViewCreated so it exists before initApp reads branchCurrency
        // and branchCanDiscountEnable.
        appSetting = AppSetting(requireActivity())

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_checkout_pay_prompt_pay, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called after super so requireView() returns the inflated layout that all the
        // findViewById lookups below need.
        initApp()
    }


    //******************************************************************************
    // Actions
    //******************************************************************************

    fun initApp() {

        requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            cancelPayWindow()
        }
        requireView().findViewById<Button>(R.id.btn_ok).setOnClickListener {
            submitPay()
        }

        initInput()

        // Each voice button speaks a fixed phrase when its value is 0 or less. Otherwise it speaks
        // the value formatted with the branch currency suffix.
        requireView().findViewById<ImageButton>(R.id.btn_voice_money_amount)
            .setOnClickListener {
                if (billSubmitParams.moneyAmount <= 0.0) {
                    checkOutCommander.sayAmount("ผลรวม 0 ${appSetting.branchCurrency.displayName}")
                } else {
                    checkOutCommander.sayAmount("ผลรวม ${billSubmitParams.moneyAmount.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
            }
        requireView().findViewById<ImageButton>(R.id.btn_voice_money_discount)
            .setOnClickListener {
                // moneyDiscount is the live value from the editable field, kept current by the
                // text listener and updateForm.
                if (billSubmitParams.moneyDiscount <= 0.0) {
                    checkOutCommander.sayAmount("ไม่มีส่วนลด")
                } else {
                    checkOutCommander.sayAmount("ส่วนลด ${billSubmitParams.moneyDiscount.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
            }
        requireView().findViewById<ImageButton>(R.id.btn_voice_money_discount_promotion)
            .setOnClickListener {
                if (billSubmitParams.moneyDiscountPromotion <= 0.0) {
                    checkOutCommander.sayAmount("ไม่มีส่วนลดโปรโมชั่น")
                } else {
                    checkOutCommander.sayAmount("ส่วนลดโปรโมชั่น ${billSubmitParams.moneyDiscountPromotion.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
            }
        requireView().findViewById<ImageButton>(R.id.btn_voice_money_discount_wholesale)
            .setOnClickListener {
                if (billSubmitParams.moneyDiscountWholesale <= 0.0) {
                    checkOutCommander.sayAmount("ไม่มีส่วนลดค้าส่ง")
                } else {
                    checkOutCommander.sayAmount("ส่วนลดค้าส่ง ${billSubmitParams.moneyDiscountWholesale.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
            }
        requireView().findViewById<ImageButton>(R.id.btn_voice_money_income)
            .setOnClickListener {
                // voiceCount counts the presses for as long as this fragment instance lasts.
                if (billSubmitParams.moneyIncome <= 0.0) {
                    checkOutCommander.sayAmount("ไม่ต้องชำระ")
                } else {
                    checkOutCommander.sayAmount("ต้องชำระ ${billSubmitParams.moneyIncome.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
                // Counts each press, whichever branch was spoken.
                voiceCount++
            }
    }

    private fun initInput() {
        // The branch currency symbol goes on all five unit labels.
        val currency = appSetting.branchCurrency.symbol

        requireView().findViewById<TextView>(R.id.v_unit_money_amount)
            .setText(currency)
        requireView().findViewById<TextView>(R.id.v_unit_money_discount)
            .setText(currency)
        requireView().findViewById<TextView>(R.id.v_unit_money_discount_promotion)
            .setText(currency)
        requireView().findViewById<TextView>(R.id.v_unit_money_discount_wholesale)
            .setText(currency)
        requireView().findViewById<TextView>(R.id.v_unit_money_income)
            .setText(currency)

        //initial value
        billSubmitParams.moneyDiscount = 0.0
        // A QR payment receives no cash, so moneyReceive stays 0 and moneyChange is minus the
        // income. Example: amount 100, promotion 10, wholesale 5 gives income 85 and change -85.
        billSubmitParams.moneyReceive = 0.0
        billSubmitParams.moneyIncome =
            billSubmitParams.moneyAmount -
                    (billSubmitParams.moneyDiscount + billSubmitParams.moneyDiscountPromotion + billSubmitParams.moneyDiscountWholesale)
        billSubmitParams.moneyChange = billSubmitParams.moneyReceive - billSubmitParams.moneyIncome

        requireView().findViewById<TextView>(R.id.v_money_amount)
            .setText(billSubmitParams.moneyAmount.formatCurrency(appSetting.branchCurrency))
        requireView().findViewById<TextView>(R.id.v_money_income)
            .setText(billSubmitParams.moneyIncome.formatCurrency(appSetting.branchCurrency))

        if (appSetting.branchCanDiscountEnable) {
            // The initial text is set before the listener is attached, so this setText does not
            // trigger updateForm; the explicit call at the end does that.
            requireView().findViewById<EditText>(R.id.v_money_discount).setText(
                billSubmitParams.moneyDiscount.toForTextInput()
            )
            // The discount field is editable only when the branch allows it. Otherwise its row is
            // hidden and no listener is added.
            requireView().findViewById<EditText>(R.id.v_money_discount).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                // Each keystroke parses the text, works out the totals again and starts a new QR
                // render.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    billSubmitParams.moneyDiscount = textToInputValue(s)
                    updateForm()
                }
            })
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount)
                .visibility = View.GONE
        }

        // The promotion and wholesale rows are read-only. Each shows only when its value is above
        // 0.
        if (billSubmitParams.moneyDiscountPromotion > 0) {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_promotion)
                .visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.v_money_discount_promotion).setText(
                billSubmitParams.moneyDiscountPromotion.formatCurrency(
                    appSetting.branchCurrency
                )
            )
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_promotion)
                .visibility = View.GONE
        }

        if (billSubmitParams.moneyDiscountWholesale > 0) {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_wholesale)
                .visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.v_money_discount_wholesale).setText(
                billSubmitParams.moneyDiscountWholesale.formatCurrency(
                    appSetting.branchCurrency
                )
            )
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_wholesale)
                .visibility = View.GONE
        }

        // Does the first calculation and the first QR render for the starting values.
        updateForm()

    }

    private fun textToInputValue(chars: CharSequence): Double {
        var result = 0.0
        try {
            result = if (chars.toString() == "." || chars.toString().isBlank()) {
                0.0
            } else {
                chars.toString().toDouble()
            }
        } catch (e: Exception) {
            result = 0.0
        }
        return result
    }

    private fun updateForm() {
        // Reads the field again instead of trusting the listener's value. When the field is empty
        // and not focusable it writes "0". If the listener is attached, that setText re-enters
        // updateForm once, and the second pass takes the non-empty branch.
        billSubmitParams.moneyDiscount = if (requireView().findViewById<EditText>(R.id.v_money_discount).text.length == 0) {
            if (!requireView().findViewById<EditText>(R.id.v_money_discount).isFocusable) {
                requireView().findViewById<EditText>(R.id.v_money_discount).setText("0")
            }
            0.0
        } else {
            textToInputValue(requireView().findViewById<EditText>(R.id.v_money_discount).text)
        }
        // There is no floor at 0 here, so discounts larger than the amount give a negative income.
        // submitPay checks hasInvalidDiscount before going on.
        billSubmitParams.moneyIncome =
            billSubmitParams.moneyAmount - (billSubmitParams.moneyDiscount + billSubmitParams.moneyDiscountPromotion + billSubmitParams.moneyDiscountWholesale)
        billSubmitParams.moneyChange = billSubmitParams.moneyReceive - billSubmitParams.moneyIncome

        requireView().findViewById<TextView>(R.id.v_money_income)
            .setText(billSubmitParams.moneyIncome.formatCurrency(appSetting.branchCurrency))

        // Each recalculation draws the QR again so the code always carries the current
        // moneyIncome.
        renderQrCode()
    }

    private fun renderQrCode() {

        // Missing config data falls back to empty strings, which go straight to
        // PromptPayGenerator.
        val phoneNumber = promptPayConfigRow.data?.wallet_id ?: ""
        val companyName = promptPayConfigRow.data?.company_data ?: ""
        // Captured now, so later edits cannot change the amount in this render's code or caption.
        val moneyAmount = billSubmitParams.moneyIncome
        val promptPayData = PromptPayGenerator(phoneNumber, companyName, moneyAmount)

        val keyContent = promptPayData.code
        // The QR size is 300 dp, converted to pixels for this device.
        val dpSize = requireActivity().convertDpToPx(300) // Size of the QR Code (dp)
        val bgColor = ContextCompat.getColor(
            requireActivity(),
            android.R.color.white
        ) // Background color of the QR Code
        val fgColor = ContextCompat.getColor(
            requireActivity(),
            android.R.color.black
        ) // Foreground color of the QR Code

        // generate qr code bitmap
        val qrcodeGen = QRCodeGenerator(keyContent, dpSize, bgColor, fgColor)
        // Incremented before the background work starts. The copy in generation tags this render.
        val generation = ++qrRenderGeneration

        // Glide's submit().get() blocks until the image loads, so it has to run off the main
        // thread. The result goes back to the UI in uiThread.
        doAsync {

            // get prompt pay icon
            val bitmap = Glide.with(requireActivity())
                .asBitmap()
                .load(R.drawable.ic_center_prompt_pay).submit(120, 60)
                .get()

            // add prompt pay icon in center of qr code
            val qrCodeImageCenter = QrCodeImageCenter()
            // Draws the 120x60 icon in the centre of the QR bitmap and adds the formatted amount
            // as text.
            val addImageWithTextPromptPayBitmap =
                qrCodeImageCenter.addImageWithText(
                    qrcodeGen.getBitmap(),
                    bitmap,
                    moneyAmount.formatCurrencyWithSuffix(appSetting.branchCurrency)
                )

            uiThread {
                // Skips the result if a newer render was started after this one.
                if (generation != qrRenderGeneration) return@uiThread
                requireView().findViewById<ImageView>(R.id.v_qr_code_image)
                    .setImageBitmap(addImageWithTextPromptPayBitmap)

                // The ImageView gets the bitmap even when it is null. The print-on-tap listener is
                // set only when a bitmap exists.
                if (addImageWithTextPromptPayBitmap != null) {
                    requireView().findViewById<ImageView>(R.id.v_qr_code_image).setOnClickListener {
                        checkOutCommander.printBitmapQrCode(addImageWithTextPromptPayBitmap)
                    }
                }
            }
        }
    }



    //******************************************************************************
    // Callback
    //******************************************************************************

    override fun actionShare() {
        // Sends the current bill to be shared as an image, including any discount edits made so
        // far.
        checkOutCommander.shareBillImage(billSubmitParams)
    }

    override fun actionCopyText() {
        // Sends the current bill to be copied as text.
        checkOutCommander.copyBillText(billSubmitParams)
    }

    override fun actionPrintReceipt() {
        // Sends the current bill to be printed as a receipt.
        checkOutCommander.printReceipt(billSubmitParams)
    }

    override fun actionPrintOrderPaper() {
        // Sends the current bill to be printed as an order paper.
        checkOutCommander.printOrderPaper(billSubmitParams)
    }

    override fun submitPay() {
        // Stops the submit and shows a short toast when hasInvalidDiscount reports a problem. In
        // that case checkoutAt is left untouched.
        if (billSubmitParams.hasInvalidDiscount()) {
            Toast.makeText(requireActivity(), "กรอกข้อมูลให้ถูกต้อง", Toast.LENGTH_SHORT).show()
            return
        }
        // The checkout time is stamped only when the bill is actually submitted, not when the
        // screen opens.
        billSubmitParams.checkoutAt = Date()
        checkOutCommander.submitPay(false, billSubmitParams)
    }

    override fun cancelPayWindow() {
        // Closing the window is left entirely to the commander.
        checkOutCommander.cancelPayWindow()
    }
}
