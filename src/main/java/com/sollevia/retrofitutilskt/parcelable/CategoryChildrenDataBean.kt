package com.sollevia.retrofitutilskt.parcelable

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A sub-category of a CategoryInfoDataBean; pId is its parent's id.
 */
@Parcelize
class CategoryChildrenDataBean(val id: Int,
                               val name: String,
                               val pId: Int) : Parcelable
