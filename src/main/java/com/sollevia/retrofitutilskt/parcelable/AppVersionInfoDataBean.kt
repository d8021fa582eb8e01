package com.sollevia.retrofitutilskt.parcelable

import android.os.Parcel
import android.os.Parcelable

/**
 * The latest app version. version and isUpdate are numbers sent as strings; isUpdate above 0
 * means the update is forced. Parcelled through PaperParcelAppVersionInfoDataBean.
 */
class AppVersionInfoDataBean(val id: Int,
                             val url: String,
                             val version: String,
                             val versionDesc: String,
                             val isUpdate: String,
                             val versionName: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        PaperParcelAppVersionInfoDataBean.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppVersionInfoDataBean> = PaperParcelAppVersionInfoDataBean.CREATOR
    }
}
