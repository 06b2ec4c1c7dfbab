/*
 * Pairs a SystemConfig document with its id, which may be null.
 */
package com.dradalio.posmojo.firebase.pojo

data class SystemConfigRow(var id: String?,
                           var data: SystemConfig)
