/*
 * Tests ResetPwdActvity, reached from the login screen's forgot-password link. A code sent to a
 * registered phone lets the user set a new password, after which only the new password logs in.
 * The second test runs the same ordered field checks as registration, without an agreement tick.
 * It then shows that an unregistered phone or a wrong code keeps the form open and the old
 * password valid.
 */
package com.callaza

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ResetPwdActvityTest : AppTest() {
    private fun ResetPwdActvity.send() = findViewById<TextView>(R.id.btn_send_code)

    @Test
    fun resetsPasswordWithTheSentCode() {
        // The account starts with password "old111", so the change can be checked both ways.
        val phone = newAccount("old111").phone!!
        val login = launch<LoginActivity>().get()
        login.findViewById<View>(R.id.tv_forget_pwd).performClick()
        val reset = Robolectric.buildActivity(ResetPwdActvity::class.java, startedFrom(login)).setup().get()
        reset.fill(R.id.phone_number_et to phone)
        reset.send().performClick()
        waitFor("countdown") { reset.send().text.startsWith("发送验证码(0:") }
        assertFalse(reset.send().isClickable)
        // The code comes from server.codeFor for this phone, and the two new passwords match.
        reset.submitCodeForm(phone, server.codeFor(phone), "new222", "new222")
        waitFor("reset") { reset.isFinishing }
        assertEquals("密码修改成功！", toast())
        assertEquals(200, api.loginIn(phone, "new222").blockingFirst().returnCode.toInt())
        // The old password is now refused with its password-error message.
        assertEquals("密码错误", api.loginIn(phone, "old111").blockingFirst().message)
    }

    @Test
    fun checksAndRefusalsKeepTheForm() {
        val reset = Robolectric.buildActivity(ResetPwdActvity::class.java).setup().get()
        reset.submitCodeForm("", "1", "a", "a")
        assertEquals("请输入手机号码", reset.inputError(R.id.phone_number_til))
        // "23912345678" has 11 digits but still fails the format check.
        reset.submitCodeForm("23912345678", "1", "a", "a")
        assertEquals("手机号码不正确", reset.inputError(R.id.phone_number_til))
        reset.submitCodeForm("13912345678", "", "a", "a")
        assertEquals("请输入验证码", reset.inputError(R.id.til_verification_code))
        reset.submitCodeForm("13912345678", "1", "", "a")
        assertEquals("请填写密码", reset.inputError(R.id.password_til))
        reset.submitCodeForm("13912345678", "1", "a", "")
        assertEquals("请填写确认密码", reset.inputError(R.id.til_password2))
        // "a " against "a" counts as a mismatch; the trailing space is kept in password fields.
        reset.submitCodeForm("13912345678", "1", "a", "a ")
        assertEquals("两次密码不一致", reset.inputError(R.id.til_password2))
        reset.findViewById<TextView>(R.id.phone_number_et).apply { setText("12"); append(" ") } // a space typed at the end is dropped
        assertEquals("12", reset.findViewById<TextView>(R.id.phone_number_et).text.toString())
        reset.findViewById<TextView>(R.id.phone_number_et).apply { setText("138 139  5"); editableText.delete(9, 10) } // a kept double space left at the end
        assertEquals("138 139", reset.findViewById<TextView>(R.id.phone_number_et).text.toString())

        // A fresh number has no account, so sending a code is refused and no countdown starts.
        reset.fill(R.id.phone_number_et to newPhone())
        reset.send().performClick()
        waitFor("refusal") { toast() == "该手机号未注册" }
        assertEquals("发送验证码", reset.send().text.toString())
        assertTrue(reset.send().isClickable)

        val phone = newAccount("keep11").phone!!
        // A real code is requested and toasts are cleared, so the wait below matches only the new
        // refusal.
        api.getResetPWDVCode(phone).blockingFirst()
        ShadowToast.reset()
        reset.submitCodeForm(phone, "bad", "new333", "new333")
        waitFor("refusal") { toast() == "验证码错误" }
        assertFalse(reset.isFinishing)
        // After the refused reset the original password still logs in.
        assertEquals(200, api.loginIn(phone, "keep11").blockingFirst().returnCode.toInt())
    }
}
