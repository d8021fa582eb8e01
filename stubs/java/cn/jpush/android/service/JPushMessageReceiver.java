// Stand-in for JPush's cn.jpush.android.service.JPushMessageReceiver (not served here): receives the
// alias results the JPushInterface stand-in sends (action cn.jpush.android.intent.RECEIVE_MESSAGE)
// and hands them to the operator-result callbacks the app overrides.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"cn.jpush.android.intent.RECEIVE_MESSAGE".equals(intent.getAction())) return;
        JPushMessage message = new JPushMessage();
        message.setAlias(intent.getStringExtra("cn.jpush.android.stub.ALIAS"));
        onAliasOperatorResult(context, message);
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
