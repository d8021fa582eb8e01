/*
 * Tests MessageDetailActivity, which gets a SystemMessageInfoDataBean under the messageInfo extra.
 * It shows the text, marks the message read on the server, and deletes it after a confirmation.
 * When the content holds an img tag, it shows an image instead of the text. open builds the intent
 * and launches the activity with it.
 */
package com.callaza

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.sollevia.retrofitutilskt.parcelable.SystemMessageInfoDataBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MessageDetailActivityTest : AppTest() {
    private fun open(message: SystemMessageInfoDataBean) =
            launch<MessageDetailActivity>(Intent(app, MessageDetailActivity::class.java).putExtra("messageInfo", message)).get()

    @Test
    fun showsMarksReadAndDeletes() {
        val user = signIn()
        api.publishInfo(null, user.userToken, "王先生", "13800000000", "详情消息", null, "30.0", "100.0", "2", "201").blockingFirst()
        // Publishing gives exactly one message, so single() fails if there are none or several.
        val message = api.getSystemMessage(user.userToken, "1").blockingFirst().data!!.single()
        assertEquals(0, message.isRead)
        val a = open(message)
        assertTrue(a.findViewById<TextView>(R.id.content)!!.text.toString().contains("已审核通过并发布"))
        // Opening the screen must change isRead from 0 to 1 on the server, which the test polls
        // for.
        waitFor("marked read") { api.getSystemMessage(user.userToken, "1").blockingFirst().data!!.single().isRead == 1 }

        // delete asks first: cancelling keeps the message, confirming removes it and closes the screen
        shadowOf(a).clickMenuItem(R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Asked a second time, the positive button deletes the message, finishes the activity and
        // shows the deletion toast.
        shadowOf(a).clickMenuItem(R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("deleted") { a.isFinishing }
        assertEquals("信息已删除", toast())
        assertTrue(api.getSystemMessage(user.userToken, "1").blockingFirst().data!!.isEmpty())
    }

    @Test
    fun imageContentShowsImageInsteadOfText() {
        signIn()
        // Content holding an img tag shows the image view and hides the text view, and the
        // activity stays open.
        val a = open(SystemMessageInfoDataBean(1, "活动", "<p>看图</p><img src=\"nearby-rest/upload/a.jpg\"/>", 1))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.iv_message_detail)!!.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.content)!!.visibility)
        assertFalse(a.isFinishing)
    }
}
