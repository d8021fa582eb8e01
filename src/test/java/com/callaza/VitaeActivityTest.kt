/*
 * Covers the résumé screen: publishing a new résumé, field validation, and reopening a stored one
 * for editing. The publish scenario waits for the category picker, picks a type, and sets gender
 * and age through their dialogs. It then attaches an album photo and checks the stored résumé both
 * by detail lookup and through a nearby search in category "42". Validation fills one more field
 * after each message. The editor scenario seeds a résumé through the API and shows that a plain
 * launch redirects. It then builds the editor step by step, so that an early type tap and a photo
 * result arrive before loading ends.
 */
package com.callaza

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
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

class VitaeActivityTest : AppTest() {
    @Test
    fun publishesResumeWithTypeAgeGenderAndPhoto() {
        val user = signIn()
        val activity = launch<VitaeActivity>().get()
        // Reading mCategoryPicker throws while it is still unset, so a successful read is the
        // signal that the categories have arrived.
        waitFor("categories") { runCatching { activity.mCategoryPicker }.isSuccess }
        // Parent 1, child 2 shows as the joined text and is saved as the category codes "42" and
        // "4203", which are checked after publishing.
        activity.pickType(1, 2)
        assertEquals("服务业-保姆", activity.findViewById<EditText>(R.id.et_type).text.toString())

        activity.findViewById<EditText>(R.id.et_gender).performClick()
        val gender = ShadowDialog.getLatestDialog() as AlertDialog
        gender.findViewById<RadioButton>(R.id.rb_female)!!.isChecked = true
        gender.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.et_age).performClick()
        val age = ShadowDialog.getLatestDialog() as AlertDialog
        // The NumberPicker value is set directly; the positive button then takes it as the age.
        age.findViewById<NumberPicker>(R.id.picker_number)!!.value = 30
        age.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("女" to "30", activity.findViewById<EditText>(R.id.et_gender).text.toString() to activity.findViewById<EditText>(R.id.et_age).text.toString())

        pickAlbumPhoto(activity)
        activity.fill(R.id.et_name to "张阿姨", R.id.et_phone to "13700137000", R.id.et_certificate to "育婴师",
                R.id.et_desc to "十年家政经验", R.id.et_expect to "住家保姆")
        activity.findViewById<Button>(R.id.done_btn).performClick()

