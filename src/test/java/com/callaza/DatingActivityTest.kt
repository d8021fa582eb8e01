/*
 * Covers DatingActivity, where a signed-in user publishes or edits a dating post, end to end
 * against the stub server. Each test signs in first, because the screen prefills from the saved
 * session, and waits for the progress dialog to close before acting. The first test sets gender
 * and age through their dialogs, adds an album photo and checks both the stored post and its
 * listing. The second walks the validation messages in the order the checks run. The third checks
 * the redirect when a post already exists, then the editor's backfill and save.
 */
package com.callaza

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.callaza.widget.AnimatedInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DatingActivityTest : AppTest() {
    /**
     * Reads an EditText's current text, used for both prefilled and typed fields.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<EditText>(id).text.toString()

    @Test
    fun prefillsProfileAndPublishesDatingPostWithPhoto() {
        val user = signIn()
        val activity = launch<DatingActivity>().get()
        // The name comes from the session user, and a fresh account's gender field starts as male.
        assertEquals(user.nickName to "男", text(activity, R.id.et_name) to text(activity, R.id.et_gender))
        // The screen loads any existing post while the progress dialog shows; acting before it
        // closes could race with that load.
        waitFor("detail") { !activity.mProgressDialog.isShowing }

        activity.findViewById<EditText>(R.id.et_gender).performClick()
        val gender = ShadowDialog.getLatestDialog() as AlertDialog
        // The gender dialog opens with the field's current value checked.
        assertTrue(gender.findViewById<RadioButton>(R.id.rb_male)!!.isChecked)
        gender.findViewById<RadioButton>(R.id.rb_female)!!.isChecked = true
        gender.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.findViewById<EditText>(R.id.et_age).performClick()
        val age = ShadowDialog.getLatestDialog() as AlertDialog
        // Sets the picker directly instead of scrolling it; the positive button copies the value
        // into the field.
        age.findViewById<NumberPicker>(R.id.picker_number)!!.value = 25
        age.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs work queued on the main looper by the dialogs before the fields are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("女" to "25", text(activity, R.id.et_gender) to text(activity, R.id.et_age))

        pickAlbumPhoto(activity)
        activity.fill(R.id.et_phone to "13500135000", R.id.et_wechat to "wx_lily", R.id.et_qq to "10001",
                R.id.et_desc to "喜欢爬山和摄影", R.id.et_expect to "周末一起出游")
        activity.findViewById<Button>(R.id.done_btn).performClick()

        // A successful publish finishes the screen and starts PendingActivity.
        waitFor("publish") { activity.isFinishing }
        assertEquals("发布成功", toast())
        assertEquals(PendingActivity::class.java.name, startedFrom(activity)!!.component!!.className)
        val post = api.getDatingInfoDetail(user.userToken).blockingFirst().data!!.single()
        // The female choice is stored as sex "1", and age and texts are stored as typed.
        assertEquals(listOf(user.nickName, "1", "25", "wx_lily", "10001", "喜欢爬山和摄影", "周末一起出游"),
                listOf(post.nickName, post.sex, post.age, post.wechat, post.qq, post.selfIntroduction, post.requirements))
        // The photo went to the stub server's upload, so its address starts with the server URL.
        assertTrue(post.imgUrl!!.startsWith(server.url()))
        // The post must also appear in the nearby listing for category 502 at these coordinates.
        assertTrue(api.getCallaZa("502", "39.908692", "116.397477").blockingFirst().data.any { it.id == post.id })
    }

    @Test
    fun checksFieldsWithTheirMessages() {
        signIn()
        val activity = launch<DatingActivity>().get()
        waitFor("detail") { !activity.mProgressDialog.isShowing }
        val done = activity.findViewById<Button>(R.id.done_btn)
        // A 10-digit phone fails the phone check. Name and gender are prefilled and age is filled
        // here, so earlier checks pass.
        activity.fill(R.id.et_age to "25", R.id.et_phone to "1350013500")
        done.performClick()
        assertEquals("手机号码不正确", activity.findViewById<AnimatedInputLayout>(R.id.til_phone).error)
        activity.fill(R.id.et_phone to "13500135000")
        done.performClick()
        assertEquals("请输入微信号", activity.findViewById<AnimatedInputLayout>(R.id.til_wechat).error)
        // 101 characters exceed the limit. The 100 tried next passes, so the limit of 100 is
        // inclusive.
        activity.fill(R.id.et_wechat to "wx", R.id.et_desc to "字".repeat(101))
        done.performClick()
        assertEquals("请将自我介绍字数限制100内", toast())
        activity.fill(R.id.et_desc to "字".repeat(100))
        done.performClick()
        assertEquals("请输入交友对象要求", toast())
        // No failed check finishes the screen.
        assertFalse(activity.isFinishing)

        // a photo that can't be compressed stops the publish with a message
        pickAlbumPhoto(activity, brokenPhoto())
        activity.fill(R.id.et_expect to "周末一起出游")
        done.performClick()
        waitFor("compression failure") { toast() == "图片压缩失败" }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun editorBackfillsTheStoredPost() {
        val user = signIn()
        // One uploaded photo, so the stored post holds a single image address.
        val photo = uploadPhotos(1)
        // Publishes through the API, bypassing the screen, so a post exists before any launch.
        api.publishDating(null, user.userToken, "小雨", "1", "28", "13400134000", "wx_rain", "", "爱读书",
                "真诚", photo, "39.908692", "116.397477").blockingFirst()
        val id = api.getDatingInfoDetail(user.userToken).blockingFirst().data!![0].id.toString()

        val plain = launch<DatingActivity>().get()
        // With a post already stored, a plain launch redirects instead of showing the form.
        waitFor("redirect") { plain.isFinishing }
        val pending = startedFrom(plain)!!
        // The redirect carries type 2 and the stored post's id as a string.
        assertEquals(2 to id, pending.getIntExtra("type", 0) to pending.getStringExtra("info_id"))

        // Built only up to create, so an album result can arrive before the editor starts and
        // loads the post.
        val controller = Robolectric.buildActivity(DatingActivity::class.java,
                Intent(app, DatingActivity::class.java).putExtra("isModify", true)).create()
        // a photo that comes back to a recreated editor before the post does is saved beside its photo
        shadowOf(controller.get()).callOnActivityResult(controller.get().REQUEST_CODE_ALBUM, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pngFile())))
        // The remaining lifecycle steps run after the early result, as on a recreated activity.
        val editor = controller.start().postCreate(null).resume().visible().get()
        waitFor("backfill") { text(editor, R.id.et_name) == "小雨" }
        assertEquals(listOf("女", "28", "13400134000", "wx_rain", "爱读书", "真诚"),
                listOf(R.id.et_gender, R.id.et_age, R.id.et_phone, R.id.et_wechat, R.id.et_desc, R.id.et_expect).map { text(editor, it) })
        // Three grid cells: the stored photo, the photo returned early and the trailing add cell.
        assertEquals(3, editor.findViewById<RecyclerView>(R.id.grid_recycler).adapter!!.itemCount)

        editor.fill(R.id.et_expect to "真诚，爱运动")
        editor.findViewById<Button>(R.id.done_btn).performClick()
        waitFor("save") { editor.isFinishing }
        assertEquals("修改成功", toast())
        val saved = api.getDatingInfoDetail(user.userToken, id).blockingFirst().data!!.single()
        // The stored photo stays first in the comma-separated list.
        assertEquals("真诚，爱运动" to photo, saved.requirements to saved.imgUrl!!.substringBefore(","))
        // The early photo is appended, which gives two addresses in all.
        assertEquals(2, saved.imgUrl!!.split(",").size)
    }
}
