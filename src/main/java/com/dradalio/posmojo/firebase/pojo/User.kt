package com.dradalio.posmojo.firebase.pojo

import com.anjlab.android.iab.v3.PurchaseData
import com.google.firebase.firestore.Exclude
import java.util.Date

/**
 * The users/{uid} document. Every field has a default, so Firestore can build an empty one and
 * fill in what the document holds.
 */
data class User(
    var user_id: String? = null,
    var name: String? = null,
    var date_of_birth: String? = null,
    var business_id: String? = null,
    var branch_id_default: String? = null,
    var security_code: String? = null,
    var created_at: Date? = null,
    var last_access_at: Date? = null,
    var firebase_display_name: String? = null,
    var firebase_email: String? = null,
    var firebase_phone_number: String? = null,
    var firebase_photo_url: String? = null,
    var branch_ids: ArrayList<String> = arrayListOf(),
    // The owner's Play subscription purchase; null when the owner has not subscribed.
    var subscriptionData: PurchaseData? = null
) {

    /**
     * The name written on bills as their creator: the Firebase profile name, the same one the staff
     * list and the shift seller show, or the stored name when the profile has none. Not stored.
     */
    @get:Exclude
    val displayName: String
        get() = firebase_display_name?.takeIf { it.isNotBlank() } ?: name ?: ""
}
