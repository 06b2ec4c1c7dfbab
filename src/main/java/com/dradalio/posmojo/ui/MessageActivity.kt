/*
 * Shows a waiting screen from activity_message with a fixed title. Its only interaction is the
 * back button, which closes the screen.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.widget.Button
import com.google.firebase.firestore.ListenerRegistration
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.DeviceAccessService

open class MessageActivity : BaseChildAuthActivity() {

    private var mListener: ListenerRegistration? = null
    private var mDeviceAccessService: DeviceAccessService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        title = "รอการอนุมัติ"

        // Must follow setContentView, because the button lookup needs the inflated layout; without
        // it, findViewById finds nothing and the call throws.
        initApp()
    }

    override fun initApp() {

        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }
    }

    companion object {
        class aaa
    }
}
