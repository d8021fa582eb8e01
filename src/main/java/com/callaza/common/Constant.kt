/*
 * Holds app-wide configuration strings (app ids, keys and secrets) and the event tag strings used
 * with RxBus. All are exposed as static members for Java callers.
 */
package com.callaza.common

class Constant {
    companion object {
        @JvmStatic val wxAppId = "YOUR_WX_APP_ID"
        @JvmStatic val appIdNumber = "YOUR_APP_ID_NUMBER"

        @JvmStatic
        val appSecretHex = "YOUR_APP_SECRET"

        @JvmStatic
        val imAppKey = "YOUR_IM_APP_KEY"
        @JvmStatic
        val imAppSecret = "YOUR_IM_APP_SECRET"

        @JvmStatic
        val pushAppKey = "YOUR_PUSH_APP_KEY"

        //RxBus标志
        @JvmStatic
        var loginDoneEvent = "RXBUS_INDEX_LOGIN_DONE"        //登录成功
        /**
         * The event tags are declared var, unlike the keys above, so any caller may reassign one
         * at run time and later reads get the new string.
         */
        @JvmStatic
        var loginOutEvent = "RXBUS_INDEX_LOGIN_OUT"        //退出登录
        @JvmStatic
        var navigationEvent = "RXBUS_INDEX_NAVIGATION"      //界面切换
        @JvmStatic
        var publishSuccessEvent = "RXBUS_INDEX_PUBLISH_SUCCESS"      //发布成功
        @JvmStatic
        var refreshPublishListEvent = "RXBUS_INDEX_REFRESH_PUBLISH_LIST"      //刷新发布列表
        @JvmStatic
        var auditResultsSuccessEvent = "RXBUS_INDEX_AUDIT_RESULTS_SUCCESS"      //审核结果成功
        @JvmStatic
        var refreshMessageListEvent = "RXBUS_INDEX_REFRESH_MESSAGE_LIST"      //刷新消息中心
        @JvmStatic
        var refreshMessageStatusEvent = "RXBUS_INDEX_REFRESH_MESSAGE_STATUS"      //刷新消息中心消息状态
        @JvmStatic
        var pushMessageEvent = "RXBUS_INDEX_PUSH_MESSAGE"     //推送消息
    }
}
