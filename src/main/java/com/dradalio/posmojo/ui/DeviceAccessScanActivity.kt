/*
 * Lets a staff device join a branch by scanning an owner's access QR code or typing an access
 * code, then waits for the owner's decision and returns it to the caller. A camera detection or a
 * manual code lookup fetches a DeviceAccessRow, checkAfterGetAccessData checks its state and the
 * branch user count against officerLimit, and saveAcknowledge writes the officer acknowledgement.
 * showWaiting then attaches a live listener on that row; an accept, reject or cancel state stops
 * the listener and finishes with an Intent carrying "success" and "result_message".
 * mDeviceAccessRow is set only after a successful save, and it decides whether backing out cancels
 * a request or just finishes.
 */
package com.dradalio.posmojo.ui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.vision.barcode.Barcode
import com.google.firebase.firestore.ListenerRegistration
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.toast
import com.dradalio.libs.CameraBarcode
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BranchUserRepository
import com.dradalio.posmojo.firebase.DeviceAccessService
import com.dradalio.posmojo.firebase.pojo.DeviceAccessRow
import com.dradalio.posmojo.statics.DeviceAccessState

class DeviceAccessScanActivity : BaseChildAuthActivity() {
    /**
     * Branch user count at which the owner's subscription data becomes required; it is compared
     * with >=, so with 2 users already present a third needs a subscription.
     */
    val officerLimit = 2
    /**
     * Assigned only in startListenerData; stopListenerData checks isInitialized first, so
     * onDestroy can call it even when no request was ever saved.
     */
    lateinit var mListener: ListenerRegistration
    lateinit var camera: CameraBarcode
    /**
     * Lets only the first detected barcode through; every failure path sets it back to false and
     * restarts detection.
     */
    private var detected: Boolean = false
    var fillCodeModeOn: Boolean = false
        get() = field
        set(value) {
            field = value
        }
    /**
     * Once set, toggleFillCodeMode will not switch from the camera view to manual entry.
     */
    var cameraFail: Boolean = false
        get() = field
        set(value) {
            field = value
        }
    /**
     * The row returned by the acknowledgement save; non-null means a pending request that back
     * navigation must cancel.
     */
    private var mDeviceAccessRow: DeviceAccessRow? = null
    private val mDeviceAccessService: DeviceAccessService = DeviceAccessService()
    private var beepOk: MediaPlayer? = null
    private var beepMiss: MediaPlayer? = null
    private lateinit var optionMenu: Menu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_access_scan)
        setTitle("สแกนเพื่อเข้าปฏิบัติงาน")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initApp()
    }

    override fun initApp() {
        var v_waiting = findViewById<LinearLayout>(R.id.v_waiting)
        // The waiting panel stays hidden until a request has been acknowledged.
        v_waiting.visibility = View.GONE
        initBeepSound()
        // The empty callback runs after cancelByOfficer; with no pending row onActionBack finishes
        // the activity itself.
        findViewById<Button>(R.id.btn_back).setOnClickListener({
            onActionBack {
            }
        })
        camera = CameraBarcode(this, lifecycle, findViewById<SurfaceView>(R.id.v_camera_preview))
        // The callback gets whether the camera started: true shows the preview and registers the
        // detector, false falls back to manual code entry.
        camera.setOnCameraStart({
            if (it) {
                findViewById<SurfaceView>(R.id.v_camera_preview).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.v_fill_code).visibility = View.GONE
                camera.setOnDetect {
                    // Only the barcode at index 0 is read, and detection is stopped after handing
                    // it on so no second lookup starts while the first is in flight.
                    if (!detected && it.valueAt(0) != null) {
                        detected = true
                        Log.d(getTag(), "barcode is : " + it.valueAt(0).displayValue)
                        onDetached(it.valueAt(0))
                        camera.stopDetect()
                    }
                }
            } else {
                cameraFail = true
                fillCodeModeOn = true
                findViewById<SurfaceView>(R.id.v_camera_preview).visibility = View.GONE
                findViewById<LinearLayout>(R.id.v_fill_code).visibility = View.VISIBLE
            }
        })

        // Manual path: the typed text is looked up as an access code; unlike scanning it plays no
        // sound and leaves detection alone.
        findViewById<Button>(R.id.btn_submit_code).setOnClickListener {
            checkDeviceAccessByCode(findViewById<EditText>(R.id.v_check_code).text.toString())
        }
    }

    /**
     * From manual mode this restarts the camera; from camera mode it closes the camera and focuses
     * the code field, unless cameraFail is set, in which case nothing changes.
     */
    private fun toggleFillCodeMode() {
        if (fillCodeModeOn) {
            camera.startCamera()
            findViewById<SurfaceView>(R.id.v_camera_preview).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.v_fill_code).visibility = View.GONE
            fillCodeModeOn = false
        } else {
            if (!cameraFail) {
                camera.closeCamera()
                findViewById<SurfaceView>(R.id.v_camera_preview).visibility = View.GONE
                findViewById<LinearLayout>(R.id.v_fill_code).visibility = View.VISIBLE
                findViewById<EditText>(R.id.v_check_code).requestFocus()
                fillCodeModeOn = true
            }
        }
    }

    /**
     * Every "da_" is removed from the barcode text to get the row id, so "da_abc123" becomes
     * "abc123". A missing row, a row owned by the current user, or a failed check plays the miss
     * beep, shows a toast, clears detected and restarts detection so the user can scan again.
     */
    fun onDetached(barcode: Barcode) {
        val accessID = barcode.displayValue!!.replace("da_", "")
        mDeviceAccessService.findById(accessID) {
            if (it != null) {
                if (it.data.user_id_owner == currentUserRow?.id) {
                    beepMiss?.start()
                    toast("ไม่สามารถ Scan ด้วย Account ตัวเองได้", 16)
                    detected = false
                    camera.startDetect()
                    return@findById
                }
                checkAfterGetAccessData(it) { isOk, msg ->
                    if (!isOk) {
                        beepMiss?.start()
                        toast(msg, 16)
                        detected = false
                        camera.startDetect()
                    }
                }
            } else {
                beepMiss?.start()
                toast("ไม่สามารถ Scan ได้", 16)
                detected = false
                camera.startDetect()
            }
        }
    }

    /**
     * Marks the row as acknowledged by appSetting.userIdOfficer and saves it; the returned row is
     * stored before showWaiting, which needs it to start listening.
     */
    fun saveAcknowledge(deviceAccessRow: DeviceAccessRow) {
        deviceAccessRow.data.access_state = DeviceAccessState.officer_acknowledge
        deviceAccessRow.data.user_id_access = appSetting.userIdOfficer
        mDeviceAccessService.save(deviceAccessRow) {
            mDeviceAccessRow = it
            beepOk?.start()
            showWaiting()
        }
    }

    /**
     * Closes the camera and hides the fill-code menu item so scanning can't be reopened; it reads
     * optionMenu, which onCreateOptionsMenu sets.
     */
    private fun showWaiting() {
        setTitle("รอการอนุมัติ")
        camera.closeCamera()
        findViewById<LinearLayout>(R.id.v_waiting).visibility = View.VISIBLE
        val v_fill_code_item = optionMenu.findItem(R.id.menu_fill_code)
        v_fill_code_item.isVisible = false
        if (mDeviceAccessRow != null) {
            startListenerData(mDeviceAccessRow!!)
        }
    }

    /**
     * owner_accept, owner_reject and officer_cancel each end the activity; any other state, such
     * as the officer_acknowledge just written, is ignored and listening continues.
     */
    private fun startListenerData(row: DeviceAccessRow) {
        mListener = mDeviceAccessService.listenerData(row, {
            when (it.data.access_state) {
                com.dradalio.posmojo.statics.DeviceAccessState.owner_accept -> {
                    doAfterAccept(it)
                }
                com.dradalio.posmojo.statics.DeviceAccessState.owner_reject -> {
                    doAfterReject(it)
                }
                com.dradalio.posmojo.statics.DeviceAccessState.officer_cancel -> {
                    doAfterCancel()
                }
                else -> {}
            }
        })
    }

    private fun doAfterOverLimit() {
        beepMiss?.start()
        val intent = Intent().apply {
            putExtra("success", false)
            putExtra("result_message", "พนักงานเกิน Limit")
        }
        finishResultOk(intent)
    }

    /**
     * Stores the row id, or an empty string when it is null, and finishes with success only after
     * mAuthManager's branch update calls back.
     */
    private fun doAfterAccept(row: DeviceAccessRow) {
        stopListenerData()
        appSetting.deviceAccessId = row.id ?: ""
        mAuthManager.updateBusinessBranchByDeviceAccess({
            val intent = Intent().apply {
                putExtra("success", true)
                putExtra("result_message", "ได้รับอนุมัติ")
            }
            finishResultOk(intent)
        })

    }

    /**
     * Reject and cancel both finish with success false, differing only in the message.
     */
    private fun doAfterReject(row: DeviceAccessRow) {
        stopListenerData()
        val intent = Intent().apply {
            putExtra("success", false)
            putExtra("result_message", "ไม่ได้รับอนุมัติ")
        }
        finishResultOk(intent)
    }

    private fun doAfterCancel() {
        stopListenerData()
        val intent = Intent().apply {
            putExtra("success", false)
            putExtra("result_message", "ยกเลิกการเข้าใช้งานเอง")
        }
        finishResultOk(intent)
    }


    private fun stopListenerData() {
        if (this::mListener.isInitialized) {
            mListener.remove()
        }
    }


    /**
     * MediaPlayer.create can return null, hence the nullable fields and the ?.start calls.
     */
    private fun initBeepSound() {
        beepOk = MediaPlayer.create(this, R.raw.beep_ok)
        beepMiss = MediaPlayer.create(this, R.raw.beep_miss)
    }

    /**
     * Removing the listener first keeps row updates from reaching a destroyed activity; the
     * players are released and cleared.
     */
    override fun onDestroy() {
        stopListenerData()
        beepOk?.release()
        beepMiss?.release()
        beepOk = null
        beepMiss = null
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionMenu = menu
        menuInflater.inflate(R.menu.device_access_scan, menu)
        return true
    }

    /**
     * Routed through onActionBack so a pending request is cancelled rather than left waiting.
     */
    override fun onBackPressed() {
        onActionBack { }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_fill_code -> {
                toggleFillCodeMode()
                true
            }
            android.R.id.home -> {
                onActionBack { }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * With a saved row, the request is cancelled by the officer and the given function runs when
     * that completes; every caller here passes an empty one, so this branch does not finish the
     * activity by itself.
     */
    private fun onActionBack(function: () -> Unit) {
        if (mDeviceAccessRow != null) {
            mDeviceAccessService.cancelByOfficer(mDeviceAccessRow!!, {
                function()
            })
        } else {
            val intent = Intent().apply {
                putExtra("success", false)
                putExtra("result_message", "Back Without Scan")
            }
            finishResultOk(intent)
        }
    }

    /**
     * Only failures are reported here; on success saveAcknowledge has already moved to the waiting
     * screen.
     */
    private fun checkDeviceAccessByCode(accessCode: String) {
        mDeviceAccessService.findByAccessCode(accessCode) {
            if (it == null) {
                toast("ไม่สามารถเข้าใช้งานได้", 16)
                return@findByAccessCode
            }
            checkAfterGetAccessData(it) { success, msg ->
                if (!success) {
                    toast(msg, 16)
                }
            }

        }
    }


    /**
     * Only an owner_invite row can be joined. All users of its branch are loaded: if the Firebase
     * user is already one of them, the row is acknowledged at once; otherwise, with officerLimit
     * or more users, the owner is loaded and acknowledgement happens only when subscriptionData is
     * non-null. Example: 2 users, limit 2, owner without subscription gives (false, limit
     * message). The callback gets (success, message), with an empty message on success.
     */
    fun checkAfterGetAccessData(deviceAccessRow: DeviceAccessRow, function: (Boolean, String) -> Unit) {
        if (deviceAccessRow.data.access_state == DeviceAccessState.owner_invite) {
            BranchUserRepository(deviceAccessRow.data.branch_id!!).findAll({
                var find = it.find { it.id == mFirebaseUser.uid }
                if (find != null) {
                    saveAcknowledge(deviceAccessRow)
                    function(true, "")
                } else {
                    // At the officer limit only an owner with a subscription may add more
                    if (it.size >= officerLimit) {
                        mUserService.getUser(deviceAccessRow.data.user_id_owner, {
                            if (it!!.data.subscriptionData == null) {
                                function(false, "พนักงานเกิน Limit")
                            } else {
                                saveAcknowledge(deviceAccessRow!!)
                                function(true, "")
                            }
                        })
                    } else {
                        saveAcknowledge(deviceAccessRow)
                        function(true, "")
                    }

                }
            })
        } else {
            // Any other state, such as one already acknowledged or answered, is refused.
            function(false, "ไม่สามารถเข้าใช้งานได้")
        }
    }
}
