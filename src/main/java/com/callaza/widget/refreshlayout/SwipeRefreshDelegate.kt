/*
 * Connects a SwipeRefreshLayout to the listener. attach stores the layout and routes the pull
 * gesture to onSwipeRefresh, and setRefresh shows or hides the spinner.
 */
package com.callaza.widget.refreshlayout

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * 下拉刷新：把 SwipeRefreshLayout 的下拉交给 OnSwipeRefreshListener，setRefresh 控制刷新圈的显示。
 */
class SwipeRefreshDelegate(private val listener: OnSwipeRefreshListener) {

    interface OnSwipeRefreshListener {
        fun onSwipeRefresh()
    }

    private var refreshLayout: SwipeRefreshLayout? = null

    fun attach(context: Context, swipeRefreshLayout: SwipeRefreshLayout) {
        refreshLayout = swipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener { listener.onSwipeRefresh() }
    }

    fun setRefresh(refreshing: Boolean) {
        // Before attach the layout is null, so the call is ignored.
        refreshLayout?.isRefreshing = refreshing
    }
}
