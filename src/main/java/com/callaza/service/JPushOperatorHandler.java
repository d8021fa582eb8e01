/*
 * Logs the outcome of JPush alias, tag, tag check and mobile number operations through one lazily
 * created shared instance. Each handler pulls the error code and the value of its operation from
 * the message and passes both to a single logging step, so success and failure lines share one
 * format; the context argument is not used.
 */
package com.callaza.service;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;

/**
 * 极光推送别名、标签、检查标签、手机号码操作结果的处理（由 MyJPushMessageReceiver 转交）：
 * errorCode 为 0 时记录成功，否则记录失败及错误码。
 */
public class JPushOperatorHandler {
	private static final String TAG = JPushOperatorHandler.class.getSimpleName();
	private static JPushOperatorHandler instance;

	private JPushOperatorHandler() {
	}

	/**
	 * synchronized so two threads calling at once still end up with a single instance.
	 */
	public static synchronized JPushOperatorHandler getInstance() {
		if (instance == null) {
			instance = new JPushOperatorHandler();
		}
		return instance;
	}

	public void handleAliasResult(Context context, JPushMessage jPushMessage) {
		log("alias", jPushMessage.getErrorCode(), jPushMessage.getAlias());
	}

	public void handleTagResult(Context context, JPushMessage jPushMessage) {
		log("tags", jPushMessage.getErrorCode(), String.valueOf(jPushMessage.getTags()));
	}

	public void handleCheckTagResult(Context context, JPushMessage jPushMessage) {
		// The logged value joins the checked tag with its bound state, e.g. "vip bound: true".
		log("check tag", jPushMessage.getErrorCode(),
				jPushMessage.getCheckTag() + " bound: " + jPushMessage.getTagCheckStateResult());
	}

	public void handleMobileNumberResult(Context context, JPushMessage jPushMessage) {
		log("mobile number", jPushMessage.getErrorCode(), jPushMessage.getMobileNumber());
	}

	private void log(String operation, int errorCode, String value) {
		if (errorCode == 0) {
			Log.i(TAG, "--- " + operation + " success: " + value);
		} else {
			Log.e(TAG, "--- " + operation + " failed, errorCode: " + errorCode + ", " + value);
		}
	}
}
