/*
 * Holds a PromptPay wallet id and company data as nullable strings, which pass through an Android
 * Parcel as two strings in a fixed order.
 */
package com.dradalio.posmojo.firebase.pojo

import android.os.Parcel
import android.os.Parcelable

data class PromptPayConfig(
        var wallet_id: String?,
        var company_data: String?
) : Parcelable {

    /**
     * The no-argument form starts both fields as empty strings, but reset later sets them to null
     * instead.
     */
    constructor() : this("", "")

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(wallet_id)
        parcel.writeString(company_data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PromptPayConfig> {
        override fun createFromParcel(parcel: Parcel): PromptPayConfig {
            return PromptPayConfig(parcel)
        }

        override fun newArray(size: Int): Array<PromptPayConfig?> {
            return arrayOfNulls(size)
        }
    }

    fun reset() {
        this.wallet_id = null
        this.company_data = null
    }
}
