/*
 * Handles the push SDK's broadcasts by action: it stores a new registration id, rebroadcasts
 * custom messages and received notifications inside the app, and for an opened notification
 * chooses how to reach MainActivity from the state ServiceHelper reports. broadcastMessage is the
 * shared path to the in-app MESSAGE_RECEIVED_ACTION broadcast and does nothing unless
 * MainActivity.isForeground is set.
 */
package com.callaza.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.callaza.MainActivity;
import com.callaza.common.CheckUtils;
import com.callaza.common.ServiceHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	private static final String logTag = PushReceiver.class.getSimpleName();

	/**
	 * Renders each bundle entry as a "\nkey:..., value:..." line, reading the notification id as
	 * an int, the connection flag as a boolean and other keys as strings.
	 */
	private static String formatExtras(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals("cn.jpush.android.EXTRA")) {
				// An empty EXTRA string adds no line; otherwise each key of its JSON object gets
				// its own line, e.g. {"a":"1"} gives "key:cn.jpush.android.EXTRA, value: [a - 1]".
				if (bundle.getString("cn.jpush.android.EXTRA").isEmpty()) {
					Log.i(logTag, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject extraJson = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
					Iterator<String> it = extraJson.keys();
					while (it.hasNext()) {
						String myKey = it.next();
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " + extraJson.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					// Malformed EXTRA JSON is logged and skipped, and the remaining keys are still
					// rendered.
					Log.e(logTag, "Get message extra JSON error!");
				}
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	private void broadcastMessage(Context context, Bundle bundle) {
		// Nothing is sent while MainActivity.isForeground is false, so messages arriving then are
		// dropped here.
		if (!MainActivity.isForeground) {
			return;
		}

		String message = bundle.getString("cn.jpush.android.MESSAGE");
		String extra = bundle.getString("cn.jpush.android.EXTRA");
		String alert = bundle.getString("cn.jpush.android.ALERT");

		Intent broadIntent = new Intent("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION");
		broadIntent.setPackage(context.getPackageName());

		broadIntent.putExtra("message", message);
		broadIntent.putExtra("alert", alert);
		// extras is added only for non-blank text that parses to a non-empty JSON object; "{}" or
		// malformed text is omitted, but message and alert still go out.
		if (!CheckUtils.isBlank(extra)) {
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
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// formatExtras runs for every action, before the action is matched.
		String str = "--- [MyReceiver] onReceive - " + intent.getAction() + ", extras: " + formatExtras(bundle);

		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
			str = "--- [MyReceiver] 接收Registration Id : " + regId;
			// The id is saved under registration_id in the private UPostMan preferences; commit
			// writes synchronously before onReceive returns.
			SharedPreferences sp = context.getSharedPreferences("UPostMan",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("registration_id", regId);
			editor.commit();

		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			str = "--- [MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE");
			broadcastMessage(context, bundle);
		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			str = "--- [MyReceiver] 接收到推送下来的通知的ID: " + bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
			broadcastMessage(context, bundle);
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			handleNotificationOpened(context, bundle);
		} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
			str = "--- [MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA");
		} else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
			str = "--- [MyReceiver]" + intent.getAction() + " connected state change to " + connected;
		} else {
			str = "--- [MyReceiver] Unhandled intent - " + intent.getAction();
		}
	}

	private void handleNotificationOpened(Context context, Bundle bundle) {
		int topAppState = ServiceHelper.getTopAppState(context, "com.callaza");
		Log.i(logTag, "--- isAppRuning ---" + topAppState);
		// State 1 rebroadcasts (still subject to the foreground check), state 2 starts
		// MainActivity in a new task carrying the notification bundle, and 0 or any other value
		// goes through ServiceHelper.startMainApp with MainActivity passed as CALL_TO_ACTIVITY.
		switch (topAppState) {
			case 1:
				broadcastMessage(context, bundle);
				break;
			case 2:
				Intent bringAppToFront = new Intent(context, MainActivity.class);
				bringAppToFront.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				bringAppToFront.putExtras(bundle);
				context.startActivity(bringAppToFront);
				break;
			default:
			case 0:
				Intent startApp = new Intent();
				startApp.putExtra("CALL_TO_ACTIVITY", MainActivity.class);
				startApp.putExtras(bundle);
				ServiceHelper.startMainApp(context, startApp);
				break;
		}
	}
}
