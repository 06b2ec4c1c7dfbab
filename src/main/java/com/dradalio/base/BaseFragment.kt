/*
 * Fragment base giving subclasses a debug tag built from their class name.
 */
package com.dradalio.base

import android.widget.FrameLayout

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    private var contentFrame: FrameLayout? = null

    fun getTagf(): String {
        return "MojoDebug ${this.javaClass.simpleName}"
    }

}
