/*
 * Shows the splash layout, then observes AuthManager and passes each FirebaseUser value it emits,
 * which may be null, to its goNext.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import androidx.lifecycle.Observer
import com.google.firebase.auth.FirebaseUser
import com.dradalio.base.BaseActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.service.AuthManager

class SplashActivity : BaseActivity() {
    lateinit var mAuthManager: AuthManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        initApp()
    }

    private fun initApp() {
        mAuthManager = AuthManager(this, appSetting)
        // Observing with this activity as the owner ties the callbacks to its lifecycle.
        mAuthManager.observe(this, Observer<FirebaseUser?> {
            mAuthManager.goNext(it)
        })
    }
}
