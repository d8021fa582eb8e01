/*
 * Tests the profile tab, tab 2 of MainActivity. It checks the nickname and location refreshed from
 * the server, the VIP expiry line and ribbon, and the screen each row opens.
 */
package com.callaza

import android.view.View
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

class MyFragmentTest : AppTest() {
    @Test
    fun showsRefreshedProfileAndOpensEachRow() {
        val user = signIn()
        api.setUserInfo(user.userToken, null, "小王", "1").blockingFirst()
        val main = launch<MainActivity>().get()
        main.findViewById<AHBottomNavigation>(R.id.bottom_navigation)!!.setCurrentItem(2)
        waitFor("profile refreshed") { main.findViewById<TextView>(R.id.tv_nick_name)!!.text == "小王" }
        // A user without VIP sees the saved city and adcode in tv_location, and no ribbon.
        assertEquals("北京市 110101", main.findViewById<TextView>(R.id.tv_location)!!.text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_vip_ribbon)!!.visibility)

        val rows = mapOf(R.id.layout_profile to UserInfoActivity::class.java, R.id.layout_history to MyHistoryActivity::class.java,
                R.id.layout_vip to PremiumActivity::class.java, R.id.layout_publish to PublishActivity::class.java,
                R.id.layout_my_publish to MyPublishInfoActivity::class.java, R.id.layout_vitae to VitaeActivity::class.java,
                R.id.layout_friend to DatingActivity::class.java, R.id.layout_help to SettingsActivity::class.java)
        // Each row is clicked and its started screen is checked before the next row is clicked.
        for ((row, screen) in rows) {
            main.findViewById<View>(row)!!.performClick()
            assertEquals(screen.name, startedFrom(main)!!.component!!.className)
        }
    }

    @Test
    fun vipShowsExpiryDateAndRibbon() {
        val user = signIn()
        // 30L keeps the product a Long: 30 × 24 × 3600 × 1000 is 2,592,000,000 ms, above Int's
        // maximum of 2,147,483,647.
        val end = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
        server.setVip(user.userId, end)
        val main = launch<MainActivity>().get()
        main.findViewById<AHBottomNavigation>(R.id.bottom_navigation)!!.setCurrentItem(2)
        // The expected text uses the same yyyy-MM-dd format and default locale, and the expiry
        // replaces the location in tv_location with a leading space.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(end)
        waitFor("VIP expiry") { main.findViewById<TextView>(R.id.tv_location)!!.text == " $date 到期" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layout_vip_ribbon)!!.visibility)
    }
}
