/*
 * Tests the system-message list in MessageActivity: rows with an unread marker that open
 * MessageDetailActivity, and paging by 20 with a FootViewInfo footer as the last item. It also
 * covers a load-more that fails and is retried, pull-to-refresh, and the empty placeholder.
 * Messages come from publishing posts, one message each, so each test controls the count exactly.
 */
package com.callaza

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollevia.retrofitutilskt.parcelable.FootViewInfo
import com.sollevia.retrofitutilskt.parcelable.SystemMessageInfoDataBean
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageActivityTest : AppTest() {
    /** Each publish (and each edit) gives its author one system message. */
    private fun publish(user: UserInfoDataBean, id: String? = null) = api.publishInfo(id, user.userToken, "王先生", "13800000000",
            "消息测试", null, "30.0", "100.0", "2", "201").blockingFirst()

    @Test
    fun listsMessagesAndOpensDetail() {
        val user = signIn()
        publish(user)
        val a = launch<MessageActivity>().get()
        waitFor("messages") { listItems(a).size == 1 }
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)!!
        waitFor("row") { rv.childCount == 1 }
        assertEquals("发布成功：商业信息", rv.getChildAt(0).findViewById<TextView>(R.id.tv_message_title).text.toString())
        // A fresh message shows the unread dot.
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById<View>(R.id.view_unread).visibility)
        rv.getChildAt(0).performClick()
        val started = startedFrom(a)!!
        assertEquals(MessageDetailActivity::class.java.name, started.component!!.className)
        val sent = started.getParcelableExtra<SystemMessageInfoDataBean>("messageInfo")!!
        // The intent carries the clicked row's bean, matched to the first list item by id.
        assertEquals((listItems(a)[0] as SystemMessageInfoDataBean).id, sent.id)
    }

    @Test
    fun pagesLoadMoreAndRefresh() {
        val user = signIn()
        repeat(21) { publish(user) }
        val a = launch<MessageActivity>().get()
        // 21 messages give a first page of 20 plus the footer: 21 items, with the footer at index
        // 20.
        waitFor("first page") { listItems(a).size == 21 }
        assertTrue(listItems(a)[20] is FootViewInfo)
        val firstId = (listItems(a)[0] as SystemMessageInfoDataBean).id
        failedLoadMore(a) // the failed page is asked for again
        scrollToEnd(a)
        // After the retried load-more, the 21st message replaces the footer: still 21 items, 21
        // distinct ids and the same first row, so the page was appended, not reloaded.
        waitFor("second page appended") { listItems(a).size == 21 && listItems(a)[20] is SystemMessageInfoDataBean }
        assertEquals(firstId, (listItems(a)[0] as SystemMessageInfoDataBean).id)
        assertEquals(21, listItems(a).map { (it as SystemMessageInfoDataBean).id }.toSet().size)

        // a pull to refresh reloads page 1: the newest message first, the footer back at 20, and the later page loads again
        publish(user)
        pull(a.findViewById(R.id.refreshlayout)!!)
        waitFor("refreshed") { (listItems(a)[0] as SystemMessageInfoDataBean).id != firstId }
        assertEquals(21, listItems(a).size)
        assertTrue(listItems(a)[20] is FootViewInfo)
        scrollToEnd(a)
        waitFor("second page after refresh") { listItems(a).size == 22 && listItems(a).none { it is FootViewInfo } }
    }

    @Test
    fun placeholderOnlyWhenThereAreNoMessages() {
        signIn()
        val empty = launch<MessageActivity>().get()
        // An account with no messages shows the placeholder.
        waitFor("placeholder") { empty.findViewById<View>(R.id.placeholder)!!.visibility == View.VISIBLE }

        // exactly one full page: the empty second page keeps the list and shows no placeholder
        val user = signIn()
        // With exactly 20 messages the first page still ends in a footer; the second page comes
        // back empty, so the footer goes, 20 items remain and the placeholder stays hidden.
        repeat(20) { publish(user) }
        val a = launch<MessageActivity>().get()
        waitFor("first page") { listItems(a).size == 21 }
        scrollToEnd(a)
        waitFor("empty second page") { listItems(a).size == 20 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.placeholder)!!.visibility)
    }
}
