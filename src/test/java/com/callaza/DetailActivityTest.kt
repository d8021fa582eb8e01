/*
 * Tests DetailActivity, which shows a post passed in the CallaZaDataBean extra. Each post is
 * published through the API at fixed coordinates, with its text made unique by a nanoTime suffix,
 * and fetched back from the nearby listing before the screen opens. The tests cover the content,
 * the thumbnails with their gallery dialog and the recorded viewing history. They also cover the
 * texts composed for resume and dating posts, with contact hidden on one's own post, and the VIP
 * gate in front of chat and contact details.
 */
package com.callaza

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DetailActivityTest : AppTest() {
    private val lat = "31.2"
    private val lng = "121.4"

    /** The post as the map hands it over (found by its unique text). */
    private fun nearby(text: String): CallaZaDataBean = api.getCallaZa(null, lat, lng).blockingFirst().data
            .single { text == it.details || text == it.occupation || text == it.selfIntroduction }

    private fun open(bean: CallaZaDataBean) = launch<DetailActivity>(
            Intent(app, DetailActivity::class.java).putExtra("CallaZaDataBean", bean)).get()

    /**
     * Appends nanoTime so posts from earlier tests on the shared server never match.
     */
    private fun unique(s: String) = s + System.nanoTime()

    @Test
    fun showsPostWithImagesAndRecordsHistory() {
        val author = newAccount()
        val text = unique("水电维修")
        val images = listOf(server.url() + "nearby-rest/upload/a.jpg", server.url() + "nearby-rest/upload/b.jpg")
        // Two image addresses, comma-joined, the form a post stores them in.
        api.publishInfo(null, author.userToken, "张师傅", "13800000000", text, images.joinToString(","), lat, lng, "2", "202").blockingFirst()
        val bean = nearby(text)
        // The viewer signs in after publishing, so the post belongs to someone else.
        val viewer = signIn()
        val a = open(bean)
        assertEquals(text, a.findViewById<TextView>(R.id.tv_content)!!.text.toString())
        assertEquals(author.nickName, a.findViewById<TextView>(R.id.tv_name)!!.text.toString())
        val thumbs = a.findViewById<LinearLayout>(R.id.layout_images)!!
        // One thumbnail per image address.
        assertEquals(2, thumbs.childCount)

        // Tapping the second thumbnail must open the gallery at index 1.
        thumbs.getChildAt(1).findViewById<View>(R.id.iv_image).performClick()
        val gallery = ShadowDialog.getLatestDialog()
        assertTrue(gallery.isShowing)
        val pager = gallery.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager
        assertEquals(1, pager.currentItem)
        assertEquals(2, pager.adapter!!.count)

        // History is polled because it is saved after the screen opens; page "1" must hold exactly
        // this post.
        waitFor("history saved") { api.getMyHistory(viewer.userToken, "1").blockingFirst().data.map { it.id } == listOf(bean.id) }
    }

    @Test
    fun showsResumeAndDatingTextsAndHidesContactOnOwnPost() {
        val author = signIn()
        val job = unique("电工十年")
        // The author signs in and views their own resume, so the contact button is hidden.
        api.publishVitae(null, author.userToken, "刘强", "0", "30", "13800000001", "", job, "包住", null, lat, lng, "41", "4101").blockingFirst()
        val resume = open(nearby(job))
        // The resume's experience and expectation texts are joined under their headers with blank
        // lines.
        assertEquals("职业经历：\n\n $job\n\n期望工作要求：\n\n 包住", resume.findViewById<TextView>(R.id.tv_content)!!.text.toString())
        assertEquals(View.GONE, resume.findViewById<View>(R.id.btn_contact)!!.visibility)

        val intro = unique("爱运动")
        api.publishDating(null, author.userToken, "小美", "1", "25", "13800000002", "", "", intro, "真诚", null, lat, lng).blockingFirst()
        val dating = open(nearby(intro))
        // A dating post uses the same layout, with self-introduction and requirements.
        assertEquals("自我介绍：\n\n $intro\n\n交友要求：\n\n 真诚", dating.findViewById<TextView>(R.id.tv_content)!!.text.toString())
    }

    @Test
    fun chatAndContactOnlyForVip() {
        val author = newAccount()
        val intro = unique("喜欢旅行")
        api.publishDating(null, author.userToken, "小张", "0", "28", "13800000003", "wx_zhang", "", intro, "同城", null, lat, lng).blockingFirst()
        val bean = nearby(intro)

        // A fresh account has no VIP, so both buttons show an alert instead of starting anything.
        signIn()
        val closed = open(bean)
        closed.findViewById<View>(R.id.btn_IM)!!.performClick()
        assertEquals("您不是VIP用户，无法在线沟通。", alertText())
        closed.findViewById<View>(R.id.btn_contact)!!.performClick()
        assertEquals("您不是VIP用户，无法获取对方联系方式。", alertText())
        assertNull(startedFrom(closed))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PremiumActivity::class.java.name, startedFrom(closed)!!.component!!.className)

        val vip = newAccount()
        // VIP expiry set one day ahead, 86,400,000 ms from now.
        server.setVip(vip.userId, System.currentTimeMillis() + 86_400_000L)
        // Logs in again so the saved session carries the new VIP state.
        signIn(api.loginIn(vip.phone!!, "abc123").blockingFirst().data)
        val open = open(bean)
        open.findViewById<View>(R.id.btn_IM)!!.performClick()
        val chat = startedFrom(open)!!
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals(author.userId.toString(), chat.data!!.getQueryParameter("targetId"))
        // The chat intent carries the post, which the chat screen uses for its contact bar.
        assertEquals(bean.id, chat.getParcelableExtra<CallaZaDataBean>("CallaZaDataBean")!!.id)

        open.findViewById<View>(R.id.btn_contact)!!.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The phone is shown with the publisher's name in brackets.
        assertEquals("13800000003(小张)", sheet.findViewById<TextView>(R.id.tv_phoneNumber).text.toString())
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.layout_qq).visibility)
        sheet.findViewById<View>(R.id.layout_wechat).performClick()
        assertEquals("已复制", toast())
        assertEquals("wx_zhang", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        sheet.findViewById<View>(R.id.layout_phonenumber).performClick()
        val dial = startedFrom(open)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent uses the post's phone as a tel: URI.
        assertEquals("tel:13800000003", dial.data.toString())
    }
}
