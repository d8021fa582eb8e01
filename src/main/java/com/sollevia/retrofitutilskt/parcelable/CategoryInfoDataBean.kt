/*
 * A Parcelable top-level category whose writing and reading are both done by
 * PaperParcelCategoryInfoDataBean. children can be null as well as empty.
 */
package com.sollevia.retrofitutilskt.parcelable

import android.os.Parcel
import android.os.Parcelable

/**
 * A top-level category with its optional children. Parcelled through
 * PaperParcelCategoryInfoDataBean.
 */
class CategoryInfoDataBean(val children: List<CategoryChildrenDataBean>?,
                           val icon: String?,
                           val id: Int,
                           val name: String,
                           val pId: Int) : Parcelable {

    /**
     * 0: the parcel carries no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        PaperParcelCategoryInfoDataBean.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CategoryInfoDataBean> = PaperParcelCategoryInfoDataBean.CREATOR
    }
}
