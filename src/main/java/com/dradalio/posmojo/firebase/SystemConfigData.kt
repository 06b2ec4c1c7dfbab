package com.dradalio.posmojo.firebase

/**
 * The empty companion object lets extensions be declared on SystemConfigData itself.
 */
class SystemConfigData {
    companion object
}
