package com.sollevia.retrofitutilskt.parcelable

/**
 * Response of the detail calls: the one info, if found, as data[0].
 */
class NearbyDetailInfo(val returnCode: String,
                       val message: String,
                       val data: List<CallaZaDataBean>?)
