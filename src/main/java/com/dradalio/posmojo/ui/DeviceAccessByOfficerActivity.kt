/*
 * Lets an authenticated officer device show a QR code and access code that another device can use
 * to request access, then reacts as that request's record changes. Once login state is reported,
 * renderAccessQrCode creates a new access record, stores it in deviceAccessRow and starts a
 * listener on it. The listener sends acknowledged records to a confirmation dialog and closes the
 * screen on officer cancellation. mListener is shared by start, stop and onDestroy, and the reload
 * button repeats the whole create-and-listen path.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle

import androidx.core.content.ContextCompat

import com.google.firebase.firestore.ListenerRegistration
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.convertDpToPx
import com.dradalio.base.toast
import com.dradalio.libs.QRCodeGenerator
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.DeviceAccessService
import com.dradalio.posmojo.firebase.pojo.DeviceAccessRow
import com.dradalio.posmojo.statics.DeviceAccessState
import kotlinx.android.synthetic.main.activity_device_access_by_officer.*

class DeviceAccessByOfficerActivity : BaseChildAuthActivity() {

    private lateinit var mDeviceAccessService: DeviceAccessService
    private lateinit var mListener: ListenerRegistration
    private lateinit var deviceAccessRow: DeviceAccessRow
    // Guards the login callback so that only the first login notification creates an access
    // record; the reload button ignores this flag.
    var created = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_access_by_officer)
        title = getString(R.string.access_by_officer_device)

        initApp()

        // This callback can run more than once, so without the check each call would create
        // another access record.
        setOnLoginStateChanged {
            if (!created) {
                renderAccessQrCode {
                    deviceAccessRow = it
                    startListenerData()
                    created = true
                }
            }

        }
    }

    override fun initApp() {
        mDeviceAccessService = DeviceAccessService()

        btn_back.setOnClickListener { finish() }

        btn_reload.setOnClickListener {
            renderAccessQrCode {
                deviceAccessRow = it
                startListenerData()
                created = true
            }
        }
    }

    private fun startListenerData() {
        // Detaches the listener of any previous record before attaching a new one, so after a
        // reload only the newest record drives the screen.
        if (::mListener.isInitialized) mListener.remove()

        mListener = mDeviceAccessService.listenerData(deviceAccessRow) {
            // States other than acknowledge and cancel are ignored, so the screen keeps waiting.
            when (it.data.access_state) {
                DeviceAccessState.officer_acknowledge -> confirmAcknowledgeDialog(it)
                DeviceAccessState.officer_cancel -> cancelByOfficer(it)
                else -> {
                }
            }
        }
    }

    private fun cancelByOfficer(deviceAccessRow: DeviceAccessRow) {
        stopListenerData()
        toast("การเข้าใช้งานถูกยกเลิก", 16)
        finish()
    }

    private fun stopListenerData() {
        if (::mListener.isInitialized) mListener.remove()
    }

    // Removes the listener so that no changes are handled after the activity is destroyed.
    override fun onDestroy() {
        stopListenerData()
        super.onDestroy()
    }

    private fun confirmAcknowledgeDialog(deviceAccessRow: DeviceAccessRow) {
        // The !! throws if the acknowledged record has no user_id_access or if no user is
        // returned.
        mUserService.getUser(deviceAccessRow.data.user_id_access!!) { userRow->
            DialogConfirmOfficer(this).show(userRow!!, object : DialogConfirmOfficer.AfterButtonClick {
                override fun onOk() {
                    // Both accept and reject end the screen with an OK result, so the caller
                    // cannot tell them apart from the result alone.
                    mDeviceAccessService.accept(deviceAccessRow, null) {
                        finishResultOk()
                    }
                }

                override fun onCancel() {
                    mDeviceAccessService.reject(deviceAccessRow) {
                        finishResultOk()
                    }
                }
            })
        }

    }

    private fun renderAccessQrCode(function:(deviceAccessRow: DeviceAccessRow)->Unit) {
        showLoading()
        val businessId = appSetting.businessId
        val branchId = appSetting.branchId
        val authUserId = mAuthManager.firebaseAuth.uid!!

        mDeviceAccessService.generateDeviceAccessByOfficerDevice(businessId, branchId, authUserId) {

            created = true
            // The caller's callback runs before the QR image is drawn, so the listener is already
            // attached while the code is still being shown.
            function(it)

            // QR payload is the device access id with a "da_" prefix
            val qrCodeData = "da_" + it.id
            // The requested size is 300 dp, converted to pixels for the current screen density.
            val qrCode = QRCodeGenerator(
                qrCodeData,
                convertDpToPx(300),
                ContextCompat.getColor(baseContext, android.R.color.white),
                ContextCompat.getColor(baseContext, android.R.color.black)
            )
            v_image_qr_code.setImageBitmap(qrCode.getBitmap())
            v_access_code.text = it.data.access_code
            hideLoading()
        }
    }

}
