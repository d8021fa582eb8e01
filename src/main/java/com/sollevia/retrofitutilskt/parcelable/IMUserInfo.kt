package com.sollevia.retrofitutilskt.parcelable

/**
 * Response of the IM server's user token calls; code 200 means success.
 */
class IMUserInfo(val code: Int,
                 val token: String)
