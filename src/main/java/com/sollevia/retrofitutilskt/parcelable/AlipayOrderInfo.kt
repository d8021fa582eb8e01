package com.sollevia.retrofitutilskt.parcelable

/**
 * Response of createAlipayInfo; data is the signed order string.
 */
class AlipayOrderInfo(val returnCode: String,
                      val message: String,
                      val data: String?)
