/*
 * Exercises PublishActivity, the business post editor: category picking, up to three photos, field
 * checks in order, and editing an existing post. items reads the photo grid's MultiTypeAdapter
 * list, where an AddImageIconInfo cell is the add button shown while fewer than three photos are
 * held. Successful publishes are checked through api: where the post shows up, its category codes
 * and its image URLs. The edit test also covers the redirect to PendingActivity when opened
 * without isModify, and a photo result that arrives before the screen has started.
 */
package com.callaza

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.callaza.widget.AnimatedInputLayout
import com.sollevia.retrofitutilskt.parcelable.AddImageIconInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PublishActivityTest : AppTest() {
    /**
     * Photos plus, while there is room, one trailing AddImageIconInfo cell.
     */
    private fun items(activity: Activity) = (activity.findViewById<RecyclerView>(R.id.grid_recycler).adapter as me.drakeet.multitype.MultiTypeAdapter).items

    private fun pickCategory(activity: PublishActivity, first: Int, second: Int) {
        // Reading mCategoryPicker fails until the categories have loaded, so the wait repeats
        // until the read succeeds.
        waitFor("categories") { runCatching { activity.mCategoryPicker }.isSuccess }
        // Picks the parent at index first and the child at index second.
        activity.pickType(first, second)
    }

    private fun fill(activity: Activity, name: String, phone: String, desc: String) {
        activity.findViewById<EditText>(R.id.et_name).setText(name)
        activity.findViewById<EditText>(R.id.et_phone).setText(phone)
        activity.findViewById<EditText>(R.id.et_desc).setText(desc)
    }

    @Test
    fun publishesPostWithPhotoThatAppearsNearbyAndInMyPosts() {
        val user = signIn()
        val activity = launch<PublishActivity>().get()
        // Index pair (1, 0) shows as "商家店铺-餐饮美食" and is sent as parent "3", child "301", as the
        // asserts below show.
        pickCategory(activity, 1, 0)
        assertEquals("商家店铺-餐饮美食", activity.findViewById<EditText>(R.id.et_type).text.toString())
        pickAlbumPhoto(activity)
        // A phone number typed with spaces is accepted.
        fill(activity, "王先生", "138 0013 8000", "新开面馆，欢迎光临")
        activity.findViewById<Button>(R.id.done_btn).performClick()

        waitFor("publish") { activity.isFinishing }
        assertEquals("发布成功", toast())
        // A successful publish opens the pending status screen.
        assertEquals(PendingActivity::class.java.name, startedFrom(activity)!!.component!!.className)
        // single requires exactly one nearby post with this text.
        val nearby = api.getCallaZa(null, "39.908692", "116.397477").blockingFirst().data.single { it.details == "新开面馆，欢迎光临" }
        assertEquals("3" to "301", nearby.proParentCategory to nearby.proSubCategory)
        // One photo gives one image URL, and it is served from the test server.
        assertEquals(1, nearby.imgUrl!!.split(",").size)
        assertTrue(nearby.imgUrl!!.startsWith(server.url()))
        val mine = api.getMyPublishInfo(user.userToken, "1").blockingFirst().data
        // The new post is the only entry in this user's posts.
        assertEquals(listOf(nearby.id), mine.map { it.id })
    }

    @Test
    fun keepsAtMostThreePhotosPreviewsAndBringsTheAddCellBackOnDelete() {
        signIn()
        val activity = launch<PublishActivity>().get()
        // a photo that comes back to a screen recreated meanwhile (without its picture sheet) is taken
        shadowOf(activity).callOnActivityResult(activity.REQUEST_CODE_ALBUM, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pngFile())))
        assertEquals(2, items(activity).size)
        // Two more photos make three; the add cell is dropped, so the list stays at 3.
        repeat(2) { pickAlbumPhoto(activity) }
        assertEquals(3, items(activity).size)
        assertFalse(items(activity).any { it is AddImageIconInfo })

        val grid = activity.findViewById<RecyclerView>(R.id.grid_recycler)
        // The cell at position 2 may not be bound yet, so the test waits for its view holder.
        waitFor("grid") { grid.findViewHolderForAdapterPosition(2) != null }
        // Tapping the third photo opens a preview of all 3 photos at index 2.
        grid.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<android.view.View>(R.id.iv_image).performClick()
        val preview = ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as androidx.viewpager.widget.ViewPager
        assertEquals(3 to 2, preview.adapter!!.count to preview.currentItem)
        ShadowDialog.getLatestDialog().dismiss()
        // Deleting the second photo leaves two photos, and the add cell returns at the end, so the
        // list is again 3 items.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.iv_delete).performClick()
        assertEquals(3, items(activity).size)
        assertTrue(items(activity).last() is AddImageIconInfo)
    }

    @Test
    fun parentTypeWithoutChildrenPublishesNoChildType() {
        val user = signIn()
        val activity = launch<PublishActivity>().get()
        pickCategory(activity, 1, 0)
        // The one-argument pickType chooses a parent that has no children, replacing the earlier
        // choice; only the parent name is shown.
        activity.pickType(2)
        assertEquals("其他", activity.findViewById<EditText>(R.id.et_type).text.toString())
        fill(activity, "王先生", "13800138000", "旧书转让")
        activity.findViewById<Button>(R.id.done_btn).performClick()
        waitFor("publish") { activity.isFinishing }
        val post = api.getMyPublishInfo(user.userToken, "1").blockingFirst().data.single()
        // Parent index 2 is sent as "12", and the child category stays null.
        assertEquals("12" to null, post.proParentCategory to post.proSubCategory)
    }

    @Test
    fun checksFieldsInOrderWithTheirMessages() {
        signIn()
        val activity = launch<PublishActivity>().get()
        val done = activity.findViewById<Button>(R.id.done_btn)
        done.performClick()
        assertEquals("请输入联系人称呼", activity.findViewById<AnimatedInputLayout>(R.id.til_name).error)
        // "12345" is too short to pass the phone check.
        fill(activity, "王先生", "12345", "")
        done.performClick()
        assertEquals("手机号码不正确", activity.findViewById<AnimatedInputLayout>(R.id.til_phone).error)
        fill(activity, "王先生", "13800138000", "")
        done.performClick()
        assertEquals("请输入商业信息", toast())
        // 41 characters is refused and exactly 40 passes, so the next click reaches the category
        // check.
        fill(activity, "王先生", "13800138000", "字".repeat(41))
        done.performClick()
        assertEquals("请将商业信息字数限制到40内", toast())
        fill(activity, "王先生", "13800138000", "字".repeat(40))
        done.performClick()
        assertEquals("请选择商业类型", toast())
        // Every refusal keeps the editor open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun editorBackfillsAnExistingPostAndSavesTheChange() {
        val user = signIn()
        // uploadPhotos returns the stored URLs joined by commas; they are split that way below.
        val photos = uploadPhotos(3)
        // Category "2"/"201" is the one the editor shows below as "生活服务-家政保洁".
        api.publishInfo(null, user.userToken, "李女士", "13900139000", "保洁上门", photos,
                "39.908692", "116.397477", "2", "201").blockingFirst()
        val id = api.getMyPublishInfo(user.userToken, "1").blockingFirst().data[0].id.toString()

        // Opened without isModify, a published post (status 1) redirects to its status screen.
        val plain = Robolectric.buildActivity(PublishActivity::class.java, Intent(app, PublishActivity::class.java).putExtra("infoid", id)).setup().get()
        // The redirect happens after the post has loaded, so the test waits for the finish.
        waitFor("redirect") { plain.isFinishing }
        val pending = startedFrom(plain)!!
        assertEquals(PendingActivity::class.java.name, pending.component!!.className)
        // The redirect carries type 3 and the post id as info_id.
        assertEquals(3 to id, pending.getIntExtra("type", 0) to pending.getStringExtra("info_id"))

        val editor = Robolectric.buildActivity(PublishActivity::class.java,
                Intent(app, PublishActivity::class.java).putExtra("infoid", id).putExtra("isModify", true)).setup().get()
        // Backfill arrives after a server call, so the test waits until the name field is filled.
        waitFor("backfill") { editor.findViewById<EditText>(R.id.et_name).text.isNotEmpty() }
        assertEquals("生活服务-家政保洁", editor.findViewById<EditText>(R.id.et_type).text.toString())
        assertEquals("13900139000", editor.findViewById<EditText>(R.id.et_phone).text.toString())
        assertEquals("保洁上门", editor.findViewById<EditText>(R.id.et_desc).text.toString())
        // Three stored photos fill the grid, so no add cell is shown.
        assertEquals(3, items(editor).size)

        editor.findViewById<EditText>(R.id.et_desc).setText("保洁上门，周末无休")
        editor.findViewById<Button>(R.id.done_btn).performClick()
        waitFor("save") { editor.isFinishing }
        assertEquals("修改成功", toast())
        val saved = api.getBusinessInfoDetail(user.userToken, id).blockingFirst().data!!.single()
        // Only the text changed; the image URLs are saved exactly as they were.
        assertEquals("保洁上门，周末无休" to photos, saved.details to saved.imgUrl)
        // Saving an edit updates the post in place and adds no second post.
        assertEquals(1, api.getMyPublishInfo(user.userToken, "1").blockingFirst().data.size)

        // A photo that comes back to a recreated editor before the post does takes the first place;
        // two stored photos follow it and all three are saved.
        val recreated = Robolectric.buildActivity(PublishActivity::class.java,
                Intent(app, PublishActivity::class.java).putExtra("infoid", id).putExtra("isModify", true)).create()
        shadowOf(recreated.get()).callOnActivityResult(editor.REQUEST_CODE_ALBUM, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pngFile())))
        // The rest of the lifecycle runs only after the result has been handled.
        val again = recreated.start().postCreate(null).resume().visible().get()
        waitFor("backfill") { again.findViewById<EditText>(R.id.et_name).text.isNotEmpty() }
        again.findViewById<Button>(R.id.done_btn).performClick()
        waitFor("save") { again.isFinishing }
        // The saved imgUrl is a comma-joined list, split here to count and compare its entries.
        val urls = api.getBusinessInfoDetail(user.userToken, id).blockingFirst().data!!.single().imgUrl!!.split(",")
        assertEquals(photos.split(",").take(2), urls.take(2))
        assertEquals(3, urls.size)
    }
}
