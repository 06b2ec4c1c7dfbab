/*
 * Carries one device-access record (owner and accessing users, state, type, code and five
 * timestamps) between Android components through a Parcel. Strings go out as they are, the two
 * enums as strings, and every Date as an ISO 8601 UTC string through DateTimeUtils. The Parcel
 * constructor reads the twelve values back in the exact order writeToParcel writes them, so any
 * field added, removed or moved must change both together.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.statics.DeviceAccessState
import com.dradalio.posmojo.statics.DeviceAccessType
import java.util.Date

data class DeviceAccess(var business_id: String?,
                        var branch_id: String?,
                        var user_id_owner: String?,
                        var user_id_access: String?,
                        var access_state: DeviceAccessState?,
                        var access_type: DeviceAccessType?,
                        var access_code: String?,
                        var created_at: Date?,
                        var scanned_at: Date?,
                        var accepted_at: Date?,
                        var rejected_at: Date?,
                        var expired_at: Date?) : Parcelable {

    /**
     * Builds an instance with every field null; DeviceAccessRow falls back to it when its nested
     * parcel read returns null.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null, null, null)

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            // read enum as String, an empty string stands for null
            parcel.readString()?.let { if (it.isEmpty()) null else DeviceAccessState.valueOf(it) },
            parcel.readString()?.let { if (it.isEmpty()) null else DeviceAccessType.valueOf(it) },
            parcel.readString(),
            // read date as String
            DateTimeUtils.fromISO8601UTC(parcel.readString()),
            DateTimeUtils.fromISO8601UTC(parcel.readString()),
            DateTimeUtils.fromISO8601UTC(parcel.readString()),
            DateTimeUtils.fromISO8601UTC(parcel.readString()),
            DateTimeUtils.fromISO8601UTC(parcel.readString()
    )) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(business_id)
        parcel.writeString(branch_id)
        parcel.writeString(user_id_owner)
        parcel.writeString(user_id_access)
        // Writing "" instead of null keeps the reader's empty check working: for example, a null
        // access_state goes out as "" and comes back as null.
        parcel.writeString(access_state?.toString() ?: "")
        parcel.writeString(access_type?.toString() ?: "")
        parcel.writeString(access_code)
        // write date as String
        parcel.writeString(DateTimeUtils.toISO8601UTC(created_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(scanned_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(accepted_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(rejected_at))
        parcel.writeString(DateTimeUtils.toISO8601UTC(expired_at))
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes it compile to the static CREATOR field that Android looks
     * up to rebuild parcelled objects.
     */
    companion object CREATOR : Parcelable.Creator<DeviceAccess> {

        const val QR_CODE_PREFIX = "da_"

        override fun createFromParcel(parcel: Parcel): DeviceAccess {
            return DeviceAccess(parcel)
        }

        override fun newArray(size: Int): Array<DeviceAccess?> {
            return arrayOfNulls(size)
        }
    }
}
