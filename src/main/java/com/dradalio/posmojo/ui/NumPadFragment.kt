/*
 * Turns taps on an on-screen keypad into a price expression such as "12.5+3", which is kept as a
 * plain string in input. Each key handler edits that string and vibrates briefly when the key is
 * accepted or longer when it is rejected. It then calls updateUi, which redraws both the raw
 * expression and its parsed sum. The add-item key hands the sum to the commander and clears the
 * input in its callback. appSetting and commander are only assigned in onViewCreated, and handlers
 * use requireView and requireContext, so they assume the view exists.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dradalio.base.doVibrateLong
import com.dradalio.base.doVibrateShort
import com.dradalio.base.formatCurrencyWithSuffix
import com.dradalio.base.toast
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.SeedService
import com.dradalio.posmojo.models.NumPad
import com.dradalio.posmojo.models.toChar
import com.dradalio.posmojo.service.AppSetting

class NumPadFragment : Fragment() {
    val TAG = "NumPadFragment"
    /**
     * Expression typed so far: digits and points, with terms joined by "+"; an empty string means
     * nothing has been entered.
     */
    private var input: String = ""
    lateinit var appSetting: AppSetting
    private lateinit var commander: MainContract.Commander


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_keypad, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast means the host context must be a MainActivity; any other host throws at this
        // line.
        commander = MainCommander(context as MainActivity)
        appSetting = AppSetting(requireContext())

        requireView().findViewById<Button>(R.id.v_keypad_1).setOnClickListener { pressKey(NumPad.NUMBER_1) }
        requireView().findViewById<Button>(R.id.v_keypad_2).setOnClickListener { pressKey(NumPad.NUMBER_2) }
        requireView().findViewById<Button>(R.id.v_keypad_3).setOnClickListener { pressKey(NumPad.NUMBER_3) }
        requireView().findViewById<Button>(R.id.v_keypad_4).setOnClickListener { pressKey(NumPad.NUMBER_4) }
        requireView().findViewById<Button>(R.id.v_keypad_5).setOnClickListener { pressKey(NumPad.NUMBER_5) }
        requireView().findViewById<Button>(R.id.v_keypad_6).setOnClickListener { pressKey(NumPad.NUMBER_6) }
        requireView().findViewById<Button>(R.id.v_keypad_7).setOnClickListener { pressKey(NumPad.NUMBER_7) }
        requireView().findViewById<Button>(R.id.v_keypad_8).setOnClickListener { pressKey(NumPad.NUMBER_8) }
        requireView().findViewById<Button>(R.id.v_keypad_9).setOnClickListener { pressKey(NumPad.NUMBER_9) }
        requireView().findViewById<Button>(R.id.v_keypad_0).setOnClickListener { pressKey(NumPad.NUMBER_0) }
        requireView().findViewById<Button>(R.id.v_keypad_point).setOnClickListener { pressKey(NumPad.POINT) }
        requireView().findViewById<Button>(R.id.v_keypad_add).setOnClickListener { pressKey(NumPad.ADD) }
        requireView().findViewById<Button>(R.id.v_keypad_add_item).setOnClickListener { keyActionAddItem() }
        requireView().findViewById<ImageButton>(R.id.v_keypad_reset).setOnClickListener { keyActionReset() }
        requireView().findViewById<ImageButton>(R.id.v_keypad_backspace).setOnClickListener { keyActionBackspace() }
    }

    private fun togglePro() {
    }

    private fun keyActionReset() {
        onKeyPressNormal()
        input = ""
        updateUi()
    }

    private fun keyActionBackspace() {
        onKeyPressNormal()
        input = input.dropLast(1)
        updateUi()
    }

    private fun pressKey(numPad: NumPad) {

        // A "+" is refused at the start or right after another "+", so no term before a "+" is
        // left empty.
        if (numPad == NumPad.ADD && (input == "" || input.endsWith("+"))) {
            onKeyPressError()
            return
        }
        // The point check looks only at the current term, the text after the last "+", so "1.5+2"
        // still accepts a point.
        if (numPad == NumPad.POINT && (input.endsWith(".") || input.split("+").last().contains("."))) {
            onKeyPressError()
            return
        }
        // Allow at most two digits after the decimal point of the current term
        val list = input.split("+").last().split(".")
        // For "12.34", list is ["12","34"] and the last part already has two characters, so
        // further digits or a point are refused while "+" may still start a new term.
        if (list.size > 1 && list.last().length > 1 && numPad != NumPad.ADD) {
            onKeyPressError()
            return
        }
        input += numPad.toChar()

        // The check runs on the whole input after each accepted key, so a code only matches when
        // it was typed from an empty keypad.
        doInSecretCode(input)

        onKeyPressNormal()
        updateUi()
    }

    // Hidden codes typed on the keypad toggle settings or seed data
    private fun doInSecretCode(input: String) {
        // A match needs the entire input to equal a code exactly, and two of the codes toggle the
        // same lugentPayEnable flag. The input is not cleared after a match.
        when (input) {
            "1236789045" -> appSetting.lugentPayEnable = !appSetting.lugentPayEnable
            "9199218555" -> appSetting.forceProEnable = !appSetting.forceProEnable
            "1999999995" -> seedProduct()
            "999999997" -> appSetting.lugentPayEnable = !appSetting.lugentPayEnable
        }
    }

    private fun seedProduct() {
        // Requests 10 seeded products. The toast goes through activity?.let, so it is skipped if
        // the fragment has no activity when the callback runs.
        SeedService(appSetting).seedProduct(10) {
            activity?.let { it.toast("Seed Product OK") }
        }
    }

    private fun keyActionAddItem() {
        // The price is read when the key is tapped, while clearing the input waits for the
        // commander's callback.
        commander.addItemByPrice(requireContext(), getSummaryTextToPrice()) {
            clearInput()
        }
    }

    private fun onKeyPressError() {
        requireContext().doVibrateLong()
    }

    private fun onKeyPressNormal() {
        requireContext().doVibrateShort()
    }

    private fun getAmountAndClear(): Double {
        // The sum must be read before clearInput empties input, so these steps cannot be swapped.
        val summaryTextToPrice = getSummaryTextToPrice()
        clearInput()
        return summaryTextToPrice
    }

    private fun clearInput() {
        input = ""
        updateUi()
    }

    private fun updateUi() {
        val keyPadSummary = requireView().findViewById<TextView>(R.id.v_keypad_summary)
        keyPadSummary.text = makeOutput(input)

        val output = requireView().findViewById<TextView>(R.id.v_input)
        // The lower line shows the parsed sum, not the typed text, formatted in the branch
        // currency.
        output.text = getSummaryTextToPrice().formatCurrencyWithSuffix(appSetting.branchCurrency)
    }

    private fun makeOutput(input: String): String {

        // An empty input shows "0" in the summary view instead of blank text.
        if (input == "") return "0"
        return input.split("+").map {
            it.ifEmpty { "" }
        }.joinToString("+")
    }

    /**
     * Sums each "+"-separated term as a Double. Terms that fail to parse, such as the empty tail
     * of "5+", count as 0.0, so "12.5+3+" gives 15.5.
     */
    private fun getSummaryTextToPrice(): Double {
        var sum = 0.0
        input.split("+").forEach {
            val n = try {
                it.toDouble()
            } catch (e: Exception) {
                0.0
            }
            sum += n
        }
        return sum
    }

    companion object {
        @JvmStatic
        fun newInstance() = NumPadFragment()
    }
}
