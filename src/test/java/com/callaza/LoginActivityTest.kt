/*
 * Drives LoginActivity through its form with Robolectric, checking a good login, field validation,
 * a server refusal and the signed headers built by the nested IMUserInfoMap. Each test launches a
 * fresh activity and submits through fill. It then checks the result in the started intent, the
 * "callaza" shared preferences, toasts, or a reply from api. fill always presses the login button
 * last, so every call is one full submission attempt with both fields replaced.
 */
package com.callaza

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.view.View
import com.callaza.common.Constant
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.HeaderInterceptor
import com.sollevia.retrofitutilskt.NearbyApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest

class LoginActivityTest : AppTest() {
    /**
     * The agreement is ticked by clicking its layout, not a checkbox; with agree = false it is
     * left untouched.
     */
    private fun LoginActivity.fill(phone: String, pwd: String, agree: Boolean) {
        findViewById<EditText>(R.id.phone_number_et).setText(phone)
        findViewById<EditText>(R.id.password_et).setText(pwd)
        if (agree) findViewById<View>(R.id.layout_agreement).performClick()
        findViewById<Button>(R.id.login_btn).performClick()
    }


    @Test
    fun logsInRegisteredAccountAndOpensMain() {
        val user = newAccount("pass123")
        val login = launch<LoginActivity>().get()
        login.fill(user.phone!!, "pass123", agree = true)
        // The activity finishes only after the server replies, so the test waits on isFinishing
        // before reading the started intent.
        waitFor("login") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, startedFrom(login)!!.component!!.className)
        // The session is checked piece by piece: the stored token must fetch the same user's phone
        // from the server, and the IM token and the cached user info must also have been written.
        val prefs = app.getSharedPreferences("callaza", Context.MODE_PRIVATE)
        assertEquals(user.userId, prefs.getInt("userId", -1))
        val token = prefs.getString("userToken", "")!!
        assertEquals(user.phone, api.getUserInfo(token).blockingFirst().data.phone)
        assertTrue(prefs.getString("userToken_IM", "")!!.isNotEmpty())
        assertTrue(prefs.getString("userInfo", "")!!.contains(user.phone!!))
    }

    @Test
    fun fieldChecksShowTheirErrorsAndCallNothing() {
        val login = launch<LoginActivity>().get()
        // One activity takes every submission here, and agree stays false throughout, so the
        // agreement is never ticked.
        login.fill("", "x", agree = false)
        assertEquals("请输入手机号码", login.inputError(R.id.phone_number_til))
        login.fill("12345678901", "x", agree = false)
        assertEquals("手机号码不正确", login.inputError(R.id.phone_number_til))
        login.fill("13912345678", "", agree = false)
        // An 11-digit number is regrouped 3-4-4 as it is typed: 13912345678 becomes 139 1234 5678.
        assertEquals("139 1234 5678", login.findViewById<EditText>(R.id.phone_number_et).text.toString())
        login.findViewById<EditText>(R.id.phone_number_et).apply { setText("12"); append(" ") } // a space typed at the end is dropped
        assertEquals("12", login.findViewById<EditText>(R.id.phone_number_et).text.toString())
        // The text has length 10; deleting index 9 removes the 5 and leaves two trailing spaces,
        // which the formatter strips to 138 139.
        login.findViewById<EditText>(R.id.phone_number_et).apply { setText("138 139  5"); editableText.delete(9, 10) } // a kept double space left at the end
        assertEquals("138 139", login.findViewById<EditText>(R.id.phone_number_et).text.toString())
        // This error comes from the empty-password submission above; the phone edits made since
        // then must not clear it.
        assertEquals("请输入密码", login.inputError(R.id.password_til))
        ShadowToast.reset()
        login.fill("13912345678", "x", agree = false)
        assertEquals("请点击我已阅读并同意《服务协议》和《隐私政策》", toast())
        // A refusal for the unticked agreement leaves the button enabled and starts no activity.
        assertTrue(login.findViewById<Button>(R.id.login_btn).isEnabled)
        assertNull(startedFrom(login))
    }

    @Test
    fun wrongPasswordShowsServerMessageAndStays() {
        val user = newAccount("right1")
        val login = launch<LoginActivity>().get()
        login.fill(user.phone!!, "wrong1", agree = true)
        // The server's own refusal text is shown as the toast; afterwards the button is enabled
        // again and the activity stays open.
        waitFor("refusal") { toast() == "密码错误" }
        assertTrue(login.findViewById<Button>(R.id.login_btn).isEnabled)
        assertFalse(login.isFinishing)
        assertNull(startedFrom(login))
    }

    @Test
    fun imHeadersAreSignedAndAccepted() {
        // IMUserInfoMap has a non-public no-argument constructor, so reflection creates it; the
        // instance is itself the header map.
        val ctor = Class.forName("com.callaza.LoginActivity\$IMUserInfoMap").getDeclaredConstructor()
        ctor.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val headers = ctor.newInstance() as Map<String, String>
        val nonce = headers["Nonce"]!!
        val time = headers["Timestamp"]!!
        assertEquals(Constant.imAppKey, headers["App-Key"])
        // Timestamp is in seconds, not milliseconds, so it is compared with currentTimeMillis /
        // 1000 and must be within 60 s.
        assertTrue(Math.abs(time.toLong() - System.currentTimeMillis() / 1000) < 60)
        // Signature must be the lowercase hex SHA-1 of secret, nonce and timestamp joined with no
        // separator; %02x turns a byte of -1 into ff, keeping two digits per byte.
        val sha1 = MessageDigest.getInstance("SHA-1").digest("${Constant.imAppSecret}$nonce$time".toByteArray())
                .joinToString("") { "%02x".format(it) }
        assertEquals(sha1, headers["Signature"])

        // Sending the headers through HeaderInterceptor to the IM endpoint shows the server
        // accepts the signature, because the reply must carry code 200.
        fun imCode(h: Map<String, String>) = NearbyApi.createWithInterceptor(app, ApiService.imUrl, HeaderInterceptor(h))
                .getIMUserInfo("42", "n", "").blockingFirst().code
        assertEquals(200, imCode(headers))
    }
}
