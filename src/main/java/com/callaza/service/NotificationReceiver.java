/*
 * Reacts to a broadcast by checking which package owns the base activity of the most recent
 * running task. If it is com.callaza, the intent's alert and extra are rebroadcast inside the app;
 * otherwise the app is started afresh from SplashActivity. peekService only defers to the base
 * class.
 */
package com.callaza.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.callaza.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
	private final String tag = NotificationReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String topActivity = am.getRunningTasks(1).get(0).baseActivity.getPackageName();

		if (topActivity.equalsIgnoreCase("com.callaza")) {
			Log.i(tag, "--- app is open ---");
			Bundle bundle = intent.getExtras();
			forwardMessage(context, bundle);
		} else {
			Log.i(tag, "--- app is not open ---");
			Intent mainIntent = new Intent(context, SplashActivity.class);
			mainIntent.setAction(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TASK
			// drops any existing task so the splash screen begins a new one.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(mainIntent);
		}

	}

	private void forwardMessage(Context context, Bundle bundle) {
		String message = bundle.getString("cn.jpush.android.ALERT");
		String extra = bundle.getString("cn.jpush.android.EXTRA");

		Intent broadIntent = new Intent("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION");
		broadIntent.setPackage(context.getPackageName());

		broadIntent.putExtra("message", message);
		// extras is attached only when extra parses to a non-empty JSON object; "{}" or malformed
		// text is left out, while the alert is still sent as message.
		if (extra != null && !extra.isEmpty()) {
			try {
				JSONObject extraJson = new JSONObject(extra);
				if (extraJson.length() > 0) {
					broadIntent.putExtra("extras", extra);
				}
			} catch (JSONException e) {
			}
		}
		context.sendBroadcast(broadIntent);
	}

	@Override
	public IBinder peekService(Context context, Intent intent) {
		return super.peekService(context, intent);
	}
}
