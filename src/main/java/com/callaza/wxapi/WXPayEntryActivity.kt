/*
 * Handles the result that the WeChat SDK sends back to the app. onCreate builds an IWXAPI for the
 * configured app id and passes the launching intent to handleIntent, which calls back onReq or
 * onResp on this activity. onResp logs the error code, shows a toast for the success, user-cancel
 * or general-error code, and then closes the activity.
 */
package com.callaza.wxapi

import android.os.Bundle
import android.util.Log
import com.callaza.BaseActivity
import com.callaza.common.Constant
import com.callaza.toast
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {
    val TAG: String = WXPayEntryActivity::class.java.simpleName

    /**
     * The lazy delegate simply returns this activity and is used as the Context for the SDK and
     * the toasts.
     */
    private val instance: WXPayEntryActivity by lazy { this }
    private var api: IWXAPI? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        api = WXAPIFactory.createWXAPI(instance, Constant.wxAppId)
        // handleIntent reads the result carried by the intent and dispatches it to this handler's
        // onReq or onResp.
        api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        Log.i(TAG, "--- req ---${req.openId}")
    }

    override fun onResp(resp: BaseResp) {
        Log.i(TAG, "--- resp ---${resp.errCode}")
        // Codes other than these three show no toast and go straight on to finish.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> instance.toast("")    // 正确返回
            BaseResp.ErrCode.ERR_USER_CANCEL -> instance.toast("")   // 取消
            BaseResp.ErrCode.ERR_COMM -> instance.toast("")  // 错误
        }
        // The activity closes after every response, whatever its code.
        finish()
    }
}
