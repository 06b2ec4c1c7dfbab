package com.dradalio.posmojo.firebase.pojo

/**
 * The business/{id} document, owned by the user in user_id_owner. The first two positional
 * arguments are name and user_id_owner; every field has a default, so Firestore can build an
 * empty one.
 */
data class Business(
    var name: String? = null,
    var user_id_owner: String? = null,
    var address: String? = null,
    var phone_number: String? = null,
    var tax_id: String? = null,
    var bill_logo_url: String? = null,
    var bill_footer: String? = null,
    var num_pad_enable: Boolean = false,
    var bill_logo_enable: Boolean = false,
    var summary_item_enable: Boolean = false
)
