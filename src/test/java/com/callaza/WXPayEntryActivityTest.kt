/*
 * Feeds the WeChat pay entry screen a success, a user-cancel and a general-error PayResp, each on
 * a newly launched screen. Every code must produce exactly one toast and finish the screen;
 * ShadowToast.reset() first clears the count from the previous round.
 */
package com.callaza

import android.content.Intent
import com.callaza.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class WXPayEntryActivityTest : AppTest() {
    @Test
    fun payResponsesAreToastedAndCloseTheScreen() {
        for (code in listOf(BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM)) {
            // an intent that does not come from WeChat is not taken for a pay response
            val screen = launch<WXPayEntryActivity>(Intent(app, WXPayEntryActivity::class.java)).get()
            assertFalse(screen.isFinishing)
            ShadowToast.reset()
            screen.onResp(PayResp().apply { errCode = code; prepayId = "wx-prepay-1" })
            assertTrue("errCode $code closes", screen.isFinishing)
            assertTrue("errCode $code toasts", ShadowToast.shownToastCount() == 1)
        }
    }
}
