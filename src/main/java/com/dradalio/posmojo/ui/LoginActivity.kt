/*
 * Runs a login screen: it creates an AuthManager with the activity's appSetting, routes its
 * progress callbacks to an overlay, and wires the Google button only when that button is visible
 * at startup. Sign-in results come back through onActivityResult, which passes Google results to
 * AuthManager and every other request code to the Facebook callback manager. Each non-null user
 * that AuthManager emits is handed to goNext. initApp must run after setContentView because it
 * looks up views.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseUser
import com.dradalio.base.BaseActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.service.AuthManager
import com.dradalio.posmojo.statics.RequestCode

class LoginActivity : BaseActivity(), BaseActivity.ProgressInterface {

    /**
     * Assigned in initApp during onCreate; onActivityResult and the observer depend on it already
     * being set.
     */
    private lateinit var mAuthManager: AuthManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        initApp()

    }

    private fun initApp() {
        mAuthManager = AuthManager(this, appSetting)
        mAuthManager.setOnProgress(object: AuthManager.OnProgress{
            override fun onStart() {
                showProgress()
            }

            override fun onStop() {
                hideProgress()
            }
        })
        // Visibility is checked only once, so a button made visible later gets no click listener.
        if(findViewById<LinearLayout>(R.id.btn_login_google).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.btn_login_google).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mAuthManager.loginWithGoogle()
                }
            })
        }
        mAuthManager.observe(this, object : Observer<FirebaseUser>{
            override fun onChanged(value: FirebaseUser?) {
                onLoginStateChange(value)
            }

        })
    }

    /**
     * A null user is ignored, so the screen stays put until a signed-in user arrives.
     */
    private fun onLoginStateChange(user: FirebaseUser?){
        Log.d(getTag(), "onLoginStateChange$user")
        user?.let {
            mAuthManager.goNext(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val message = String.format("resultCode : %s | requestCode : %s",resultCode, requestCode)
        Log.d(getTag(), message)
        when(requestCode){
            // Google sign-in request
            RequestCode.ACTION_SIGN_IN -> {
                // A non-OK result, such as a cancel, shows a short toast, while an OK result with
                // null data does nothing.
                if(resultCode == Activity.RESULT_OK) {
                    data?.let { mAuthManager.onGoogleSignInResult(it) }
                } else {
                    var toast = Toast.makeText(this, "ขัดข้อง โปรดลองใหม่อีกครั้ง", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
            else -> {
                // Every request code other than ACTION_SIGN_IN is handed to the Facebook callback manager.
                mAuthManager.fbCallbackManager.onActivityResult(requestCode, resultCode, data)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showProgress() {
        // The first call inflates the overlay and adds it to frame_wrapper, and later calls only
        // unhide it, so repeated starts never stack views.
        if(progressView == null) {
            progressView = View.inflate(this, R.layout.progress_login_view, null)
            findViewById<FrameLayout>(R.id.frame_wrapper).addView(progressView)
        }
        else {
            progressView?.visibility = View.VISIBLE
        }
    }

    /**
     * Hides rather than removes, so the next showProgress reuses the same view; does nothing
     * before the first showProgress.
     */
    override fun hideProgress() {
        progressView?.visibility = View.GONE
    }


}
