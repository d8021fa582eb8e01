/*
 * A Parcelable login and user-info response; PaperParcelUserInfo handles both directions,
 * including the nested UserInfoDataBean.
 */
package com.sollevia.retrofitutilskt.parcelable

import android.os.Parcel
import android.os.Parcelable

/**
 * Response of login, register and the user-info calls. Parcelled through PaperParcelUserInfo.
 */
class UserInfo(val data: UserInfoDataBean,
               val message: String,
               val returnCode: String,
               val totalCount: Int) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        PaperParcelUserInfo.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = PaperParcelUserInfo.CREATOR
    }
}
