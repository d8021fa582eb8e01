// Stand-in for AMap search's com.amap.api.services.core.ServiceSettings (not served here): the
// privacy-consent calls.
package com.amap.api.services.core;

import android.content.Context;

public final class ServiceSettings {

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }
}
