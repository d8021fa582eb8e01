/*
 * The response wrapper and its data bean for the unread message count.
 */
package com.sollevia.retrofitutilskt.parcelable

/**
 * Response of getMessageStatusCount.
 */
class MessageStatusCountInfo(val returnCode: String,
                             val message: String,
                             val data: MessageStatusCountInfoDataBean)

/**
 * unReadMsgCount is the number of unread messages.
 */
class MessageStatusCountInfoDataBean(val unReadMsgCount: Int)
