/*
 * Covers the VIP purchase screen and the VIP gate on another user's post detail. The payment tests
 * pick a plan, press a pay button, check the toast, and check through api that the account status
 * stays "0". The gate test has a second account publish a post and opens that post in
 * DetailActivity. It then moves the signed-in user's VIP expiry on the server and posts fresh user
 * info on RxBus, checking that the contact and chat buttons follow each change.
 */
package com.callaza

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.sollevia.retrofitutilskt.rxbus.RxBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PremiumActivityTest : AppTest() {

    @Test
    fun alipayOrderStaysUnpaidAndAccountNonVip() {
        val user = signIn()
        val premium = launch<PremiumActivity>().get()
        // A plan has to be chosen before paying; here it is the yearly plan.
        premium.findViewById<View>(R.id.layout_year)!!.performClick()
        premium.findViewById<View>(R.id.btn_alipay)!!.performClick()
        // In this environment the Alipay payment ends in the failure toast, and the screen stays
        // open for another try.
        waitFor("alipay result") { toast() == "支付失败,请重新支付" }
        assertFalse(premium.isFinishing)
        assertEquals("0", api.getUserInfo(user.userToken).blockingFirst().data.status)
    }

    @Test
    fun noPlanShowsItsMessageAndWechatPayNeedsTheApp() {
        val user = signIn()
        val premium = launch<PremiumActivity>().get()
        // With no plan chosen, WeChat Pay only shows the choose-a-plan toast and no order number
        // is created.
        premium.findViewById<View>(R.id.btn_wechat_pay)!!.performClick()
        assertEquals("请选择将要办理的会员种类", toast())
        assertNull(premium.getMOrderNo())

        premium.findViewById<View>(R.id.layout_month)!!.performClick()
        premium.findViewById<View>(R.id.btn_wechat_pay)!!.performClick()
        // With the monthly plan an order is made and a prepay id starting with "wx" comes back,
        // but no WeChat app is installed, so the payment stops at that toast.
        waitFor("wechat answer") { toast() == "未安装微信APP" }
        assertTrue(premium.getMPrepayId()!!.startsWith("wx"))
        assertEquals("0", api.getUserInfo(user.userToken).blockingFirst().data.status)
    }

    /** The post another account published, as the map hands it to DetailActivity. */
    private fun othersPost(): CallaZaDataBean {
        // A separate author account, so the post opened below belongs to someone other than the
        // signed-in user.
        val author = newAccount()
        api.publishInfo(null, author.userToken, "王先生", "13800000000", "家政保洁上门服务", null,
                "31.2304", "121.4737", "2", "201").blockingFirst()
        // Nearby results may hold other posts, so the one whose author id matches is picked.
        return api.getCallaZa(null, "31.2304", "121.4737").blockingFirst().data.first { it.author.userId == author.userId }
    }

    private fun openDetail(post: CallaZaDataBean): DetailActivity =
            launch<DetailActivity>(Intent(app, DetailActivity::class.java).putExtra("CallaZaDataBean", post)).get()

    /**
     * Null when the latest dialog is not an AlertDialog or has no message view.
     */
    private fun gateMessage(): String? =
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** DetailActivityTest covers the gate per saved profile; this covers the open screen following profile posts. */
    @Test
    fun openDetailGateFollowsTheServersVipStatusPostedOnRxBus() {
        val post = othersPost()
        val user = signIn()
        val detail = openDetail(post)
        val contact = detail.findViewById<View>(R.id.btn_contact)!!
        contact.performClick()
        assertEquals("您不是VIP用户，无法获取对方联系方式。", gateMessage())

        // VIP until one day from now (86_400_000 ms is 24 hours).
        server.setVip(user.userId, System.currentTimeMillis() + 86_400_000L)
        // The open screen learns the new status only from the user info posted on RxBus; idling
        // the looper lets the subscriber run before the next click.
        RxBus.getInstance().post(api.getUserInfo(user.userToken).blockingFirst().data)
        shadowOf(Looper.getMainLooper()).idle()
        contact.performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // A VIP sees the author's phone with the name in parentheses in the bottom sheet.
        assertEquals("13800000000(王先生)", sheet.findViewById<TextView>(R.id.tv_phoneNumber)!!.text.toString())
        sheet.dismiss()

        // An expiry one second in the past makes the user non-VIP again.
        server.setVip(user.userId, System.currentTimeMillis() - 1000L)
        RxBus.getInstance().post(api.getUserInfo(user.userToken).blockingFirst().data)
        shadowOf(Looper.getMainLooper()).idle()
        detail.findViewById<View>(R.id.btn_IM)!!.performClick()
        assertEquals("您不是VIP用户，无法在线沟通。", gateMessage())
        // The chat button is gated as well: no activity is started.
        assertNull(startedFrom(detail))
    }
}
