package com.sollevia.retrofitutilskt.parcelable

/**
 * Response of getCategory: the category tree.
 */
class CategoryInfo(val returnCode: String,
                   val message: String,
                   val data: List<CategoryInfoDataBean>)
