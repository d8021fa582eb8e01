// Stand-in for RongCloud IMLib's io.rong.imlib.RongIMClient (not served here): connect with its callbacks,
// the operation callback and the error-code type the app uses. No IM server is reached.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class RongIMClient {

    /** No IM server answers here, so no error is ever reported. */
    public enum ErrorCode {
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS
    }

    public static abstract class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);

        public abstract void onTokenIncorrect();
    }

    public static abstract class ConnectCallbackEx extends ConnectCallback {
        public abstract void OnDatabaseOpened(DatabaseOpenStatus status);
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * An empty token is reported as incorrect; any other token connects as the user id the system
     * property callaza.im.userId gives (default "0"), answered on the main looper.
     */
    public static void connect(final String token, final ConnectCallback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (TextUtils.isEmpty(token)) {
                    callback.onTokenIncorrect();
                    return;
                }
                if (callback instanceof ConnectCallbackEx) {
                    ((ConnectCallbackEx) callback).OnDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
                }
                callback.onSuccess(System.getProperty("callaza.im.userId", "0"));
            }
        });
    }
}
