/*
 * Handles the branch access check: a false result calls backToMyBranch, and true does nothing.
 */
package com.dradalio.posmojo.ui

internal class MainActivityOnCreateCanAccess(val outer: MainActivityOnCreateInit) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        if (!isSuccess) outer.activity.backToMyBranch()
    }
}
