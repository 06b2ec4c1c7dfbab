/*
 * Shows and edits one branch's PromptPay QR settings: it loads the stored row for branchId,
 * renders it as a QR image with the readable wallet id, and saves new values. A new value comes
 * from a typed id in DialogPromptPayIdInput or from a scanned template code returned in
 * onActivityResult. Both paths build a fresh PromptPayConfigRow and go through savePromptPay. That
 * method replaces the shared promptPayConfigRow only after the service's save callback, then
 * redraws. newInstance must supply commander, row and branchId before the view is created.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dradalio.base.convertDpToPx
import com.dradalio.base.toastCenter
import com.dradalio.libs.QRCodeGenerator
import com.dradalio.libs.promptpay.PromptPayConverter
import com.dradalio.libs.promptpay.PromptPayExtractor
import com.dradalio.libs.promptpay.PromptPayGenerator
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.PromptPayConfigService
import com.dradalio.posmojo.firebase.pojo.PromptPayConfig
import com.dradalio.posmojo.firebase.pojo.PromptPayConfigRow
import com.dradalio.posmojo.statics.RequestCode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class QrPayConfigPromptPayFragment : Fragment() {
    private lateinit var mPromptPayConfigService: PromptPayConfigService
    internal lateinit var commander: QrPaySettingContract.Commander
    /**
     * Set by newInstance and replaced after a load or save; reading it before it is assigned
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var promptPayConfigRow: PromptPayConfigRow
    lateinit var branchId: String
    private lateinit var mDialogPromptPayIdInput: DialogPromptPayIdInput

    companion object {
        @JvmStatic
        fun newInstance(commander: QrPaySettingContract.Commander, promptPayConfigRow: PromptPayConfigRow, branchId : String) = QrPayConfigPromptPayFragment().apply {
            this.commander = commander
            this.promptPayConfigRow= promptPayConfigRow
            this.branchId = branchId
        }
    }

    val TAG = "QrCodePaymentConfigFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_prompt_pay_config, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initApp()
    }

    private fun initApp() {
        // The service must exist before initConfig runs, and the dialog must exist before the
        // fill-id button can show it.
        mPromptPayConfigService = PromptPayConfigService()
        initDialog()
        initConfig()
        // Tapping the QR image scans a template code. The result comes back in onActivityResult
        // under request code GENERAL_SCANNER_ACTIVITY.
        requireView().findViewById<ImageView>(R.id.v_qr_code_image).setOnClickListener {
            startActivityForResult(
                Intent(requireContext(), GeneralScannerActivity::class.java)
                    .putExtra("activity_title", "Scan ต้นแบบ"),
                RequestCode.GENERAL_SCANNER_ACTIVITY
            )
        }
        requireView().findViewById<Button>(R.id.btn_reset).setOnClickListener {
            resetConfig()
        }
        requireView().findViewById<Button>(R.id.btn_fill_id).setOnClickListener {
            mDialogPromptPayIdInput.show()
        }
        requireView().findViewById<Button>(R.id.btn_back).setOnClickListener {
            commander.finish()
        }
    }

    /**
     * If data is null nothing is reset, but the row is still saved unchanged and redrawn.
     */
    private fun resetConfig() {
        promptPayConfigRow.data?.reset()
        mPromptPayConfigService.save(promptPayConfigRow) {
            updateUi()
        }
    }

    /**
     * The loaded row is kept only when it has a wallet_id. Otherwise the row from newInstance
     * stays, and nothing is drawn until a later save.
     */
    private fun initConfig() {
        mPromptPayConfigService.getById(branchId) {
            if (it.data?.wallet_id != null) {
                promptPayConfigRow = it
                updateUi()
            }
        }
    }

    /**
     * context?.let skips all drawing when the fragment is detached, so a late service callback
     * does nothing.
     */
    private fun updateUi() {
        context
            ?.let {
                // Missing wallet_id or company_data fall back to empty strings rather than
                // skipping generation.
                val code = PromptPayGenerator(
                    promptPayConfigRow.data?.wallet_id ?: "",
                    promptPayConfigRow.data?.company_data ?: ""
                ).code

                // The image is 300 dp, converted to pixels for this device's density.
                val sizeImage = requireContext().convertDpToPx(300)
                val generator = QRCodeGenerator(
                    code,
                    sizeImage,
                    ContextCompat.getColor(requireContext(), android.R.color.white),
                    ContextCompat.getColor(requireContext(), android.R.color.black)
                )

                requireView().findViewById<TextView>(R.id.v_wallet_id).text =
                    String.format("%s : %s", getString(R.string.prompt_pay_id), PromptPayConverter.standardToHuman(promptPayConfigRow.data?.wallet_id ?: ""))

                // The bitmap is built off the main thread and set back on the UI thread. view?.
                // tolerates the view having been destroyed in between.
                doAsync {
                    val bitmap = generator.getBitmap()
                    uiThread {
                        view?.findViewById<ImageView>(R.id.v_qr_code_image)?.setImageBitmap(bitmap)
                    }
                }
            }
    }

    private fun initDialog() {
        mDialogPromptPayIdInput = DialogPromptPayIdInput(requireContext(), object :
            DialogPromptPayIdInput.OnAction {
            override fun actionSubmit(promptPayId: String) {
                savePromptPayById(promptPayId)
            }
        })
    }

    /**
     * A typed id carries no company data, so company_data is saved as an empty string. The id is
     * converted from human to standard form before storing.
     */
    private fun savePromptPayById(promptPayId: String) {
        val data = PromptPayConfig(
            wallet_id = PromptPayConverter.humanToStandard(promptPayId),
            company_data = ""
        )
        val cf = PromptPayConfigRow(branchId,data)
        savePromptPay(cf)
    }

    /**
     * The try also wraps savePromptPay. Any exception, from PromptPayExtractor or from starting
     * the save, ends in the same toast and nothing is stored.
     */
    private fun savePromptPayByCode(code: String) {
        try {
            val pr = PromptPayExtractor(code)
            val data = PromptPayConfig(
                wallet_id = pr.walletId,
                company_data = pr.companyData
            )
            val cf = PromptPayConfigRow(branchId,data)
            savePromptPay(cf)
        } catch (e: Exception) {
            context?.let {
                it.toastCenter("QR Code ไม่ถูกต้อง")
            }
        }
    }

    /**
     * The field and UI change only inside the save callback, so they show what was actually passed
     * to the service.
     */
    private fun savePromptPay(cf: PromptPayConfigRow) {
        mPromptPayConfigService.save(cf) {
            promptPayConfigRow = cf
            updateUi()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans and other request codes are ignored. A result without a "code" string
        // extra is also dropped.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.GENERAL_SCANNER_ACTIVITY) {
            val code = data?.getStringExtra("code")
            code?.let {
                savePromptPayByCode(code)
            }
        }
    }
}
