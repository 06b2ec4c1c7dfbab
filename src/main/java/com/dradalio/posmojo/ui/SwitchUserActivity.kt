/*
 * Shows a locked screen for handing the POS device to another officer. On start it sets the device
 * state to switch_user and prepares a 60-second countdown. The owner button sets owner_on_use and
 * reopens MainActivity. The QR button asks DeviceAccessService for a new access row, draws
 * "da_<id>" as a QR code, restarts the countdown and listens to that row in real time. Once the
 * row's user_id_access is filled in, that value is stored as userIdOfficer and MainActivity
 * replaces the task. Only one listener is kept at a time, and onDestroy cancels the timer and
 * removes it.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.firebase.firestore.ListenerRegistration

import com.dradalio.base.BaseActivity
import com.dradalio.base.convertDpToPx
import com.dradalio.libs.QRCodeGenerator
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.DeviceAccessService
import com.dradalio.posmojo.firebase.pojo.DeviceAccessRow
import com.dradalio.posmojo.service.AuthManager
import com.dradalio.posmojo.statics.PosDeviceState

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class SwitchUserActivity : BaseActivity() {

    private lateinit var mAuthManager: AuthManager
    private lateinit var countDownTimer: CountDownTimer
    /**
     * This is a 60-second window in milliseconds, counted down in 1000 ms ticks by
     * initCountDownQrCode.
     */
    var millisCountdown: Long = 60000
    private lateinit var mDeviceAccessService: DeviceAccessService
    /**
     * This holds the current real-time registration, so a new QR press or onDestroy can detach it.
     */
    private var mListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_user)

        initApp()
        setTitle(getString(R.string.switch_user))
    }


    private fun initApp() {
        // The state is set before anything else, so it reads switch_user for as long as this
        // screen is open.
        lockApp()

        initCountDownQrCode()

        // This must be assigned before any QR press, because renderAccessQrCode reads the
        // signed-in uid from it.
        mAuthManager = AuthManager(this, appSetting)
        mDeviceAccessService = DeviceAccessService()

        findViewById<Button>(R.id.btn_gen_qr_code).setOnClickListener {
            // Each press creates a new access row and listens to it in real time, in place of the
            // previous one. The user switches only once user_id_access is filled in.
            renderAccessQrCode {
                it.id?.let { id ->
                    mListener?.remove()
                    mListener = mDeviceAccessService.findByIdRealTime(id) {
                        // The listener can fire while the row is still unclaimed, so switching
                        // waits for a non-null user_id_access.
                        if (it.data.user_id_access != null) {
                            switchUserToNew(it)
                        }

                        Log.d("SwitchUserActivity", "access ID : ${it.id} --- ${it.data.toString()}")
                    }
                }

            }
        }

        findViewById<Button>(R.id.btn_owner_access).setOnClickListener {
            accessByOwner()
        }
    }

    fun accessByOwner() {
        appSetting.posDeviceState = PosDeviceState.owner_on_use

        startActivity<MainActivity>()
        // finishAffinity closes this activity and those below it in the task, so Back cannot
        // return to the locked screen.
        finishAffinity()
    }

    fun lockApp() {
        appSetting.posDeviceState = PosDeviceState.switch_user
    }

    fun switchUserToNew(deviceAccessRow: DeviceAccessRow) {

        // The officer ID is saved off the main thread, and navigation then runs on the UI thread.
        doAsync {
            appSetting.userIdOfficer = deviceAccessRow.data.user_id_access

            uiThread {
                startActivity<MainActivity>()
                finishAffinity()
            }
        }
    }


    fun initCountDownQrCode() {

        countDownTimer = object : CountDownTimer(millisCountdown, 1000) {
            override fun onFinish() {
                findViewById<TextView>(R.id.v_time_count_down).setText("done!")
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates the seconds, so 59400 ms left displays as 59.
                findViewById<TextView>(R.id.v_time_count_down).setText("seconds remaining: " + millisUntilFinished / 1000)
            }
        }
    }

    fun startCountDown() {
        // Cancelling first makes each new QR code restart the full 60 seconds, instead of leaving
        // two timers running.
        countDownTimer.cancel()

        countDownTimer.start()
    }

    fun renderAccessQrCode(function: (DeviceAccessRow) -> Unit) {
        val businessId = appSetting.businessId
        val branchId = appSetting.branchId
        // The !! throws if no Firebase user is signed in, so this screen assumes an authenticated
        // session.
        val uid = mAuthManager.firebaseAuth.uid!!

        mDeviceAccessService.generateDeviceAccessByOfficerDevice(businessId, branchId, uid) {
            // The caller's callback runs before the QR code is drawn, so the real-time listener is
            // attached as soon as the row exists.
            function(it)

            // The QR payload is "da_" followed by the row ID, rendered at 300 dp converted to
            // pixels.
            val qrGen = QRCodeGenerator("da_${it.id}"
                    , convertDpToPx(300)
                    , ContextCompat.getColor(baseContext, android.R.color.white)
                    , ContextCompat.getColor(baseContext, android.R.color.black)
            )

            findViewById<ImageView>(R.id.v_image_qr_code).setImageBitmap(qrGen.getBitmap())

            startCountDown()
        }
    }


    override fun onDestroy() {
        countDownTimer.cancel()
        mListener?.remove()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back does not leave directly but asks for confirmation in a dialog.
        confirmExitByDialog()
    }

    private fun confirmExitByDialog() {
        SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("ออกโปรแกรม")
                .setContentText("แน่ใจแล้วใช่ไหม")
                .setConfirmText("ใช่")
                .setCancelText("ไม่")
                .setConfirmClickListener { sDialog ->
                    sDialog.dismiss()
                    // Confirming closes only this activity, and the device state stays
                    // switch_user.
                    finish()
                }
                .show()
    }
}
