package com.dradalio.posmojo.ui

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.base.toHumanDateTime
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.pojo.UserRow

/**
 * Shows the signed-in user's record (users/{uid}) as UserService reads it. Read-only.
 */
class ProfileActivity : BaseChildAuthActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        title = getString(R.string.profile)

        // The record is looked up by mFirebaseUser, which is set only once the login state is known.
        setOnLoginStateChanged { signIn ->
            if (signIn) initApp()
        }
    }

    override fun initApp() {
        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }

        showLoading()
        mUserService.getUser(mFirebaseUser) { userRow ->
            hideLoading()
            userRow?.let { setData(it) }
        }
    }

    private fun setData(userRow: UserRow) {
        findViewById<TextView>(R.id.v_name).text = userRow.data.displayName
        findViewById<TextView>(R.id.v_email).text = userRow.data.firebase_email ?: ""
        findViewById<TextView>(R.id.v_phone_number).text = userRow.data.firebase_phone_number ?: ""
        findViewById<TextView>(R.id.v_created_at).text = userRow.data.created_at?.toHumanDateTime() ?: ""
        // Without a photo URL the layout's placeholder stays.
        if (!userRow.data.firebase_photo_url.isNullOrBlank()) {
            Glide.with(this)
                    .load(userRow.data.firebase_photo_url)
                    .placeholder(R.drawable.access_ic_person)
                    .into(findViewById<ImageView>(R.id.v_photo))
        }
    }
}
