/*
 * Shows a PromptPay QR payment dialog for a given total, where the cashier can enter a discount
 * and the amount due and its QR code are recomputed on every edit. show() stores the total, opens
 * the dialog, wires the buttons and then calls initInput. initInput triggers updateChange, which
 * derives moneyDiscount and moneyIncome, refreshes the labels and calls renderQrCode. The OK
 * button runs submitForm, which validates through checkCanPay before passing the shared money
 * fields to onActionSubmit. Copy, share and print only forward to callbacks that the caller
 * assigns.
 */
package com.dradalio.posmojo.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.base.convertDpToPx
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.QRCodeGenerator
import com.dradalio.libs.promptpay.PromptPayGenerator
import com.dradalio.posmojo.R
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.PaymentMethod

class CheckoutPromptPayDialog (
    var context: Context,
    var appSetting: AppSetting,
){
    /**
     * The dialog is created at construction time so that init can inflate and attach the layout
     * before show() is ever called.
     */
    private val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
    private lateinit var view: View
    private var moneyTotal: Double = 0.0
    private var moneyIncome: Double = 0.0
    private var moneyDiscount: Double = 0.0
    private var moneyChange: Double = 0.0
    private var moneyProfit: Double = 0.0
    /**
     * Exposed read-only as printOnPay and starts as false.
     */
    private val _printOnPay = MutableLiveData<Boolean>(false)
    val printOnPay: LiveData<Boolean> = _printOnPay
    /**
     * Receives the payment method, a flag and then five amounts, in the order that submitForm
     * passes them; the default does nothing.
     */
    var onActionSubmit: (PaymentMethod, Boolean, Double, Double, Double, Double, Double) -> Unit
        = { _, _, _, _, _, _, _ -> }
    var onActionCopyBillText: () -> Unit = {}
    var onActionShareBillImage: () -> Unit = {}
    var onActionPrintBill: () -> Unit = {}

    init {
        view = alertDialog.layoutInflater.inflate(R.layout.dialog_checkout_prompt_pay, null)
        alertDialog.setView(view)
        alertDialog.setCancelable(true)
        // The neutral button acts as Cancel; on API 24 and newer it hides the keyboard before
        // dismissing.
        alertDialog.setButton(
            DialogInterface.BUTTON_NEUTRAL, context.getString(android.R.string.cancel)
        ) { di, _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            }
            di.dismiss()
        }
        // Real click handling is attached in show() so the dialog stays open when validation fails
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->

        }
    }
    /**
     * The total must be stored before the input is initialised, because updateChange reads
     * moneyTotal.
     */
    fun show(total: Double) {
        moneyTotal = total
        alertDialog.show()

        val vPromptId = view.findViewById<TextView>(R.id.v_prompt_id)
        vPromptId.text = appSetting.promptPayWalletId

        val vShapName = view.findViewById<TextView>(R.id.v_shop_name)
        vShapName.text = "Shop Name"


        // On API 24 and newer the keyboard is requested as soon as the dialog opens, so the
        // discount can be typed straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        // getButton only returns the button after the dialog is shown, so this listener is
        // attached here. It replaces the default one, which always dismisses, so the dialog closes
        // only when submitForm returns true.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (submitForm()) {
                alertDialog.dismiss()
            }
        }

        val vQRCodeImage = view.findViewById<ImageView>(R.id.v_qr_code_image)
        vQRCodeImage.setOnClickListener {
            val promptPayGenerator = PromptPayGenerator(
                appSetting.promptPayWalletId,
                appSetting.promptPayCompanyData,
                moneyIncome
            )
        }

        val vCopyButton = view.findViewById<ImageButton>(R.id.btn_copy_text)
        vCopyButton.setOnClickListener {
            onActionCopyBillText()
        }

        val vShareButton = view.findViewById<ImageButton>(R.id.btn_share)
        vShareButton.setOnClickListener {
            onActionShareBillImage()
        }

        val vPrintButton = view.findViewById<ImageButton>(R.id.btn_print)
        vPrintButton.setOnClickListener {
            onActionPrintBill()
        }

        // Runs last so that the first calculation and QR render use the total stored above.
        initInput()
    }

    private fun initInput() {
        // The field is reset to "0" before the watcher is added, so this setText causes no
        // recalculation; updateChange is instead called explicitly at the end.
        view.findViewById<TextInputEditText>(R.id.v_discount_money).setText("0")
        view.findViewById<TextInputEditText>(R.id.v_discount_money).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every edit recomputes the amounts and redraws the QR code.
                updateChange()
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        updateChange()
    }

    private fun submitForm() : Boolean {
        if (checkCanPay()) {
            onActionSubmit(
                PaymentMethod.qr_pay,
                true,
                moneyIncome,
                moneyDiscount,
                moneyChange,
                moneyIncome,
                moneyProfit
            )
            return true
        }
        return false
    }

    /**
     * Text that is empty or cannot be parsed counts as a zero discount. For example, with a total
     * of 150, a discount of "20" gives an income of 130. A discount of "200" gives -50, so the
     * discount is clamped to 150 and the field is set to "150.0". That setText fires the watcher,
     * and the nested call settles the income at 0 before this call continues.
     */
    private fun updateChange() {
        moneyDiscount = when {
            view.findViewById<TextInputEditText>(R.id.v_discount_money).text!!.isEmpty() -> {
                // Writing "0" back also fires the watcher, which causes a nested recalculation
                // with a zero discount.
                if(!view.findViewById<TextInputEditText>(R.id.v_discount_money).isFocusable){
                    view.findViewById<TextInputEditText>(R.id.v_discount_money).setText("0")
                }
                0.0
            }
            else -> {
                view.findViewById<TextInputEditText>(R.id.v_discount_money).text.toString().toDoubleOrNull() ?: 0.0
            }
        }

        moneyIncome = moneyTotal - moneyDiscount

        if (moneyIncome < 0) {
            moneyDiscount = moneyTotal
            view.findViewById<TextInputEditText>(R.id.v_discount_money).setText(moneyTotal.toString())
        }

        val vIncomeMoney = view.findViewById<TextView>(R.id.v_income_money)
        vIncomeMoney.text = NumberFormatter.doFormatByCurrencyCode(
            moneyIncome,
            appSetting.branchCurrency
        )

        val vTotal = view.findViewById<TextView>(R.id.v_total_money)
        // The total label prefixes the formatted total with a fixed text.
        vTotal.text = String.format("รวม %s",
            NumberFormatter.doFormatByCurrencyCode(
                moneyTotal,
                appSetting.branchCurrency
            )
        )

        renderQrCode()
    }

    /**
     * The payment payload is built from the wallet id, the company data and the current income. It
     * is then encoded as a QR bitmap 300dp in size, using the platform's white and black colours.
     */
    private fun renderQrCode() {
        val promptPayGenerator = PromptPayGenerator(
            appSetting.promptPayWalletId,
            appSetting.promptPayCompanyData,
            moneyIncome
        )

        val qrCodeGenerator = QRCodeGenerator(
            promptPayGenerator.code,
            context.convertDpToPx(300),
            ContextCompat.getColor(context, android.R.color.white),
            ContextCompat.getColor(context, android.R.color.black)
        )

        val vQRCodeImage = view.findViewById<ImageView>(R.id.v_qr_code_image)
        vQRCodeImage.setImageBitmap(qrCodeGenerator.getBitmap())
    }

    /**
     * The amount due must be strictly positive, so a discount that covers the full total (income
     * 0) is rejected with an error on the discount field. A valid amount clears that error.
     */
    private fun checkCanPay() : Boolean = when {
        moneyIncome <= 0 -> {
            view.findViewById<TextInputEditText>(R.id.v_discount_money).error = "ลดมากเกิดไป"
            false
        }
        else -> {
            view.findViewById<TextInputEditText>(R.id.v_discount_money).error = null
            true
        }
    }

}
