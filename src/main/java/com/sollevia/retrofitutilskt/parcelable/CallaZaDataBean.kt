package com.sollevia.retrofitutilskt.parcelable

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One published info (business info, dating or résumé, told apart by proParentCategory) with its
 * author. A data class: equal beans are one map marker.
 */
@Parcelize
data class CallaZaDataBean(val id: Int,
                           val author: Author,
                           val isVip: String?,
                           val proParentCategory: String,
                           val proSubCategory: String?,
                           val status: String?,
                           val sex: String,
                           val age: String?,
                           val nickName: String?,
                           val name: String?,
                           val contacts: String?,
                           val phone: String?,
                           val wechat: String?,
                           val qq: String?,
                           val details: String?,
                           val selfIntroduction: String?,
                           val requirements: String?,
                           val occupation: String?,
                           val skillCertificate: String?,
                           val imgUrl: String?,
                           val addTime: String?,
                           val latitude: String,
                           val longitude: String) : Parcelable

/**
 * The publisher of a CallaZaDataBean.
 */
@Parcelize
data class Author(val userId: Int,
                  val headImg: String?,
                  val nickName: String,
                  val city: String?,
                  val area: String?,
                  val isVip: String?) : Parcelable
