/*
 * Checks MainActivity's conversation tab against the stub server. A published post leaves an
 * unread system message, so the header badge shows once the bottom navigation switches to item 1.
 * The local service helper taps the customer-service row, checks the dialog's two items and
 * returns the intent started for the chosen one. Opening system messages starts MessageActivity
 * and hides the badge, and a push event posted on RxBus must show the badge again.
 */
package com.callaza

import android.content.Intent
import android.view.View
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.callaza.common.Constant
import com.sollevia.retrofitutilskt.rxbus.RxBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ChatFragmentTest : AppTest() {
    @Test
    fun headerOffersCustomerServiceAndOpensSystemMessages() {
        val user = signIn()
        // a publish leaves one unread system message, so the badge starts shown
        api.publishInfo(null, user.userToken, "张三", "13900000000", "家政保洁", null, "39.908692", "116.397477", "2", "201").blockingFirst()
        val main = launch<MainActivity>().get()
        // Waits for the unread count before switching tabs, so the badge check below sees it.
        waitFor("unread count") { main.isNewMessage }
        main.findViewById<AHBottomNavigation>(R.id.bottom_navigation)!!.setCurrentItem(1)
        waitFor("conversation list header") { main.findViewById<View>(R.id.layout_system) != null }
        val badge = main.findViewById<View>(R.id.iv_badge)!!
        assertEquals(View.VISIBLE, badge.visibility)

        fun service(item: Int): Intent {
            main.findViewById<View>(R.id.layout_service)!!.performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(listOf("拨打客服电话", "在线客服"), shadowOf(dialog).items.map { it.toString() })
            shadowOf(dialog).clickOnItem(item)
            // startedFrom takes the next started intent, so each call returns only the intent from
            // this tap.
            return startedFrom(main)!!
        }
        val dial = service(0)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:012345678900", dial.dataString)
        val online = service(1)
        // Segment 1 of the URI path names the chat kind, and targetId is the service account's id.
        assertEquals("customer_service", online.data!!.pathSegments[1])
        assertEquals("10086", online.data!!.getQueryParameter("targetId"))

        main.findViewById<View>(R.id.layout_system)!!.performClick()
        assertEquals(MessageActivity::class.java.name, startedFrom(main)!!.component!!.className)
        assertEquals(View.GONE, badge.visibility)

        // a push message shows the badge again
        RxBus.getInstance().post(Constant.pushMessageEvent)
        waitFor("badge after push") { badge.visibility == View.VISIBLE }
    }
}