        waitFor("publish") { activity.isFinishing }
        assertEquals("发布成功", alertText())
        assertEquals(PendingActivity::class.java.name, startedFrom(activity)!!.component!!.className)
        val cv = api.getVitaeInfoDetail(user.userToken).blockingFirst().data!!.single()
        // The fields are compared as one list, so a mismatch shows every value at once; sex "1" is
        // the female button picked above.
        assertEquals(listOf("张阿姨", "1", "30", "十年家政经验", "住家保姆", "42", "4203"),
                listOf(cv.name, cv.sex, cv.age, cv.occupation, cv.requirements, cv.proParentCategory, cv.proSubCategory))
        assertTrue(cv.imgUrl!!.startsWith(server.url()))
        // The search must return the new résumé for parent category "42" at the given latitude and
        // longitude.
        assertTrue(api.getCallaZa("42", "39.908692", "116.397477").blockingFirst().data.any { it.id == cv.id })
    }

    @Test
    fun checksFieldsWithTheirMessages() {
        signIn()
        val activity = launch<VitaeActivity>().get()
        val done = activity.findViewById<Button>(R.id.done_btn)
        done.performClick()
        // The missing-name error appears on the input layout, while the later messages are read as
        // alert text.
        assertEquals("请输入姓名", activity.findViewById<AnimatedInputLayout>(R.id.til_name).error)
        activity.fill(R.id.et_name to "张阿姨", R.id.et_gender to "女", R.id.et_age to "30", R.id.et_phone to "13700137000")
        done.performClick()
        assertEquals("请输入职业经历", alertText())
        // 61 characters is one over the limit, and the 60 in the next fill passes, so the boundary
        // is exactly 60.
        activity.fill(R.id.et_desc to "字".repeat(61))
        done.performClick()
        assertEquals("请将职业经历字数限制在60内", alertText())
        activity.fill(R.id.et_desc to "字".repeat(60), R.id.et_expect to "住家保姆")
        // a parent type without children can't be picked
        waitFor("categories") { runCatching { activity.mCategoryPicker }.isSuccess }
        activity.pickType(3)
        assertEquals("", activity.findViewById<EditText>(R.id.et_type).text.toString())
        done.performClick()
        assertEquals("请选择职位类型", alertText())
        assertFalse(activity.isFinishing)

        // a photo that can't be compressed stops the publish with a message
        activity.pickType(0)
        pickAlbumPhoto(activity, brokenPhoto())
        done.performClick()
        waitFor("compression failure") { toast() == "图片压缩失败" }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun editorBackfillsTheStoredResume() {
        val user = signIn()
        val photo = uploadPhotos(1)
        // Seeded with sex "0" and categories "41"/"4101", which the editor must show below as "男"
        // and "技工-电工".
        api.publishVitae(null, user.userToken, "刘师傅", "0", "45", "13600136000", "电工证", "水电维修",
                "附近工地", photo, "39.908692", "116.397477", "41", "4101").blockingFirst()

        val plain = launch<VitaeActivity>().get()
        // With a résumé already stored, a plain launch finishes and forwards to the pending screen
        // with type 1 and the résumé's id.
        waitFor("redirect") { plain.isFinishing }
        val id = api.getVitaeInfoDetail(user.userToken).blockingFirst().data!![0].id.toString()
        val pending = startedFrom(plain)!!
        assertEquals(1 to id, pending.getIntExtra("type", 0) to pending.getStringExtra("info_id"))

        // The lifecycle is driven by hand, so the type tap and the album result happen after
        // create but before start and resume.
        val controller = Robolectric.buildActivity(VitaeActivity::class.java,
                Intent(app, VitaeActivity::class.java).putExtra("isModify", true)).create()
        val editor = controller.get()
        editor.findViewById<EditText>(R.id.et_type).performClick() // tapped before the categories came: they load twice
        // a photo that comes back to a recreated editor before the résumé does is saved beside its photo
        shadowOf(editor).callOnActivityResult(editor.REQUEST_CODE_ALBUM, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pngFile())))
        controller.start().postCreate(null).resume().visible()
        // Any showing dialog with an android.R.id.text1 view counts as the type picker having
        // opened despite the early tap.
        waitFor("picker") { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(android.R.id.text1) != null } }
        Thread.sleep(500)
        // Backfill counts as done only when the name is filled and the progress dialog is closed.
        waitFor("backfill") { editor.findViewById<EditText>(R.id.et_name).text.isNotEmpty() && !editor.mProgressDialog.isShowing }
        assertEquals(listOf("技工-电工", "男", "45", "电工证", "水电维修", "附近工地"),
                listOf(R.id.et_type, R.id.et_gender, R.id.et_age, R.id.et_certificate, R.id.et_desc, R.id.et_expect)
                        .map { editor.findViewById<EditText>(it).text.toString() })
        // The grid shows 3 items, while 2 images are saved below: the stored photo and the early
        // album photo.
        assertEquals(3, editor.findViewById<RecyclerView>(R.id.grid_recycler).adapter!!.itemCount)

        editor.fill(R.id.et_expect to "夜班也可")
        editor.findViewById<Button>(R.id.done_btn).performClick()
        waitFor("save") { editor.isFinishing }
        assertEquals("修改成功", alertText())
        val saved = api.getVitaeInfoDetail(user.userToken, id).blockingFirst().data!!.single()
        // The seeded photo URL stays first in the comma-joined imgUrl, and the early album photo
        // is saved as a second entry.
        assertEquals("夜班也可" to photo, saved.requirements to saved.imgUrl!!.substringBefore(","))
        assertEquals(2, saved.imgUrl!!.split(",").size)
    }
}
