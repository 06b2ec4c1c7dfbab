/*
 * Function object of type (Boolean, ArrayList<BillItemRow>) that reads neither argument. It hides
 * loading, then lets the owner's security-code check decide whether the user-switch screen opens.
 */
package com.dradalio.posmojo.ui

import com.dradalio.posmojo.firebase.pojo.BillItemRow
import org.jetbrains.anko.startActivity

internal class MainActivitySwitchUserActivityHandler(val activity: MainActivity) : (Boolean, ArrayList<BillItemRow>) -> Unit {
        override fun invoke(success: Boolean, billItemRows: ArrayList<BillItemRow>) {
            activity.hideLoading()

            // userIdOwner must be set, or the !! throws. The navigation below runs only from the
            // callback given to haveSecurityCode.
            activity.mUserService.haveSecurityCode(activity.appSetting.userIdOwner!!) {

                activity.startActivity<SwitchUserActivity>()
                // Finishes this activity and those beneath it in the task, so back cannot return
                // here after switching.
                activity.finishAffinity()
            }
        }
    }
