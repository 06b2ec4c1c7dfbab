/*
 * Base activity that builds an AppSetting from itself in onCreate and gives subclasses a debug tag
 * made from their runtime class name; ProgressInterface declares show and hide callbacks for a
 * progress display.
 */
package com.dradalio.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner

import com.dradalio.posmojo.service.AppSetting

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity(), LifecycleOwner {

    lateinit var appSetting: AppSetting
    var progressView: View? = null

    open fun getTag(): String {
        return "MojoDebug ${this.javaClass.simpleName}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // appSetting is lateinit, so subclasses can read it only after calling super.onCreate.
        appSetting = AppSetting(this)
    }


    interface ProgressInterface {
        fun showProgress()
        fun hideProgress()
    }

}
