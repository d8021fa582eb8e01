/*
 * Exercises MainActivity after sign-in: the three-tab bottom navigation and its pager, the
 * unread-message badge, the update dialog, the saved location, the push receiver, the double
 * back-press exit, and the forced logout on a bad token. Each test sets up server state through
 * api before launch. It then waits on UI or preference changes, because the activity applies them
 * after launch rather than at once.
 */
package com.callaza

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    /**
     * Collects every notification-count TextView under the bottom navigation in depth-first order,
     * so position 1 is the second tab's badge; fewer badges than position + 1 throws an index
     * error.
     */
    private fun badge(activity: MainActivity, position: Int): String {
        val found = mutableListOf<TextView>()
        fun walk(v: View) {
            if (v.id == R.id.bottom_navigation_notification) found.add(v as TextView)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.findViewById<View>(R.id.bottom_navigation)!!)
        return found[position].text.toString()
    }

    /** A post published through the app's ApiService leaves one unread system message for its author. */
    private fun publishPost(token: String) = api.publishInfo(null, token, "张三", "13900000000", "家政保洁上门服务", null,
            "39.908692", "116.397477", "2", "201").blockingFirst()


    @Test
    fun showsTabsUnreadBadgeUpdateDialogAndSavesLocation() {
        val user = signIn()
        // The post leaves one unread message, so the second tab's badge should read 1.
        publishPost(user.userToken)
        releaseUpdateDialog()
        val main = launch<MainActivity>().get()
        waitFor("unread badge") { badge(main, 1) == "1" }
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottom_navigation)!!
        assertEquals(3, nav.itemsCount)
        assertEquals(3, main.findViewById<ViewPager>(R.id.viewpager)!!.adapter!!.count)

        // The update dialog shows the version under sub_title; its negative button must close it.
        waitFor("update dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.title)?.text == "发现新版本" }
        val update = ShadowDialog.getLatestDialog()
        assertEquals("版本号：1.1.0", update.findViewById<TextView>(R.id.sub_title).text)
        update.findViewById<View>(R.id.negative).performClick() // 下次再说
        waitFor("update dialog closed") { !update.isShowing }

        val prefs = app.getSharedPreferences("callaza", Context.MODE_PRIVATE)
        // The location is saved after launch, so latitude is awaited first; longitude and adcode
        // are then read directly.
        waitFor("location saved") { prefs.getString("latitude", "") == "39.908692" }
        assertEquals("116.397477", prefs.getString("longitude", ""))
        assertEquals("110101", prefs.getString("adcode", ""))

        // a push message raises the badge through the activity's receiver
        main.sendBroadcast(Intent("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION").putExtra("message", "hi"))
        // The receiver adds one to the unread count: 1 from the post becomes 2, and isNewMessage
        // is set.
        waitFor("badge after push") { badge(main, 1) == "2" }
        assertTrue(main.isNewMessage)

        // Selecting bottom tab 2 must move the pager to page 2 as well.
        nav.setCurrentItem(2)
        assertEquals(2, main.findViewById<ViewPager>(R.id.viewpager)!!.currentItem)

        // only a second back press within two seconds leaves; other keys don't count
        fun press(key: Int) = repeat(2) { main.onKeyUp(key, KeyEvent(KeyEvent.ACTION_UP, key)) }
        // Two volume-up presses leave the activity open, so only KEYCODE_BACK counts towards the
        // exit.
        press(KeyEvent.KEYCODE_VOLUME_UP)
        assertFalse(main.isFinishing)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(main.isFinishing)
    }

    @Test
    fun expiredTokenAsksToLogInAgainAndClearsTheSession() {
        // Signing in with a token the server won't accept is what brings up the re-login dialog.
        signIn(newAccount().apply { userToken = "expired" })
        val main = launch<MainActivity>().get()
        waitFor("re-login dialog") { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        val dialog = ShadowDialog.getShownDialogs().first { it is AlertDialog } as AlertDialog
        assertEquals("您的账号已在其他设备登录", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("back to login") { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, startedFrom(main)!!.component!!.className)
        assertTrue(main.isFinishing)
        val prefs = app.getSharedPreferences("callaza", Context.MODE_PRIVATE)
        // The default 0 shows userId was written as -1 rather than removed; likewise the null
        // default shows the token was written as an empty string.
        assertEquals(-1, prefs.getInt("userId", 0))
        assertEquals("", prefs.getString("userToken", null))
    }
}
