package com.callaza

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.callaza.widget.AnimatedInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ResetPwdActvityTest : AppTest() {
    private fun ResetPwdActvity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    private fun ResetPwdActvity.error(id: Int) = findViewById<AnimatedInputLayout>(id).error?.toString()
    private fun ResetPwdActvity.send() = findViewById<TextView>(R.id.btn_send_code)
    private fun ResetPwdActvity.fill(phone: String, code: String, pwd: String, pwd2: String) {
        text(R.id.phone_number_et, phone); text(R.id.ed_verification_code, code)
        text(R.id.password_et, pwd); text(R.id.et_password2, pwd2)
        findViewById<Button>(R.id.btn_register).performClick()
    }

    @Test
    fun resetsPasswordWithTheSentCode() {
        val phone = newAccount("old111").phone!!
        val login = launch<LoginActivity>().get()
        login.findViewById<View>(R.id.tv_forget_pwd).performClick()
        val reset = Robolectric.buildActivity(ResetPwdActvity::class.java, startedFrom(login)).setup().get()
        reset.text(R.id.phone_number_et, phone)
        reset.send().performClick()
        waitFor("countdown") { reset.send().text.startsWith("发送验证码(0:") }
        assertFalse(reset.send().isClickable)
        reset.fill(phone, server.codeFor(phone), "new222", "new222")
        waitFor("reset") { reset.isFinishing }
        assertEquals("密码修改成功！", toast())
        assertEquals(200, api.loginIn(phone, "new222").blockingFirst().returnCode.toInt())
        assertEquals("密码错误", api.loginIn(phone, "old111").blockingFirst().message)
    }

    @Test
    fun checksAndRefusalsKeepTheForm() {
        val reset = Robolectric.buildActivity(ResetPwdActvity::class.java).setup().get()
        reset.fill("", "1", "a", "a")
        assertEquals("请输入手机号码", reset.error(R.id.phone_number_til))
        reset.fill("23912345678", "1", "a", "a")
        assertEquals("手机号码不正确", reset.error(R.id.phone_number_til))
        reset.fill("13912345678", "", "a", "a")
        assertEquals("请输入验证码", reset.error(R.id.til_verification_code))
        reset.fill("13912345678", "1", "", "a")
        assertEquals("请填写密码", reset.error(R.id.password_til))
        reset.fill("13912345678", "1", "a", "")
        assertEquals("请填写确认密码", reset.error(R.id.til_password2))
        reset.fill("13912345678", "1", "a", "a ")
        assertEquals("两次密码不一致", reset.error(R.id.til_password2))

        reset.text(R.id.phone_number_et, newPhone())
        reset.send().performClick()
        waitFor("refusal") { toast() == "该手机号未注册" }
        assertEquals("发送验证码", reset.send().text.toString())
        assertTrue(reset.send().isClickable)

        val phone = newAccount("keep11").phone!!
        api.getResetPWDVCode(phone).blockingFirst()
        ShadowToast.reset()
        reset.fill(phone, "bad", "new333", "new333")
        waitFor("refusal") { toast() == "验证码错误" }
        assertFalse(reset.isFinishing)
        assertEquals(200, api.loginIn(phone, "keep11").blockingFirst().returnCode.toInt())
    }
}
