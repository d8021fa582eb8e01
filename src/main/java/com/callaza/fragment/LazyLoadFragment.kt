/*
 * Base fragment that holds back its first data load until the fragment has a view and is visible
 * to the user, for pagers that report visibility through setUserVisibleHint. onLazyLoad runs once
 * per created instance, and onVisibilityChanged reports each switch between shown and hidden once
 * the view exists. Subclasses also get a loading counter and a transformer that ends Rx streams on
 * DESTROY.
 */
package com.callaza.fragment

import android.os.Bundle
import android.view.View
import com.trello.rxlifecycle2.LifecycleTransformer
import com.trello.rxlifecycle2.android.FragmentEvent
import com.trello.rxlifecycle2.components.support.RxFragment
import java.util.concurrent.atomic.AtomicInteger

//懒加载Fragment
open class LazyLoadFragment : RxFragment() {
    /**
     * True after onVisibilityChanged(true) with no matching false yet, so a hide is reported only
     * after a show.
     */
    private var isLoaded = false
    private var isRestoringView = false
    private var pendingFirstLoad = false
    private var rootView: View? = null
    private lateinit var loadingCount: AtomicInteger

    /**
     * Runs in both onCreate and onDestroy so a recreated instance lazy-loads again.
     */
    private fun resetState() {
        pendingFirstLoad = true
        isLoaded = false
        rootView = null
        isRestoringView = false
    }

    open fun onVisibilityChanged(visible: Boolean) {}

    open fun onLazyLoad() {}

    /**
     * Usable only after onCreate creates loadingCount.
     */
    open fun isLoading(): Boolean = loadingCount.get() > 0

    /**
     * Each call raises the count that isLoading reads.
     */
    protected fun beginLoading() {
        loadingCount.getAndIncrement()
    }

    /**
     * Streams composed with this transformer are disposed when the fragment reaches onDestroy.
     */
    fun <T> destroyDisposable(): LifecycleTransformer<T> = bindUntilEvent(FragmentEvent.DESTROY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resetState()
        loadingCount = AtomicInteger(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        resetState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only the first view after a reset is kept; if not yet visible, loading waits for
        // setUserVisibleHint.
        if (rootView == null) {
            rootView = view
            if (this.userVisibleHint) {
                if (this.pendingFirstLoad) {
                    onLazyLoad()
                    pendingFirstLoad = false
                }
                onVisibilityChanged(true)
                isLoaded = true
            }
        }
        // The super call receives the kept rootView instead of the new view only while
        // isRestoringView is set.
        var createdView = view
        if (isRestoringView) {
            createdView = rootView!!
        }
        super.onViewCreated(createdView, savedInstanceState)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Hints before the view exists are ignored; onLazyLoad runs once, before the first
        // onVisibilityChanged(true).
        if (rootView != null) {
            if (pendingFirstLoad && isVisibleToUser) {
                onLazyLoad()
                pendingFirstLoad = false
            }
            if (isVisibleToUser) {
                onVisibilityChanged(true)
                isLoaded = true
            } else if (isLoaded) {
                isLoaded = false
                onVisibilityChanged(false)
            }
        }
    }

}
