// Stand-in for JPush's cn.jpush.android.api.JPushInterface (not served here), a push-service stand-in:
// init broadcasts the registration id to the app's receivers (ACTION_REGISTRATION_ID), and setAlias
// answers through the app's JPushMessageReceiver (ACTION_RECEIVE_MESSAGE) with success.
// No push server is reached.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class JPushInterface {
    private static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    private static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    private static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    private static final String EXTRA_ALIAS = "cn.jpush.android.stub.ALIAS";

    public static void init(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION_ID);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, getRegistrationID(context));
        context.sendBroadcast(intent);
    }

    /** A fixed id per device and app. */
    public static String getRegistrationID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Integer.toHexString((context.getPackageName() + androidId).hashCode());
    }

    public static void setAlias(Context context, int sequence, String alias) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ALIAS, alias);
        context.sendBroadcast(intent);
    }
}
