/*
 * Base for activities that need a signed-in user. AppSetting is built in attachBaseContext, so it
 * already exists when onCreate creates the AuthManager and starts observing its login state with
 * this activity as lifecycle owner. Each state change either loads the user's UserRow through
 * UserService and reports true or false to the callback given to setOnLoginStateChanged, or, on
 * sign-out, clears the stored ids, opens the login screen and reports false. It also offers a
 * loading overlay, success alerts, result-returning finishes and a soft keyboard watcher.
 */
package com.dradalio.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.firebase.auth.FirebaseUser
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.SystemConfigService
import com.dradalio.posmojo.firebase.UserService
import com.dradalio.posmojo.firebase.pojo.UserRow
import com.dradalio.posmojo.service.AppSetting
import com.dradalio.posmojo.service.AuthManager

/**
 * Base activity extend to AppCompatActivity + LifeCycleOwner
 * You use it when your activity require Authentication
 */
@SuppressLint("Registered")
open class BaseAuthActivity : AppCompatActivity(), LifecycleOwner {

    // ตัวบริหารจัดการเรื่อง Login
    lateinit var mAuthManager: AuthManager
    lateinit var appSetting: AppSetting
    internal lateinit var mUserService: UserService
    lateinit var mFirebaseUser: FirebaseUser
    /**
     * Set from the UserService answer for the stored officer id, and set back to null when that
     * lookup finds no row.
     */
    open var currentUserRow: UserRow? = null

    private var vLoading: View? = null
    private var contentFrame: FrameLayout? = null
    /**
     * The default does nothing, so state changes that arrive before setOnLoginStateChanged is
     * called are dropped, not replayed.
     */
    private var doOnLoginStateChanged: (Boolean) -> Unit = {}
    private var keyboardVisible = false

    open fun getTag(): String {
        return "MojoDebug ${this.javaClass.simpleName}"
    }

    override fun attachBaseContext(newBase: Context) {
        // Built here rather than in onCreate so it is ready before any lifecycle callback,
        // including the AuthManager created in onCreate, which takes it.
        appSetting = AppSetting(newBase)

        super.attachBaseContext(newBase)
    }

    /**
     * Sets up the auth manager, watches the login state and creates the user service
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)

        mAuthManager = AuthManager(this, appSetting)
        // Each FirebaseUser the AuthManager emits, or null after sign-out, goes to
        // onLoginStateChange.
        mAuthManager.observe(this, Observer { onLoginStateChange(it) })

        mUserService = UserService()
    }

    private fun initAppSetting() {
        // Set App Setting
        val systemConfigService = SystemConfigService(appSetting)
        systemConfigService.initData()
    }

    fun doSwitchUser() {}

    open fun isOnOtherBranchMode(): Boolean {
        val idOwner = appSetting.userIdOwner
        // True when the stored owner id differs from the loaded user's id, which also makes it
        // true while currentUserRow is still null and the owner id is set.
        return idOwner != currentUserRow?.id
    }

    fun showLoading(
    ) {
        // The overlay is inflated and added only once, into the loading_frame view of the current
        // layout; when the layout has no such view, nothing is shown.
        val mFrame = findViewById<FrameLayout>(R.id.loading_frame)
        contentFrame = mFrame

        if (contentFrame != null) {
            if (vLoading == null) {
                vLoading = View.inflate(this, R.layout.frame_loading, null)
                contentFrame?.addView(vLoading)
            }

            vLoading?.visibility = VISIBLE
        }
    }

    internal fun hideLoading() {
        // Does nothing unless an earlier showLoading found the frame.
        if (contentFrame != null)
            vLoading?.visibility = GONE
    }


    private fun onLoginStateChange(mUser: FirebaseUser?) {
        if (mUser != null) {

            this.mFirebaseUser = mUser
            // Doing after login

            // register user id
            if (appSetting.userIdOfficer == null) appSetting.userIdOfficer = mUser.uid

            // The lookup uses the stored officer id, which equals the Firebase uid only when no id
            // was stored before; a found row reports true, a missing one false.
            mUserService.getUser(appSetting.userIdOfficer) {
                this.currentUserRow = it;
                if (it != null) {
                    doOnLoginStateChanged(true)
                } else {
                    doOnLoginStateChanged(false)
                }
            }
        } else {
            // Clearing both ids means the next login stores the new Firebase uid as the officer id
            // again.
            appSetting.userIdOwner = null
            appSetting.userIdOfficer = null

            mAuthManager.startLoginActivity()
            doOnLoginStateChanged(false)
        }

    }

    fun setOnLoginStateChanged(function: (Boolean) -> Unit) {
        doOnLoginStateChanged = function
    }

    open fun alertSuccess(title: String, message: String, function: () -> Unit) {
        // The callback runs only when the confirm button is pressed, after the dialog is
        // dismissed.
        SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(title).setContentText(message)
                .setConfirmClickListener { sDialog ->
                    sDialog.dismiss()
                    function()
                }.show()
    }

    internal fun finishResultOk() {
        this.setResult(Activity.RESULT_OK)
        finish()
    }

    internal fun finishResultOk(intent: Intent) {
        this.setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun logout() {
        mAuthManager.logout()
    }

    internal fun isKeyboardVisible(mView: View, function: (flag: Boolean) -> Unit) {
        mView.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            mView.getWindowVisibleDisplayFrame(rect)

            // Compares the root view height with the bottom of the visible frame: with a 2000 px
            // root and a bottom at 1200, the 800 px gap exceeds 300 px, so the keyboard counts as
            // open.
            val screenHeight = mView.rootView.height

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            val keypadHeight = screenHeight - rect.bottom
            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                // keyboard is opened
                if (!keyboardVisible) {
                    // keyboardVisible is shared by every listener added here, and the callback
                    // fires only when the state flips, not on every layout pass.
                    keyboardVisible = true
                    function(true)
                }
            } else {
                // keyboard is closed
                if (keyboardVisible) {
                    keyboardVisible = false
                    function(false)
                }
            }
        }
    }

    open fun lockCheckoutButton(isBlock: Boolean) {}

    fun isDebug(): Boolean {
        return false
    }


}
