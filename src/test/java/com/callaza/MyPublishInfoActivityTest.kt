/*
 * Tests MyPublishInfoActivity, the signed-in user's own posts: rows with author, text and status,
 * editing through PublishActivity with an infoid extra, and deleting from the row's menu. It also
 * covers the placeholder with its add button, reloading on the RxBus refreshPublishListEvent, and
 * paging by 20. mine reads the server's first page, so the list can be compared with stored data.
 */
package com.callaza

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.callaza.common.Constant
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.sollevia.retrofitutilskt.parcelable.FootViewInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import com.sollevia.retrofitutilskt.rxbus.RxBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class MyPublishInfoActivityTest : AppTest() {
    private fun publish(user: UserInfoDataBean, details: String) = api.publishInfo(null, user.userToken, "赵老板", "13800000000",
            details, null, "30.0", "100.0", "3", "301").blockingFirst()

    private fun mine(user: UserInfoDataBean) = api.getMyPublishInfo(user.userToken, "1").blockingFirst().data

    @Test
    fun listsEditsAndDeletesMyPosts() {
        val user = signIn()
        publish(user, "旧店")
        publish(user, "新店")
        val a = launch<MyPublishInfoActivity>().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)!!
        // Newest first: the later post, 新店, is row 0, and its status shows as 发布中.
        waitFor("rows") { rv.childCount == 2 }
        val row = rv.getChildAt(0)
        assertEquals("赵老板", row.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("新店", row.findViewById<TextView>(R.id.tv_desc).text.toString())
        assertEquals("发布中", row.findViewById<TextView>(R.id.tv_status).text.toString())

        row.findViewById<View>(R.id.item_main).performClick()
        val edit = startedFrom(a)!!
        assertEquals(PublishActivity::class.java.name, edit.component!!.className)
        // Editing passes the post's id as the infoid string; adding a post passes no infoid.
        assertEquals(mine(user)[0].id.toString(), edit.getStringExtra("infoid"))

        // the swiped-open menu deletes the second row only
        rv.getChildAt(1).findViewById<View>(R.id.item_menu).performClick()
        // Deleting row 1 removes 旧店 from both the list and the server.
        waitFor("deleted") { listItems(a).size == 1 }
        assertEquals("新店", (listItems(a)[0] as CallaZaDataBean).details)
        assertEquals(listOf("新店"), mine(user).map { it.details })

        a.findViewById<View>(R.id.fab)!!.performClick()
        val add = startedFrom(a)!!
        assertEquals(PublishActivity::class.java.name, add.component!!.className)
        assertNull(add.getStringExtra("infoid"))
    }

    @Test
    fun emptyStateActionThenPagedList() {
        val user = signIn()
        val a = launch<MyPublishInfoActivity>().get()
        val placeholder = a.findViewById<ViewGroup>(R.id.placeholder)!!
        waitFor("placeholder") { placeholder.visibility == View.VISIBLE }
        // With no posts, the fab is hidden and the placeholder's single button offers the add
        // action.
        assertEquals(View.GONE, a.findViewById<View>(R.id.fab)!!.visibility)
        val action = (0 until placeholder.childCount).map { placeholder.getChildAt(it) }.filterIsInstance<Button>().single()
        assertEquals("添加我的商业信息", action.text.toString())
        action.performClick()
        assertEquals(PublishActivity::class.java.name, startedFrom(a)!!.component!!.className)

        // a publish elsewhere posts the refresh event; 21 posts make a page of 20 plus a second page
        repeat(21) { publish(user, "店$it") }
        // The event makes the activity reload page 1: 店20 down to 店1, then the footer at index 20.
        RxBus.getInstance().post(Constant.refreshPublishListEvent)
        waitFor("first page") { listItems(a).size == 21 && listItems(a)[20] is FootViewInfo }
        assertEquals(View.GONE, placeholder.visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fab)!!.visibility)
        failedLoadMore(a) // the failed page is asked for again
        scrollToEnd(a)
        waitFor("second page appended") { listItems(a).size == 21 && listItems(a)[20] is CallaZaDataBean }
        // The second page holds only the oldest post, 店0, which takes the footer's place.
        assertEquals("店0", (listItems(a)[20] as CallaZaDataBean).details)
        assertFalse(listItems(a).any { it is FootViewInfo })

        // after another refresh the second page loads again
        RxBus.getInstance().post(Constant.refreshPublishListEvent)
        // Another event resets the list to page 1 with its footer, and the second page must load
        // again.
        waitFor("first page again") { listItems(a)[20] is FootViewInfo }
        scrollToEnd(a)
        waitFor("second page after refresh") { listItems(a).size == 21 && listItems(a)[20] is CallaZaDataBean }
    }
}
