/*
 * Robolectric tests of AgreementActivity. The first opens it from the login screen's two agreement
 * links and checks the title and text; the second starts it directly with each title extra. open
 * builds and sets up the activity with an intent, and content reads its text view.
 */
package com.callaza

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class AgreementActivityTest : AppTest() {
    private fun open(intent: Intent?) = Robolectric.buildActivity(AgreementActivity::class.java, intent).setup().get()
    private fun AgreementActivity.content() = findViewById<TextView>(R.id.tv_content).text.toString()

    @Test
    fun loginLinksShowTheRegisterTermsAndThePrivacyPolicy() {
        val login = launch<LoginActivity>().get()
        login.findViewById<View>(R.id.layout_agreement_service).performClick()
        val terms = open(startedFrom(login))
        // The title of the started screen shows that the link passed the right title extra.
        assertEquals("注册协议条款", terms.supportActionBar!!.title)
        assertEquals(app.getString(R.string.agreement_register), terms.content())

        login.findViewById<View>(R.id.layout_agreement_privacy).performClick()
        val privacy = open(startedFrom(login))
        assertEquals("隐私政策", privacy.supportActionBar!!.title)
        assertEquals(app.getString(R.string.agreement_privacy), privacy.content())
    }

    @Test
    fun eachTitlePicksItsOwnTextAndNoExtrasLeavesItEmpty() {
        val texts = mapOf("服务协议条款" to R.string.agreement_service, "会员购买协议条款" to R.string.agreement_vip,
                "隐私政策" to R.string.agreement_privacy, "注册协议条款" to R.string.agreement_register)
        // Each title extra picks exactly one text; for example, 隐私政策 gives
        // R.string.agreement_privacy. The title is passed as the assertion message, so a failure
        // names it.
        for ((title, text) in texts)
            assertEquals(title, app.getString(text), open(Intent(app, AgreementActivity::class.java).putExtra("title", title)).content())
        // With no title extra the content is empty; the title is not checked here.
        assertEquals("", open(Intent(app, AgreementActivity::class.java)).content())
    }
}
