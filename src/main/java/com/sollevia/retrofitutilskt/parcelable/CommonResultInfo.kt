/*
 * A Parcelable plain call result; PaperParcelCommonResultInfo writes it and its CREATOR reads it
 * back.
 */
package com.sollevia.retrofitutilskt.parcelable

import android.os.Parcel
import android.os.Parcelable

/**
 * Plain result of a call: code and message. Parcelled through PaperParcelCommonResultInfo.
 */
class CommonResultInfo(val message: String,
                       val returnCode: String,
                       val totalCount: Int) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        PaperParcelCommonResultInfo.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CommonResultInfo> = PaperParcelCommonResultInfo.CREATOR
    }
}
