/*
 * The signed-in user as a Parcelable; PaperParcelUserInfoDataBean writes and reads it. Any change
 * to the constructor's parameters must therefore match what that class writes and reads. userToken
 * is the only var, so it can be replaced after construction, while every other field stays fixed.
 */
package com.sollevia.retrofitutilskt.parcelable

import android.os.Parcel
import android.os.Parcelable

/**
 * The signed-in user. Parcelled through PaperParcelUserInfoDataBean, whose read order the
 * constructor follows.
 */
class UserInfoDataBean(val address: String?,
                       val area: String?,
                       val backupPhone: String?,
                       val city: String?,
                       val headImg: String,
                       val lastLoginTime: Long,
                       val level: Int,
                       val modifyUserId: Int,
                       val name: String?,
                       val nickName: String,
                       val openId: String?,
                       val password: String?,
                       val phone: String?,
                       val province: String?,
                       val regTime: Long,
                       val sex: String,
                       val status: String,
                       val userId: Int,
                       val vipStartDate: Long,
                       val vipEndDate: Long,
                       var userToken: String) : Parcelable {

    /**
     * 0: none of the fields is a file descriptor.
     */
    override fun describeContents(): Int = 0

    /**
     * Uses the same helper that CREATOR reads with, so writing and reading stay in step.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        PaperParcelUserInfoDataBean.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfoDataBean> = PaperParcelUserInfoDataBean.CREATOR
    }
}
