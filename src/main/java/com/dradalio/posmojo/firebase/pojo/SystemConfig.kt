package com.dradalio.posmojo.firebase.pojo

/**
 * A system_config document, holding the coupon rate. (Once firebase/SystemConfigData: the same
 * class, renamed and moved to where SystemConfigRepository names it.)
 *
 * The empty companion object lets extensions be declared on SystemConfig itself.
 */
data class SystemConfig(var coupon_rate: Int? = null) {
    companion object
}
