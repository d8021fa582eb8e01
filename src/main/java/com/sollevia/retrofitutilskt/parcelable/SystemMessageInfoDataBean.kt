package com.sollevia.retrofitutilskt.parcelable

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One system message; isRead above 0 means already read.
 */
@Parcelize
class SystemMessageInfoDataBean(val id: Int,
                                val title: String?,
                                val content: String?,
                                val isRead: Int) : Parcelable
