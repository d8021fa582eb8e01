/*
 * Tests MyHistoryActivity, the list of posts the signed-in user has viewed. It covers a row's
 * author and text, opening DetailActivity, the placeholder when empty, pull-to-refresh, and paging
 * by 20 with a footer and a retried load-more. Posts come from another account and are recorded in
 * the viewer's history through addMyHistory.
 */
package com.callaza

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.sollevia.retrofitutilskt.parcelable.FootViewInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MyHistoryActivityTest : AppTest() {
    /** Publishes [n] business posts far from the map's default place and returns them, newest first. */
    private fun posts(author: UserInfoDataBean, n: Int): List<CallaZaDataBean> {
        repeat(n) {
            api.publishInfo(null, author.userToken, "李师傅", "13800000000", "足迹$it", null, "30.0", "100.0", "2", "201").blockingFirst()
        }
        return api.getMyPublishInfo(author.userToken, "1", "$n").blockingFirst().data
    }

    @Test
    fun listsViewedPostsAndOpensDetail() {
        val author = newAccount()
        val post = posts(author, 1)[0]
        val viewer = signIn()
        // The post counts as viewed once addMyHistory records it for the viewer's token.
        api.addMyHistory(post.id.toString(), 1, viewer.userToken).blockingFirst()
        val a = launch<MyHistoryActivity>().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)!!
        waitFor("row") { rv.childCount == 1 }
        assertEquals(author.nickName, rv.getChildAt(0).findViewById<TextView>(R.id.tv_author_name).text.toString())
        assertEquals("足迹0", rv.getChildAt(0).findViewById<TextView>(R.id.tv_info_desc).text.toString())
        rv.getChildAt(0).performClick()
        val started = startedFrom(a)!!
        assertEquals(DetailActivity::class.java.name, started.component!!.className)
        assertEquals(post.id, started.getParcelableExtra<CallaZaDataBean>("CallaZaDataBean")!!.id)
    }

    @Test
    fun emptyThenRefreshedThenSecondPage() {
        val all = posts(newAccount(), 22)
        val viewer = signIn()
        val a = launch<MyHistoryActivity>().get()
        // The viewer has no history yet, so the first load shows the placeholder.
        waitFor("placeholder") { a.findViewById<View>(R.id.placeholder)!!.visibility == View.VISIBLE }

        // Views are recorded oldest post first, and the later check expects the history in the
        // same newest-first order as all, so the last recorded view is listed first.
        all.reversed().forEach { api.addMyHistory(it.id.toString(), 1, viewer.userToken).blockingFirst() }
        pull(a.findViewById(R.id.refreshlayout)!!)
        // 22 entries: page 1 shows 20 plus the footer, and the placeholder is hidden again.
        waitFor("first page") { listItems(a).size == 21 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.placeholder)!!.visibility)
        assertTrue(listItems(a)[20] is FootViewInfo)

        failedLoadMore(a) // the failed page is asked for again
        scrollToEnd(a)
        waitFor("second page appended") { listItems(a).size == 22 && listItems(a).none { it is FootViewInfo } }
        // The order across both pages must match all exactly, so no entry is lost or repeated at
        // the page boundary.
        assertEquals(all.map { it.id }, listItems(a).map { (it as CallaZaDataBean).id })

        // after another refresh the second page loads again
        pull(a.findViewById(R.id.refreshlayout)!!)
        // Refreshing resets the list to page 1 with its footer, and the second page must load once
        // more.
        waitFor("first page again") { listItems(a).size == 21 }
        scrollToEnd(a)
        waitFor("second page after refresh") { listItems(a).size == 22 && listItems(a).none { it is FootViewInfo } }
    }
}
