// Stand-in for RongCloud IMLib's io.rong.imlib.model.UserInfo (not served here); the IM stand-in keeps no
// user info, so nothing of it is held.
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {

    public UserInfo(String userId, String name, Uri portraitUri) {
    }
}
