/*
 * Edits the merchant name, biller id, biller code, store id and terminal id held in a
 * LugentPayConfigRow's data, using five text fields. Create it with newInstance, which sets the
 * commander and the row that initApp and updateUi read as soon as the view exists. onViewCreated
 * wires the buttons and fills the fields from the row. A scanner activity can also supply all five
 * values at once: its result is split and written into the fields and the row. The save button
 * copies the fields into the row and hands it to the commander.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.LugentPayConfigRow
import com.dradalio.posmojo.statics.RequestCode

class QrPayConfigLugentPayFragment : Fragment() {
    /**
     * Set only by newInstance; being lateinit, any handler reaching it before assignment throws.
     */
    private lateinit var commander: QrPaySettingContract.Commander
    private lateinit var lugentPayConfigRow: LugentPayConfigRow

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lugent_pay_config, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initApp()
    }

    interface OnFragmentInteractionListener {
        fun clickBack()
    }

    /**
     * Runs after inflation so requireView finds the buttons; the closing updateUi fills the fields
     * from the row.
     */
    private fun initApp() {
        requireView().findViewById<Button>(R.id.btn_save).setOnClickListener { doSave() }
        requireView().findViewById<Button>(R.id.btn_back).setOnClickListener { commander.finish() }

        requireView().findViewById<ImageButton>(R.id.btn_qr_code_config).setOnClickListener {
            val intent = Intent(requireContext(), GeneralScannerActivity::class.java)
                    .putExtra("activity_title", "Scan QR Code การตั้งค่า")
            // The scan result returns through onActivityResult under this same request code.
            startActivityForResult(intent, RequestCode.GENERAL_SCANNER_ACTIVITY)
        }

        requireView().findViewById<Button>(R.id.btn_help).setOnClickListener { startHelpActivity() }

        updateUi()
    }

    private fun startHelpActivity() {

        // Starting the view intent can throw when no activity handles it; the exception is logged
        // and the tap has no other effect.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://pos-help.example/notes/qr-pay-setup"))
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("Error : ", e.stackTrace.toString())
        }
    }

    /**
     * Copies the field text into the row's data only when data is non-null, but passes the row to
     * commander.saveLugentPay either way, so a row with null data goes out unchanged.
     */
    private fun doSave() {

        if (lugentPayConfigRow.data != null) {
            lugentPayConfigRow.data?.merchant_name = requireView().findViewById<TextInputEditText>(R.id.v_merchant_name).text.toString()
            lugentPayConfigRow.data?.biller_id = requireView().findViewById<TextInputEditText>(R.id.v_biller_id).text.toString()
            lugentPayConfigRow.data?.biller_code = requireView().findViewById<TextInputEditText>(R.id.v_biller_code).text.toString()
            lugentPayConfigRow.data?.store_id = requireView().findViewById<TextInputEditText>(R.id.v_store_id).text.toString()
            lugentPayConfigRow.data?.terminal_id = requireView().findViewById<TextInputEditText>(R.id.v_terminal_id).text.toString()
        }
        commander.saveLugentPay(lugentPayConfigRow)
    }

    /**
     * Public so the host can call it after changing the row; with null data it leaves the fields
     * as they are, and it needs a created view because requireView throws otherwise.
     */
    fun updateUi() {
        if (lugentPayConfigRow.data != null) {

            requireView().findViewById<TextInputEditText>(R.id.v_merchant_name).setText(lugentPayConfigRow.data?.merchant_name)
            requireView().findViewById<TextInputEditText>(R.id.v_biller_id).setText(lugentPayConfigRow.data?.biller_id)
            requireView().findViewById<TextInputEditText>(R.id.v_biller_code).setText(lugentPayConfigRow.data?.biller_code)
            requireView().findViewById<TextInputEditText>(R.id.v_store_id).setText(lugentPayConfigRow.data?.store_id)
            requireView().findViewById<TextInputEditText>(R.id.v_terminal_id).setText(lugentPayConfigRow.data?.terminal_id)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.GENERAL_SCANNER_ACTIVITY) {
            if (intent != null) {
                val code = intent.getStringExtra("code")
                if (code != null) {
                    updateSetting(code)
                }
            }
        }
    }

    // The scanned code holds merchant name, biller id, biller code, store id and terminal id separated by "|"
    private fun updateSetting(strSetting: String) {
        // Example: "A|B|C|D|E" gives five parts that fill the fields in order, while "A|B|C|D|E|"
        // gives six and shows the error toast; empty segments are kept, so "||||" passes with five
        // blank values.
        val lst = strSetting.split("|")
        if (lst.size == 5) {
            requireView().findViewById<TextInputEditText>(R.id.v_merchant_name).setText(lst[0])
            requireView().findViewById<TextInputEditText>(R.id.v_biller_id).setText(lst[1])
            requireView().findViewById<TextInputEditText>(R.id.v_biller_code).setText(lst[2])
            requireView().findViewById<TextInputEditText>(R.id.v_store_id).setText(lst[3])
            requireView().findViewById<TextInputEditText>(R.id.v_terminal_id).setText(lst[4])

            // Writes the fields into the row's data without calling the commander, so a scanned
            // setting is sent on only when the save button is pressed.
            saveSetting()
        } else {
            Toast.makeText(requireContext(), "Qr Code ไม่ถูกต้อง", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Same copy as in doSave, in reverse field order, without handing the row to the commander.
     */
    private fun saveSetting() {
        if (lugentPayConfigRow.data != null) {
            lugentPayConfigRow.data?.terminal_id = requireView().findViewById<TextInputEditText>(R.id.v_terminal_id).text.toString()
            lugentPayConfigRow.data?.store_id = requireView().findViewById<TextInputEditText>(R.id.v_store_id).text.toString()
            lugentPayConfigRow.data?.biller_code = requireView().findViewById<TextInputEditText>(R.id.v_biller_code).text.toString()
            lugentPayConfigRow.data?.biller_id = requireView().findViewById<TextInputEditText>(R.id.v_biller_id).text.toString()
            lugentPayConfigRow.data?.merchant_name = requireView().findViewById<TextInputEditText>(R.id.v_merchant_name).text.toString()
        }
    }


    companion object {

        @JvmStatic
        fun newInstance(commander: QrPaySettingContract.Commander, lugentPayConfigRow: LugentPayConfigRow): QrPayConfigLugentPayFragment {
            // The commander and row are assigned to the instance directly, not put in an arguments
            // Bundle.
            val fragment = QrPayConfigLugentPayFragment()
            fragment.commander = commander
            fragment.lugentPayConfigRow = lugentPayConfigRow
            return fragment
        }
    }
}
