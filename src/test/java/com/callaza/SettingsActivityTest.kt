/*
 * Drives the settings screen of a signed-in user through two scenarios and checks both its views
 * and what it leaves behind. The first seeds the cache so the size label is not "0K", clears it,
 * and toggles notifications off and on. It then confirms logout and follows a new splash screen to
 * login. The second downloads an update through the update dialog and checks the install intent
 * and the saved APK, then the intents started by the share and agreement rows.
 */
package com.callaza

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.callaza.widget.FancyAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class SettingsActivityTest : AppTest() {

    private val prefs get() = app.getSharedPreferences("callaza", Context.MODE_PRIVATE)

    /**
     * The !! makes a missing id fail the test at once instead of clicking nothing.
     */
    private fun View.clickId(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun clearsCacheTogglesNotificationsAndLogsOut() {
        signIn()
        // 20 * 1024 = 20480 bytes of filler give the cache label a non-zero size to show at
        // launch.
        File(app.cacheDir, "filler.bin").writeBytes(ByteArray(20 * 1024))
        val settings = launch<SettingsActivity>().get()
        val root = settings.window.decorView
        val cacheSize = settings.findViewById<TextView>(R.id.tv_cache_size)!!
        assertNotEquals("0K", cacheSize.text.toString())
        root.clickId(R.id.layout_clear_cache)
        assertEquals("已清除", toast())
        assertEquals("0K", cacheSize.text.toString())

        val sw = settings.findViewById<CompoundButton>(R.id.sw_notification)!!
        assertTrue(sw.isChecked)
        root.clickId(R.id.layout_notification)
        waitFor("quiet hours on") { toast() == "已关闭" }
        assertFalse(sw.isChecked)
        // Each getBoolean default is the opposite of the expected value, so these checks also fail
        // if the key was never written.
        assertFalse(prefs.getBoolean("isNotification", true))
        root.clickId(R.id.layout_notification)
        waitFor("quiet hours off") { toast() == "已开启" }
        assertTrue(sw.isChecked && prefs.getBoolean("isNotification", false))

        root.clickId(R.id.layout_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Logout must overwrite the stored user with -1 and an empty token; if the keys were
        // removed, the defaults 0 and null would fail both checks.
        assertEquals(-1, prefs.getInt("userId", 0))
        assertEquals("", prefs.getString("userToken", null))
        assertTrue(settings.isFinishing)
        val splash = launch<SplashActivity>(startedFrom(settings)).get()
        waitFor("routing") { splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, startedFrom(splash)!!.component!!.className)
    }

    @Test
    fun updateDownloadsTheApkAndRowsOpenShareAndAgreements() {
        signIn()
        val settings = launch<SettingsActivity>().get()
        val root = settings.window.decorView
        releaseUpdateDialog()
        root.clickId(R.id.layout_update)
        var update: FancyAlertDialog? = null
        waitFor("update dialog") {
            // Only a FancyAlertDialog whose dialog is showing counts, so an instance that is not
            // shown yet, or no longer shown, is passed over.
            update = settings.supportFragmentManager.fragments.filterIsInstance<FancyAlertDialog>().firstOrNull { it.dialog?.isShowing == true }
            update != null
        }
        val dialog = update!!.dialog!!
        assertEquals("版本号：1.1.0", dialog.findViewById<TextView>(R.id.sub_title).text.toString())
        dialog.findViewById<View>(R.id.position).performClick()
        waitFor("download") { toast() == "下载完毕，请进行安装" }
        val install = startedFrom(settings)!!
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("callaza_110.apk", install.data!!.lastPathSegment)
        // The 190-byte file under ztoretail/apk is tied to the install intent by its name,
        // callaza_110.apk.
        assertEquals(190L, File(Environment.getExternalStorageDirectory(), "ztoretail/apk/callaza_110.apk").length())

        root.clickId(R.id.layout_share)
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser intent does, so
        // the text is read from the inner intent.
        val share = startedFrom(settings)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("附近通有您一切想要的信息！"))
        root.clickId(R.id.layout_agreement_service)
        assertEquals("注册协议条款", startedFrom(settings)!!.getStringExtra("title"))
        root.clickId(R.id.layout_agreement_privacy)
        assertEquals("隐私政策", startedFrom(settings)!!.getStringExtra("title"))
    }
}
