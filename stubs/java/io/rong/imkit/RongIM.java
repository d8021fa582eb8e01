// Stand-in for RongCloud IMKit's io.rong.imkit.RongIM (not served here): init, user-info provider and cache
// (taken, not kept), unread-count observer, notification quiet hours, and opening conversations through the
// app's own conversation screen (implicit VIEW intent on rong://<package>/conversation/<type>?targetId=..&title=..).
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.CSCustomServiceInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    private static final RongIM INSTANCE = new RongIM();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Nothing is sent to an IM server, so the key is not kept. */
    public static void init(Context context, String key) {
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    /** No conversation shows user info here, so neither the provider nor the cache is kept. */
    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
    }

    /** No messages arrive here, so the observer is told once that nothing is unread. */
    public void addUnReadMessageCountChangedObserver(final IUnReadMessageObserver observer,
                                                     Conversation.ConversationType... conversationTypes) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                observer.onCountChanged(0);
            }
        });
    }

    /** No notifications arrive here, so the quiet hours are only answered with success. */
    public void setNotificationQuietHours(String startTime, int spanMinutes, final RongIMClient.OperationCallback callback) {
        postSuccess(callback);
    }

    public void removeNotificationQuietHours(final RongIMClient.OperationCallback callback) {
        postSuccess(callback);
    }

    private static void postSuccess(final RongIMClient.OperationCallback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onSuccess();
            }
        });
    }

    public void startConversation(Context context, Conversation.ConversationType conversationType,
                                  String targetId, String title, Bundle extras) {
        Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation")
                .appendPath(conversationType.getName())
                .appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(context.getPackageName());
        if (extras != null) intent.putExtras(extras);
        context.startActivity(intent);
    }

    public void startCustomerServiceChat(Context context, String customerServiceId, String title,
                                         CSCustomServiceInfo customServiceInfo) {
        startConversation(context, Conversation.ConversationType.CUSTOMER_SERVICE, customerServiceId, title, null);
    }
}
