/*
 * Shows an up arrow in the action bar of authenticated child screens and finishes the activity
 * when it is tapped, passing other menu items to the parent class. Subclasses must supply initApp.
 */
package com.dradalio.base

import android.os.Bundle
import android.view.MenuItem

import androidx.lifecycle.LifecycleOwner

/**
 * Basic activity enable Auth manage
 * you extend it to your activity
 */
abstract class BaseChildAuthActivity : BaseAuthActivity(), LifecycleOwner {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.let {
            it.setDisplayUseLogoEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
    }

    enum class ActivityMode {
        normal, picker;

        companion object {
            fun getFromString(s: String): ActivityMode {
                // valueOf matches names exactly, so only "normal" and "picker" succeed; any other
                // string throws IllegalArgumentException.
                return ActivityMode.valueOf(s)
            }

        }
    }

    abstract fun initApp()


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

}
