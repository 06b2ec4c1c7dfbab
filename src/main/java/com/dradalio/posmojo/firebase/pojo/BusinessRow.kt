/*
 * Pairs a Business with its document id, the id in business/{id}.
 */
package com.dradalio.posmojo.firebase.pojo

data class BusinessRow(var id: String?,
                       var data: Business)
