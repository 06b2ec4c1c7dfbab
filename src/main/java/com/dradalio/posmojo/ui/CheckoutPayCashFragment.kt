/*
 * Runs the cash-payment step of checkout: it shows the bill total, the discounts and the amount
 * due, takes the cash received and works out the change as the user types. All state lives in one
 * shared billSubmitParams object. newInstance fills it before the view exists, initInput resets
 * the editable parts and attaches text watchers, and each edit writes a value back and calls
 * updateForm to recompute income and change. Submit, share, copy and both prints first pass
 * validateForm and then hand the same billSubmitParams to checkOutCommander. appSetting must be
 * created in onCreateView before initApp runs, because the unit symbols, the formatting and the
 * discount switch all read it.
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
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.dradalio.base.formatCurrency
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toForTextInput
import com.dradalio.posmojo.R
import com.dradalio.posmojo.models.BillSubmitParams
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.statics.PaymentMethod

import java.util.Date

/**
 * A simple [Fragment] subclass.
 * Use the [CheckoutPayCashFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CheckoutPayCashFragment : Fragment(), CheckOutPayContract.ParentWorker {
    /**
     * Set only by newInstance; every button handler and action method calls through it.
     */
    lateinit var checkOutCommander: CheckOutCommander
    lateinit var appSetting : AppSetting
    /**
     * The single bill state that the watchers write, updateForm derives from, and the commander
     * receives; newInstance replaces this default with a freshly filled instance.
     */
    var billSubmitParams: BillSubmitParams = BillSubmitParams()

    var voiceCount: Int = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        appSetting = AppSetting(requireContext())
        // appSetting is assigned above before the view is inflated, so it is ready when
        // onViewCreated calls initApp.
        return inflater.inflate(R.layout.fragment_checkout_pay_cash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs only once the view exists, since every step in initApp and initInput looks widgets
        // up through requireView().
        initApp()
    }

    fun initApp() {
        requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                cancelPayWindow()
            }
        })

        requireView().findViewById<Button>(R.id.btn_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                submitPay()
            }
        })

        requireView().findViewById<ImageButton>(R.id.btn_auto_pay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Putting the amount due into the received field fires that field's watcher, which
                // parses it back into moneyReceive and recomputes change, so the change should
                // come out near zero.
                requireView().findViewById<EditText>(R.id.v_money_receive).setText(billSubmitParams.moneyIncome.toForTextInput())
            }
        })

        // Must run before the voice buttons are used, because it sets moneyIncome and moneyChange,
        // which those handlers read.
        initInput()

        requireView().findViewById<ImageButton>(R.id.btn_voice_money_amount).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(billSubmitParams.moneyAmount <= 0) {
                    // A zero or negative total is spoken with the currency display name instead of
                    // going through formatCurrencyWithSuffix.
                    checkOutCommander.sayAmount("ผลรวม 0 ${appSetting.branchCurrency.displayName}")
                } else {
                    checkOutCommander.sayAmount("ผลรวม ${billSubmitParams.moneyAmount.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
            }
        })

        requireView().findViewById<ImageButton>(R.id.btn_voice_money_discount).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(billSubmitParams.moneyDiscount <= 0) {
                    checkOutCommander.sayAmount("ไม่มีส่วนลด")
                } else {
                    checkOutCommander.sayAmount("ส่วนลด ${billSubmitParams.moneyDiscount.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
            }
        })

        requireView().findViewById<ImageButton>(R.id.btn_voice_money_discount_promotion).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(billSubmitParams.moneyDiscountPromotion <= 0) {
                    checkOutCommander.sayAmount("ไม่มีส่วนลดโปรโมชั่น")
                } else {
                    checkOutCommander.sayAmount("ส่วนลดโปรโมชั่น ${billSubmitParams.moneyDiscountPromotion.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
            }
        })

        requireView().findViewById<ImageButton>(R.id.btn_voice_money_discount_wholesale).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(billSubmitParams.moneyDiscountWholesale <= 0) {
                    checkOutCommander.sayAmount("ไม่มีส่วนลดค้าส่ง")
                } else {
                    checkOutCommander.sayAmount("ส่วนลดค้าส่ง ${billSubmitParams.moneyDiscountWholesale.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
            }
        })


        requireView().findViewById<ImageButton>(R.id.btn_voice_money_income).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // voiceCount counts the presses for as long as this fragment instance lasts.
                if(billSubmitParams.moneyIncome <= 0) {
                    checkOutCommander.sayAmount("ไม่ต้องชำระ")
                } else {
                    checkOutCommander.sayAmount("ต้องชำระ ${billSubmitParams.moneyIncome.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
                voiceCount++
            }
        })

        requireView().findViewById<ImageButton>(R.id.btn_voice_money_receive).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(billSubmitParams.moneyReceive <= 0) {
                    checkOutCommander.sayAmount("ยังไม่ได้รับเงิน")
                } else {
                    checkOutCommander.sayAmount("รับเงินมา ${billSubmitParams.moneyReceive.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
            }
        })

        requireView().findViewById<ImageButton>(R.id.btn_voice_money_change).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Three cases, checked on the unrounded change: negative means not enough cash,
                // exactly 0.0 means no change is due, and anything else is spoken with its amount,
                // e.g. receive 100 and income 66.67 gives 33.33.
                if(billSubmitParams.moneyChange < 0) {
                    checkOutCommander.sayAmount("ยังไม่ได้รับเงิน")
                } else if(billSubmitParams.moneyChange == 0.0) {
                    checkOutCommander.sayAmount("ไม่ต้องทอนเงิน")
                } else {
                    checkOutCommander.sayAmount("เงินทอน ${billSubmitParams.moneyChange.formatCurrencyWithSuffix(appSetting.branchCurrency)}")
                }
            }
        })
    }

    override fun actionShare() {
        // Share, copy text and both print actions use the same pattern: they pass billSubmitParams
        // to the commander only when validation succeeds, and otherwise show a toast.
        if(validateForm()) {
            checkOutCommander.shareBillImage(billSubmitParams)
        } else {
            Toast.makeText(context, "โปรดเช็คความถูกต้อง", Toast.LENGTH_SHORT).show()

        }
    }

    override fun actionCopyText() {
        if(validateForm()) {
            checkOutCommander.copyBillText(billSubmitParams)
        } else {
            Toast.makeText(context, "โปรดเช็คความถูกต้อง", Toast.LENGTH_SHORT).show()
        }
    }

    override fun actionPrintReceipt() {
        if(validateForm()) {
            checkOutCommander.printReceipt(billSubmitParams)
        } else {
            Toast.makeText(context, "โปรดเช็คความถูกต้อง", Toast.LENGTH_SHORT).show()
        }
    }

    override fun actionPrintOrderPaper() {
        if(validateForm()) {
            checkOutCommander.printOrderPaper(billSubmitParams)
        } else {
            Toast.makeText(context, "โปรดเช็คความถูกต้อง", Toast.LENGTH_SHORT).show()
        }
    }

    override fun submitPay() {
        if(validateForm()) {
            // The checkout time is stamped only on a valid submit, just before the bill goes to
            // the commander; share, copy and print leave it untouched.
            billSubmitParams.checkoutAt = Date()
            checkOutCommander.submitPay(true, billSubmitParams)
        } else {
            Toast.makeText(requireActivity(), "กรอกข้อมูลให้ถูกต้อง", Toast.LENGTH_SHORT)
                    .apply {
                        show()
                        show()
                    }
        }
    }

    override fun cancelPayWindow() {
        checkOutCommander.cancelPayWindow()
    }

    private fun initInput() {
        // The same branch currency symbol labels every unit field; the change row gets no symbol
        // label here.
        val currentSymbol = appSetting.branchCurrency.symbol
        requireView().findViewById<TextView>(R.id.v_unit_money_amount).setText(currentSymbol)
        requireView().findViewById<TextView>(R.id.v_unit_money_discount).setText(currentSymbol)
        requireView().findViewById<TextView>(R.id.v_unit_money_discount_promotion).setText(currentSymbol)
        requireView().findViewById<TextView>(R.id.v_unit_money_discount_wholesale).setText(currentSymbol)
        requireView().findViewById<TextView>(R.id.v_unit_money_income).setText(currentSymbol)

        // เตรียมข้อมูลเริ่มต้น
        billSubmitParams.moneyDiscount = 0.0
        // Discount and received cash are reset to zero each time the view is built, so anything
        // typed into an earlier view of this fragment is dropped, while amount, promotion and
        // wholesale values from newInstance are kept.
        billSubmitParams.moneyReceive = 0.0
        // Example: amount 100, promotion 33.333, other discounts 0 gives 66.667, which roundMoney
        // turns into 66.67.
        billSubmitParams.moneyIncome = roundMoney(billSubmitParams.moneyAmount - (billSubmitParams.moneyDiscount + billSubmitParams.moneyDiscountPromotion + billSubmitParams.moneyDiscountWholesale))
        // Change is not rounded; with receive 0 it starts as minus the amount due, so validation
        // fails until enough cash is entered.
        billSubmitParams.moneyChange = billSubmitParams.moneyReceive - billSubmitParams.moneyIncome

        requireView().findViewById<TextView>(R.id.v_money_amount).text = billSubmitParams.moneyAmount.formatCurrency(appSetting.branchCurrency)
        requireView().findViewById<TextView>(R.id.v_money_income).text = billSubmitParams.moneyIncome.formatCurrency(appSetting.branchCurrency)

        // The text is set before the watcher below is attached, so this first setText does not
        // trigger updateForm; the explicit call at the end of initInput handles the first refresh
        // instead.
        requireView().findViewById<EditText>(R.id.v_money_receive).setText(billSubmitParams.moneyReceive.toForTextInput())

        // ถ้า ข้อความในช่อง เงิน เปลี่ยน คำนวณใหม่
        requireView().findViewById<EditText>(R.id.v_money_receive).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Fires on every keystroke, so partial input such as "." or an empty field counts
                // as 0.0 until the text parses.
                billSubmitParams.moneyReceive = textToInputValue(text)
                updateForm()
            }

            override fun afterTextChanged(text: Editable?) {
            }
        })

        // ถ้าระบอนุญาติ ส่วนลด แสดง
        if(appSetting.branchCanDiscountEnable) {
            // The discount field is set up only when the branch allows it; otherwise its row is
            // hidden and moneyDiscount keeps the 0.0 set above.
            requireView().findViewById<EditText>(R.id.v_money_discount).setText(billSubmitParams.moneyDiscount.toForTextInput())
            requireView().findViewById<EditText>(R.id.v_money_discount).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    billSubmitParams.moneyDiscount = textToInputValue(text)
                    updateForm()
                }

                override fun afterTextChanged(text: Editable?) {
                }
            })
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount).visibility = View.GONE
        }


        // Promotion and wholesale discounts are fixed at creation and shown as read-only text;
        // their rows appear only for positive values.
        if(billSubmitParams.moneyDiscountPromotion > 0) {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_promotion).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.v_money_discount_promotion).text = billSubmitParams.moneyDiscountPromotion.formatCurrency(appSetting.branchCurrency)
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_promotion).visibility = View.GONE
        }

        if(billSubmitParams.moneyDiscountWholesale > 0) {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_wholesale).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.v_money_discount_wholesale).text = billSubmitParams.moneyDiscountWholesale.formatCurrency(appSetting.branchCurrency)
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_money_discount_wholesale).visibility = View.GONE
        }

        // Brings income and change on screen in line with the values reset above, because the
        // initial setText calls ran before any watcher existed.
        updateForm()
    }

    private fun textToInputValue(text: CharSequence?): Double {
        var moneyAmount = 0.0
        val textInputString = text.toString()
        try {
            moneyAmount = if(textInputString == "." || textInputString.isBlank()) 0.0 else textInputString.toDouble()
        } catch (exception: Exception) {

        }
        return moneyAmount
    }

    private fun updateForm() {
        // อย่างน้อย สามค่านี้ต้องมีข้อมูล
        billSubmitParams.moneyIncome = roundMoney(billSubmitParams.moneyAmount - (billSubmitParams.moneyDiscount + billSubmitParams.moneyDiscountPromotion + billSubmitParams.moneyDiscountWholesale))
        // Recomputed after income so it uses the new amount due; both are written into
        // billSubmitParams, which later actions read without recalculating.
        billSubmitParams.moneyChange = billSubmitParams.moneyReceive - billSubmitParams.moneyIncome

        requireView().findViewById<TextView>(R.id.v_money_income).text = billSubmitParams.moneyIncome.formatCurrency(appSetting.branchCurrency)

        // A negative change is shown as it is, so the user sees how much cash is still missing.
        requireView().findViewById<TextView>(R.id.v_money_change).text = billSubmitParams.moneyChange.formatCurrency(appSetting.branchCurrency)
    }

    /**
     * Rounds to two decimals through Math.round on hundredths, e.g. 66.667 becomes 6666.7, then
     * 6667, then 66.67.
     */
    private fun roundMoney(value: Double): Double = Math.round(value * 100) / 100.0

    private fun validateForm(): Boolean {
        // This is the only check behind submit, share, copy and both prints. It needs a
        // discount that is not negative and does not push income below zero, and change of
        // zero or more.
        if(billSubmitParams.hasInvalidDiscount()) {
            // Returns before the cash check, so a call sets at most one of the two field errors.
            requireView().findViewById<EditText>(R.id.v_money_discount).error = "ส่วนลดไม่ถูกต้อง"
            return false
        }
        if(billSubmitParams.moneyChange < 0) {
            requireView().findViewById<EditText>(R.id.v_money_receive).error = "เงินรับไม่พอ"
            return false
        } else {
            // The received-field error is cleared only when validation gets this far, which means
            // a fixed discount is needed before that error goes away.
            requireView().findViewById<EditText>(R.id.v_money_receive).error = null
        }
        return true
    }

    companion object {
        @JvmStatic
        fun newInstance(
                checkOutCommander: CheckOutCommander,
                moneyAmount: Double,
                moneyDiscountPromotion: Double,
                moneyDiscountWholesale: Double) =
                CheckoutPayCashFragment().apply {
                    // The properties are set through apply on a new instance, before any view
                    // exists; moneyDiscount is not a parameter and initInput resets it to zero
                    // anyway.
                    this.checkOutCommander = checkOutCommander
                    this.billSubmitParams = BillSubmitParams()
                    this.billSubmitParams.moneyAmount = moneyAmount
                    // The payment method is fixed as cash for every bill built through this
                    // factory.
                    this.billSubmitParams.paymentMethod = PaymentMethod.cash
                    this.billSubmitParams.moneyDiscountPromotion = moneyDiscountPromotion
                    this.billSubmitParams.moneyDiscountWholesale = moneyDiscountWholesale
                }
    }
}
