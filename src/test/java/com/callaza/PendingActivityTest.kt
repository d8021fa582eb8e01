/*
 * Drives PendingActivity, the status screen for a post under review, against the server behind the
 * test's api client. pending opens the screen with a post type and id in its intent. takeOffline
 * presses the offline button, confirms the dialog and drains the main looper. Tests publish real
 * posts first, then check the screen text, the toast, that the screen finishes, and the post's
 * status and nearby listing through api. Other tests cover the refusal paths and the modify
 * button, which opens the editor that matches the type.
 */
package com.callaza

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PendingActivityTest : AppTest() {
    /**
     * The same coordinates are used to publish and to search nearby, so the published post is
     * within reach of the search.
     */
    private val lat = "39.908692"
    private val lng = "116.397477"

    /**
     * setup runs the full start lifecycle; infoId may be null, which puts a null info_id extra in
     * the intent.
     */
    private fun pending(type: Int, infoId: String?) = Robolectric.buildActivity(PendingActivity::class.java,
            Intent(app, PendingActivity::class.java).putExtra("type", type).putExtra("info_id", infoId)).setup().get()

    private fun takeOffline(activity: PendingActivity) {
        activity.findViewById<Button>(R.id.btn_off).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main looper's queued work so the confirm click's effects are done before the
        // test checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsPublishingStatusAndTakesBusinessPostOffline() {
        val user = signIn()
        // Publishes a business post for this user, so the screen below has a real post to take
        // offline.
        api.publishInfo(null, user.userToken, "赵老板", "13300133000", "水果批发", null, lat, lng, "3", "302").blockingFirst()
        val id = api.getMyPublishInfo(user.userToken, "1").blockingFirst().data[0].id
        // The post must first be listed nearby, so its absence at the end shows that taking it
        // offline removed it.
        assertTrue(api.getCallaZa(null, lat, lng).blockingFirst().data.any { it.id == id })

        // Type 3 is the business post; the modify test below maps it to PublishActivity.
        val activity = pending(3, id.toString())
        assertEquals("您的信息正在发布中...", activity.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("修改信息需要重新审核", activity.findViewById<TextView>(R.id.tv_desc).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_buttons).visibility)
        takeOffline(activity)

        waitFor("offline") { activity.isFinishing }
        assertEquals("您的信息已下架", toast())
        // After going offline the server reports status "2" for the post.
        assertEquals("2", api.getBusinessInfoDetail(user.userToken, id.toString()).blockingFirst().data!![0].status)
        assertFalse(api.getCallaZa(null, lat, lng).blockingFirst().data.any { it.id == id })
    }

    @Test
    fun takesResumeAndDatingOfflineThroughTheirOwnCalls() {
        val user = signIn()
        // One résumé and one dating post for the same user; the detail calls without an id return
        // that user's own entries.
        api.publishVitae(null, user.userToken, "周师傅", "0", "40", "13300133001", "", "木工", "长期", null, lat, lng, "41", "4103").blockingFirst()
        api.publishDating(null, user.userToken, "阿周", "0", "40", "13300133001", "wx_zhou", "", "钓鱼", "随缘", null, lat, lng).blockingFirst()
        val cv = api.getVitaeInfoDetail(user.userToken).blockingFirst().data!![0].id.toString()
        val dating = api.getDatingInfoDetail(user.userToken).blockingFirst().data!![0].id.toString()

        // Type 1 is the résumé screen and type 2 the dating screen, each with its own title and
        // toast.
        val resumeScreen = pending(1, cv)
        assertEquals("您的简历正在发布中...", resumeScreen.findViewById<TextView>(R.id.tv_title).text.toString())
        takeOffline(resumeScreen)
        waitFor("résumé offline") { resumeScreen.isFinishing }
        assertEquals("您的简历已下架", toast())
        assertEquals("2", api.getVitaeInfoDetail(user.userToken, cv).blockingFirst().data!![0].status)

        val datingScreen = pending(2, dating)
        takeOffline(datingScreen)
        waitFor("dating offline") { datingScreen.isFinishing }
        assertEquals("您的交友信息已下架", toast())
        assertEquals("2", api.getDatingInfoDetail(user.userToken, dating).blockingFirst().data!![0].status)
    }

    @Test
    fun refusesOfflineWithoutIdOrForAnUnknownPost() {
        signIn()
        // With no id, the offline click is refused at once with a toast, without the confirm
        // dialog being pressed.
        val noId = pending(3, null)
        noId.findViewById<Button>(R.id.btn_off).performClick()
        assertEquals("信息异常,暂时无法取消", toast())

        // An id the server does not know is answered with a refusal toast, and the screen stays
        // open.
        val unknown = pending(3, "999999")
        takeOffline(unknown)
        waitFor("refusal") { toast() == "信息不存在" }
        assertFalse(unknown.isFinishing)
    }

    @Test
    fun modifyOpensTheEditorOfEachTypeForChange() {
        signIn()
        // Post type to editor: 1 résumé, 2 dating, 3 business.
        for ((type, editor) in listOf(1 to VitaeActivity::class.java, 2 to DatingActivity::class.java, 3 to PublishActivity::class.java)) {
            // Id "42" only has to reach the next intent; the post is never loaded here.
            val activity = pending(type, "42")
            activity.findViewById<Button>(R.id.btn_modify).performClick()
            val next = startedFrom(activity)!!
            assertEquals(editor.name, next.component!!.className)
            assertTrue(next.getBooleanExtra("isModify", false))
            assertTrue(activity.isFinishing)
            // The infoid extra is checked only for the business editor.
            if (type == 3) assertEquals("42", next.getStringExtra("infoid"))
        }
    }
}
