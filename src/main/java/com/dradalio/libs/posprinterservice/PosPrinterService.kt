/*
 * A bound service that gives itself to clients through LocalBinder. doSomething starts a chain
 * that logs and increments a counter every two seconds. stopSomething ends the chain by setting a
 * flag, which is checked before each reschedule.
 */
package com.dradalio.libs.posprinterservice

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.util.Log

class PosPrinterService : Service() {

    private val binder = LocalBinder()

    private var stopIt: Boolean = false

    private var i: Int = 0

    fun getStopIt(): Boolean = this.stopIt

    fun setStopIt(stopIt: Boolean) {
        this.stopIt = stopIt
    }

    fun getI(): Int = this.i

    fun setI(i: Int) {
        this.i = i
    }

    inner class LocalBinder : Binder() {
        // Return this instance of PosPrinterService so clients can call public methods.
        fun getService(): PosPrinterService = this@PosPrinterService
    }

    override fun onBind(intent: Intent): IBinder = binder

    fun doSomething() {
        if (!this.stopIt)
            // Handler() uses the calling thread's Looper, so doSomething must run on a thread that
            // has one. A callback that is already posted still logs once after stopSomething. Each
            // extra call to doSomething starts a separate chain.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    Log.d("ServiceTest", "counter " + i)
                    i += 1
                    doSomething()
                }

            }, 2000)
    }


    fun stopSomething() {
        this.stopIt = true
    }
}
