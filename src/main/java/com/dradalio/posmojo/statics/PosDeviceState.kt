package com.dradalio.posmojo.statics

/**
 * Four usage states that a POS device can be in.
 */
enum class PosDeviceState {
    switch_user,
    owner_on_use,
    official_on_use,
    other_branch_use
}
