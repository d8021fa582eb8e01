/*
 * The response of createWechatPayInfo; both data and its prepayId may be null.
 */
package com.sollevia.retrofitutilskt.parcelable

/**
 * Response of createWechatPayInfo.
 */
class WechatPayInfo(val returnCode: String,
                    val message: String,
                    val data: WechatPayInfoDataBean?)

class WechatPayInfoDataBean(val prepayId: String?)
