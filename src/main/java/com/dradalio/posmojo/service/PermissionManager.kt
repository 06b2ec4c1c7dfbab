/*
 * Checks Android runtime permissions for an activity and, when any are missing, explains them in a
 * dialog before requesting them. The companion supplies the default map of permission names to
 * localized descriptions, and checkAllPermission walks that map, using addPermissionIfNotGranted
 * to collect the missing names.
 */
package com.dradalio.posmojo.service

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.dradalio.posmojo.R
import com.dradalio.posmojo.statics.RequestCode

class PermissionManager(
    private var context: Activity,
    private val permissionsWantedMap: Map<String, String>
) {
    companion object {

        fun getAllPermissionsWantedMap(context: Context): Map<String, String> {

            // mapOf keeps insertion order, so the descriptions appear in the dialog in this order.
            return mapOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        to context.getString(R.string.write_external_storage),
                Manifest.permission.CAMERA
                        to context.getString(R.string.access_camera),
                Manifest.permission.ACCESS_FINE_LOCATION
                        to context.getString(R.string.access_fine_location)
            )
        }
    }

    /**
     * Returns true only when every mapped permission is already granted. Otherwise it shows the
     * dialog and returns false at once, so the grant outcome arrives later through the activity
     * callback.
     */
    fun checkAllPermission(): Boolean {
        var result = true

        val allowedList = ArrayList<String>()
        val permissionsToRequire = ArrayList<String>()
        for (permission in permissionsWantedMap) {
            if (!addPermissionIfNotGranted(permissionsToRequire, permission.key)) {
                Log.d("mojodebug", "checkAllPermission" + permission.value)
                // This branch runs when the helper reports a permission as not granted, so
                // allowedList ends up holding the descriptions of the missing permissions.
                allowedList.add(permission.value)
            }
        }
        if (permissionsToRequire.size > 0) {
            // With camera and location missing, the message is the need-grant text, then the
            // camera description, the localized "and", and the location description.
            val connector = " ${context.getString(R.string.and)} "
            val permissionText =
                "${context.getString(R.string.need_grant_permission)} ${allowedList.joinToString(
                    connector
                )}"
            // OK requests only the missing permissions. The answer arrives in the activity's
            // onRequestPermissionsResult with request code ASK_MULTIPLE_PERMISSIONS. Cancel just dismisses.
            AlertDialog.Builder(context)
                .setMessage(permissionText)
                .setPositiveButton(context.getString(android.R.string.ok)) { _, _ ->
                    context.requestPermissions(
                        permissionsToRequire.toTypedArray(),
                        RequestCode.ASK_MULTIPLE_PERMISSIONS
                    )
                }
                .setNegativeButton(context.getString(android.R.string.cancel), null)
                .create().show()
            result = false
        }

        return result
    }

    /**
     * Returns false and appends permission to permissionsList when it is not granted, and returns
     * true otherwise.
     */
    private fun addPermissionIfNotGranted(
        permissionsList: MutableList<String>,
        permission: String
    ): Boolean {
        return if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            return false
        } else true
    }
}
