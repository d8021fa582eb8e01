/*
 * Watches a RecyclerView's scrolling and asks the subject for the next page when the last item is
 * visible. attach adds the scroll listener. setHasMore(false) blocks further requests until it is
 * set true again.
 */
package com.callaza.widget.refreshlayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 上拉加载更多：列表滚到最后一项、当前没有请求在进行且还有更多数据时调用 onLoadMore。
 */
class LoadMoreDelegate(private val subject: LoadMoreSubject) {

    interface LoadMoreSubject {
        fun isLoading(): Boolean
        fun onLoadMore()
    }

    private var hasMore = true

    fun attach(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only a LinearLayoutManager, or a subclass such as GridLayoutManager, is handled;
                // with any other manager the listener does nothing.
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val itemCount = layoutManager.itemCount
                // The check runs on every scroll event while the condition holds: with 20 items it
                // fires whenever position 19 is visible. Only isLoading keeps one page from being
                // requested several times. An empty list (itemCount 0) never triggers.
                if (itemCount > 0 && layoutManager.findLastVisibleItemPosition() == itemCount - 1
                    && !subject.isLoading() && hasMore
                ) {
                    subject.onLoadMore()
                }
            }
        })
    }

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }
}
