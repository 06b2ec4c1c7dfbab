package com.dradalio.posmojo.statics

/**
 * Six access-request states, each prefixed by whether the owner or the officer acted.
 */
enum class DeviceAccessState {
    owner_invite,
    owner_accept,
    owner_reject,
    owner_cancel,
    officer_acknowledge,
    officer_cancel
}
