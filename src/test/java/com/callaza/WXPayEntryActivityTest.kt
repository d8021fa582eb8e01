package com.callaza

import android.content.Intent
import android.os.Bundle
import com.callaza.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class WXPayEntryActivityTest : AppTest() {
    /** The intent WeChat sends back after a payment: the response bundle plus the SDK's message envelope. */
    private fun payResult(errCode: Int): Intent {
        val bundle = Bundle()
        PayResp().apply { this.errCode = errCode; prepayId = "wx-prepay-1" }.toBundle(bundle)
        val content = "weixin://sendresp?appid=${com.callaza.common.Constant.wxAppId}"
        return Intent(app, WXPayEntryActivity::class.java).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"))
    }

    @Test
    fun payResponsesAreToastedAndCloseTheScreen() {
        for (code in listOf(BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM)) {
            ShadowToast.reset()
            val screen = launch<WXPayEntryActivity>(payResult(code)).get()
            assertTrue("errCode $code closes", screen.isFinishing)
            assertTrue("errCode $code toasts", ShadowToast.shownToastCount() == 1)
        }
        // an intent that does not come from WeChat is not taken for a pay response
        assertFalse(launch<WXPayEntryActivity>(Intent(app, WXPayEntryActivity::class.java)).get().isFinishing)
    }
}
