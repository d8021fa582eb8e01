package com.sollevia.retrofitutilskt.parcelable

/**
 * Response of getSystemMessage: one page of system messages.
 */
class SystemMessageInfo(val returnCode: String,
                        val message: String,
                        val data: List<SystemMessageInfoDataBean>?)
