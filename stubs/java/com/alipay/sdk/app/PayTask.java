// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (not served here), a billing stand-in: every
// payment answers "not paid" (resultStatus 6001, the user-cancelled status).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "not paid");
        return result;
    }
}
