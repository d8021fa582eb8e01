/*
 * Tests RegisterActvity: sign-up reached from the login screen, the send-code countdown, the order
 * of field checks, and server refusals. The form is filled through shared helpers, and errors are
 * read from the input layouts or the latest toast. The successful path sets the callaza.adcode
 * system property during submission and clears it in finally so it cannot reach other tests. The
 * new account is then read back through api and logged in with its password.
 */
package com.callaza

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog
import java.time.Duration

class RegisterActvityTest : AppTest() {
    /**
     * Shortcut to the send-code button, whose text also shows the countdown.
     */
    private fun RegisterActvity.send() = findViewById<TextView>(R.id.btn_send_code)

    @Test
    fun registersWithCodeAndAreaThenOpensMainAndProfileAndClosesLogin() {
        val login = launch<LoginActivity>().get()
        login.findViewById<View>(R.id.tv_register).performClick()
        // Registration is built from the intent the login screen started, so the whole path from
        // login is covered.
        val reg = Robolectric.buildActivity(RegisterActvity::class.java, startedFrom(login)).setup().get()
        val phone = newPhone()
        reg.fill(R.id.phone_number_et to phone)
        assertNull(reg.inputError(R.id.phone_number_til)) // a valid number shows no format error
        reg.send().performClick()
        // While counting down, the button shows a text starting with "发送验证码(0:" and cannot be
        // clicked.
        waitFor("countdown") { reg.send().text.startsWith("发送验证码(0:") }
        assertFalse(reg.send().isClickable)
        // Moving the main looper clock 61 seconds runs the countdown out; the button gets its
        // retry text and can be clicked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("重新获取验证码", reg.send().text.toString())
        assertTrue(reg.send().isClickable)

        // The saved area below has to equal this adcode, 310104.
        System.setProperty("callaza.adcode", "310104")
        try {
            // The agreement has to be ticked before submitting; the next test shows the refusal
            // when it is not.
            reg.findViewById<View>(R.id.layout_agreement).performClick()
            // server.codeFor gives the code the server issued for this phone.
            reg.submitCodeForm(phone, server.codeFor(phone), "pw1234", "pw1234")
            waitFor("register") { reg.isFinishing }
        } finally {
            System.clearProperty("callaza.adcode")
        }
        // Robolectric hands back the latest start first: Main was opened, then the profile on top of it.
        assertEquals(listOf(UserInfoActivity::class.java.name, MainActivity::class.java.name),
                List(2) { startedFrom(reg)!!.component!!.className })
        // Finishing registration also closes the login screen.
        assertTrue(login.isFinishing)
        val prefs = app.getSharedPreferences("callaza", Context.MODE_PRIVATE)
        // An IM token is stored alongside the user token and id.
        assertTrue(prefs.getString("userToken_IM", "")!!.isNotEmpty())
        val saved = api.getUserInfo(prefs.getString("userToken", "")).blockingFirst().data
        assertEquals(phone, saved.phone)
        assertEquals(prefs.getInt("userId", -1), saved.userId)
        assertEquals("310104", saved.area)
        // Logging in with the new password returns code 200.
        assertEquals(200, api.loginIn(phone, "pw1234").blockingFirst().returnCode.toInt())
    }

    @Test
    fun fieldChecksShowTheirErrorsInOrder() {
        val reg = launch<RegisterActvity>().get()
        // The agreement check comes before every field check, even with a valid phone.
        reg.submitCodeForm("13912345678", "1", "a", "a")
        assertEquals("请点击我已阅读并同意《服务协议》和《隐私政策》", toast())
        reg.findViewById<View>(R.id.layout_agreement).performClick()
        reg.submitCodeForm("", "1", "a", "a")
        assertEquals("请输入手机号码", reg.inputError(R.id.phone_number_til))
        // Ten digits fails the phone format check.
        reg.submitCodeForm("1391234567", "1", "a", "a")
        assertEquals("手机号码不正确", reg.inputError(R.id.phone_number_til))
        reg.submitCodeForm("13912345678", "", "a", "a")
        assertEquals("请输入验证码", reg.inputError(R.id.til_verification_code))
        reg.submitCodeForm("13912345678", "1", "", "a")
        assertEquals("请填写密码", reg.inputError(R.id.password_til))
        reg.submitCodeForm("13912345678", "1", "a", "")
        assertEquals("请填写确认密码", reg.inputError(R.id.til_password2))
        // Both passwords are filled but differ.
        reg.submitCodeForm("13912345678", "1", "a", "b")
        assertEquals("两次密码不一致", reg.inputError(R.id.til_password2))
        reg.findViewById<TextView>(R.id.phone_number_et).apply { setText("12"); append(" ") } // a space typed at the end is dropped
        assertEquals("12", reg.findViewById<TextView>(R.id.phone_number_et).text.toString())
        // "138 139  5" has 10 characters; deleting index 9 removes the "5" and leaves two trailing
        // spaces, which the field drops.
        reg.findViewById<TextView>(R.id.phone_number_et).apply { setText("138 139  5"); editableText.delete(9, 10) } // a kept double space left at the end
        assertEquals("138 139", reg.findViewById<TextView>(R.id.phone_number_et).text.toString())
        reg.fill(R.id.phone_number_et to "")
        // An empty phone blocks sending: the field shows its error, nothing is started, and the
        // button keeps its plain text.
        reg.send().performClick()
        assertEquals("请输入手机号码", reg.inputError(R.id.phone_number_til))
        assertNull(startedFrom(reg))
        assertEquals("发送验证码", reg.send().text.toString())
    }

    @Test
    fun serverRefusalsAreShownAndTheFormStays() {
        // A phone that already has an account, so the server refuses to send a code for it.
        val taken = newAccount().phone!!
        val reg = launch<RegisterActvity>().get()
        reg.fill(R.id.phone_number_et to taken)
        reg.send().performClick()
        waitFor("refusal") { toast() == "该手机号已注册" }
        // After the refusal no countdown starts and the button stays clickable.
        assertTrue(reg.send().isClickable)

        val phone = newPhone()
        // A code is requested first so a real one exists; toasts are cleared so the wait below
        // matches only the new refusal.
        api.sendVerificationCode(phone).blockingFirst()
        ShadowToast.reset()
        reg.findViewById<View>(R.id.layout_agreement).performClick()
        // A wrong code is refused, the register button is enabled again, and the form stays open.
        reg.submitCodeForm(phone, "000000" + "x", "pw", "pw")
        waitFor("refusal") { toast() == "验证码错误" }
        assertTrue(reg.findViewById<Button>(R.id.btn_register).isEnabled)
        assertFalse(reg.isFinishing)

        // With callaza.loc.errorCode set to 12, submitting with the right code ends in an alert
        // whose message mentions the location service.
        System.setProperty("callaza.loc.errorCode", "12")
        try {
            reg.submitCodeForm(phone, server.codeFor(phone), "pw", "pw")
            waitFor("location alert") { ShadowDialog.getLatestDialog() is AlertDialog }
        } finally {
            System.clearProperty("callaza.loc.errorCode")
        }
        val msg = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(msg, msg.contains("定位服务"))
        // Login for this phone answers 1401 rather than 200.
        assertEquals("1401", api.loginIn(phone, "pw").blockingFirst().returnCode)
    }
}
