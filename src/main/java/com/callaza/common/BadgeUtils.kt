package com.callaza.common

import android.content.Context
import cn.jpush.android.api.JPushInterface

class BadgeUtils {
    companion object {
        private const val ALIAS_SEQUENCE = 1

        /**
         * Binds the logged-in user to push by setting the user id as the JPush alias; the result
         * comes back to MyJPushMessageReceiver.onAliasOperatorResult.
         */
        fun bindUser(context: Context, userId: String) {
            JPushInterface.setAlias(context, ALIAS_SEQUENCE, userId)
        }
    }
}
