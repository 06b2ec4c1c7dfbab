package com.dradalio.posmojo.ui

/**
 * Continues app start-up once a current user is present.
 */

internal class MainActivityOnCreateInit(val activity: MainActivity) : (Boolean) -> Unit {
    /**
     * When isCurrentUser is false, nothing happens.
     */
    override fun invoke(isCurrentUser: Boolean) {
        if (isCurrentUser) {
            if (activity.isOnOtherBranchMode())
                activity.mAuthManager.canAccessBranchDevice(MainActivityOnCreateCanAccess(this))

            // This runs right after the access check is started, not from its callback.
            activity.initApp2()

            activity.initAds()
        }
    }
}
