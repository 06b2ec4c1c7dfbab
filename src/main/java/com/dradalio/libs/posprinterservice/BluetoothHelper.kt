/*
 * Returns the paired Bluetooth devices of the given adapter. When the adapter is off it returns an
 * empty list and asks the system to turn Bluetooth on.
 */
package com.dradalio.libs.posprinterservice

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat

class BluetoothHelper {

    companion object {
        private const val TAG = "BluetoothHelper"

        @Suppress("DEPRECATION")
        fun getBluetoothList(context: Context,mBluetoothAdapter: BluetoothAdapter):ArrayList<BluetoothDevice> {
            // An adapter that is off gives an empty list at once, so the caller must call again
            // after the user turns Bluetooth on.
            return if(bluetoothIsOn(context,mBluetoothAdapter)){
                val pairedDevices = mBluetoothAdapter.bondedDevices
                arrayListOf<BluetoothDevice>().apply {
                    addAll(pairedDevices.filterNotNull())
                }
            }else{
                arrayListOf()
            }
        }

        private fun bluetoothIsOn(context: Context,mBluetoothAdapter: BluetoothAdapter): Boolean {
            var isOn = true
            if (!mBluetoothAdapter.isEnabled) {
                val enableAdapter =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // The context is cast to Activity, so passing any other kind of Context throws
                // ClassCastException here.
                ActivityCompat.startActivityForResult(
                    context as Activity,
                    enableAdapter,
                    0,
                    null
                )
                isOn = false
            }
            return isOn
        }
    }
}
