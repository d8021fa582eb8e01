/*
 * The response wrapper for createVIPOrder; orderNum may be null.
 */
package com.sollevia.retrofitutilskt.parcelable

/**
 * Response of createVIPOrder.
 */
class VIPOrderInfo(val returnCode: String,
                   val message: String,
                   val data: VIPOrderInfoDataBean)

class VIPOrderInfoDataBean(val orderNum: String?)
