/*
 * Receives the push SDK's results for alias, tag check, mobile number and tag operations. Each
 * override first passes the context and JPushMessage to the shared JPushOperatorHandler instance,
 * then calls the superclass method so its default handling still runs.
 */
package com.callaza.service;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/** 极光推送操作结果回调，统一交给 JPushOperatorHandler 处理
 * 包括有：
 * 1.别名
 * 2.检查标签
 * 3.手机号码
 * 4.标签
 * */
public class MyJPushMessageReceiver extends JPushMessageReceiver {
	@Override
	public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
		// The handler is called before super in every callback, so it sees each result ahead of
		// the base class's handling.
		JPushOperatorHandler.getInstance().handleAliasResult(context,jPushMessage);
		super.onAliasOperatorResult(context, jPushMessage);
	}

	@Override
	public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
		JPushOperatorHandler.getInstance().handleCheckTagResult(context, jPushMessage);
		super.onCheckTagOperatorResult(context, jPushMessage);
	}

	@Override
	public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
		JPushOperatorHandler.getInstance().handleMobileNumberResult(context, jPushMessage);
		super.onMobileNumberOperatorResult(context, jPushMessage);
	}

	@Override
	public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
		JPushOperatorHandler.getInstance().handleTagResult(context, jPushMessage);
		super.onTagOperatorResult(context, jPushMessage);
	}
}
