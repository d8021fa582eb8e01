/*
 * A Parcelable response holding the latest version data; PaperParcelAppVersionInfo does both the
 * writing and the reading.
 */
package com.sollevia.retrofitutilskt.parcelable

import android.os.Parcel
import android.os.Parcelable

/**
 * Response of checkAppVersion. Parcelled through PaperParcelAppVersionInfo.
 */
class AppVersionInfo(val data: AppVersionInfoDataBean,
                     val message: String,
                     val returnCode: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        PaperParcelAppVersionInfo.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppVersionInfo> = PaperParcelAppVersionInfo.CREATOR
    }
}
