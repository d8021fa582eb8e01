/*
 * Shows the signed-in user's own published entries in a paged list with pull-to-refresh, plus
 * edit, delete and add actions. onCreate wires the swipe-refresh and load-more delegates,
 * registers binders for entries and a footer, and requests page 1. A refresh, a load-more and a
 * refresh-list event on RxBus all go through getMyPublishInfo. A counter of in-flight list
 * requests, raised before each request and lowered after it ends, is what isLoading reports. Each
 * accepted page builds a new list from mTotalItems and hands it to the adapter, and a delete
 * removes its row from that same list by position.
 */
package com.callaza

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.ChangeStatusInfo
import com.sollevia.retrofitutilskt.parcelable.CommonResultInfo
import com.sollevia.retrofitutilskt.parcelable.FootViewInfo
import com.sollevia.retrofitutilskt.parcelable.CallaZa
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.common.Constant
import com.callaza.common.DensityUtil
import com.callaza.viewbinder.FootViewBinder
import com.callaza.viewbinder.PublishInfoItemViewBinder
import com.callaza.widget.CenteredToolbar
import com.callaza.widget.PlaceholderContainer
import com.callaza.widget.SpacingItemDecoration
import com.callaza.widget.refreshlayout.LoadMoreDelegate
import com.callaza.widget.refreshlayout.SwipeRefreshDelegate
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.concurrent.atomic.AtomicInteger
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class MyPublishInfoActivity : BaseActivity(), SwipeRefreshDelegate.OnSwipeRefreshListener, LoadMoreDelegate.LoadMoreSubject {

    val TAG: String = MyPublishInfoActivity::class.java.simpleName
    /**
     * Resolves to this activity, used as the Context and toast receiver inside listeners and
     * observers.
     */
    val instance: MyPublishInfoActivity by lazy { this }

    lateinit var mSwipeRefreshDelegate: SwipeRefreshDelegate
    lateinit var mLoadMoreDelegate: LoadMoreDelegate
    /**
     * Number of getMyPublishInfo requests still running; deleteProduct does not change it.
     */
    private lateinit var loadingCount: AtomicInteger

    /**
     * Read and written through the preference delegate under key userToken, with an empty string
     * as default, and sent with every list request.
     */
    var mUserToken: String by preference(instance, "userToken", "")
    private var mMultiTypeAdapter = MultiTypeAdapter()
    /**
     * The list the adapter shows: entries, followed by one FootViewInfo when the last page loaded
     * was full.
     */
    private var mTotalItems:Items = Items()
    /**
     * The page most recently requested, starting at 1.
     */
    private var mPageCount: Int = 1

    fun getLoadingStatus(): Boolean {
        return loadingCount.get() > 0
    }

    /**
     * Reports true while any list request is in flight, so it stays true until every started
     * request has ended.
     */
    override fun isLoading(): Boolean {
        return getLoadingStatus()
    }

    /**
     * A String event equal to Constant.refreshPublishListEvent reloads from page 1. Other strings are
     * ignored.
     */
    fun initEvent() {
        RxBus.getInstance().subscribeOn(String::class.java, bindToLifecycle(),
                object : Consumer<String> {
                    @Throws(Exception::class)
                    override fun accept(s: String) {
                        if (s == Constant.refreshPublishListEvent) {
                            onSwipeRefresh()
                        }
                    }
                }
        )
    }


    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_publish_info)

        val toolbar = findViewById<View>(R.id.toolbar) as CenteredToolbar
        val title = "我的商业信息"
        initToolbar(toolbar, title)

        mSwipeRefreshDelegate = SwipeRefreshDelegate(this)
        mLoadMoreDelegate = LoadMoreDelegate(this)
        // Created before initEvent and the first request, because both can reach
        // notifyLoadingStarted or isLoading.
        loadingCount = AtomicInteger(0)

        initEvent()

        val swipeRefreshLayout = findViewById<View>(R.id.refreshlayout) as SwipeRefreshLayout
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)

        val layoutManager = LinearLayoutManager(instance, LinearLayoutManager.VERTICAL, false)
        val recyclerView = findViewById<View>(R.id.recyclerview) as RecyclerView
        recyclerView.layoutManager = layoutManager


        findViewById<RecyclerView>(R.id.recyclerview).setHasFixedSize(true)

        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(SpacingItemDecoration(0, 0, 0, DensityUtil.dp2px(instance, 1F)))
        mSwipeRefreshDelegate.attach(instance, swipeRefreshLayout)
        mLoadMoreDelegate.attach(findViewById<View>(R.id.recyclerview) as RecyclerView)

        // type 1 edits the entry, type 2 deletes it
        mMultiTypeAdapter.register(CallaZaDataBean::class.java, PublishInfoItemViewBinder { type , infoBean, idx ->
            when(type) {
                1-> {
                    val intent = Intent(instance, PublishActivity::class.java)
                    val bundle = Bundle()
                    // The id goes to PublishActivity as a string extra, so it opens on the
                    // existing entry rather than a blank one.
                    bundle.putString("infoid", infoBean.id.toString())
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
                // idx is the adapter position of the clicked row, and deleteProduct uses it as an
                // index into mTotalItems.
                2->deleteProduct(infoBean.id.toString(), idx)
            }
        })

        mMultiTypeAdapter.register(FootViewInfo::class.java, FootViewBinder())

        findViewById<RecyclerView>(R.id.recyclerview).setAdapter(mMultiTypeAdapter)

        val fab = findViewById<View>(R.id.fab) as FloatingActionButton


        fab.setOnClickListener {
            startActivity(Intent(instance, PublishActivity::class.java))
        }

        // mPageCount is still 1 here, so the first screen is always page 1.
        getMyPublishInfo(mPageCount.toString())
    }


    /**
     * Only the toolbar home button is handled, by acting as back; any other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = false
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                result = true
            }
        }
        return result
    }

    fun notifyLoadingFinished() {
        loadingCount.decrementAndGet()
    }

    fun notifyLoadingStarted() {
        loadingCount.getAndIncrement()
    }


    override fun onLoadMore() {
        // The page number is raised before the request, so mPageCount already names the page being
        // loaded when onSuccess reads it. A failed request lowers it again.
        getMyPublishInfo((++mPageCount).toString())
    }

    /**
     * Load-more is re-enabled before the request, so a list that had reached its end can page
     * again after a refresh.
     */
    override fun onSwipeRefresh() {
        mPageCount = 1
        mLoadMoreDelegate.setHasMore(true)
        getMyPublishInfo(mPageCount.toString())
    }


    fun getMyPublishInfo(page: String) {
        notifyLoadingStarted()

        val call = NearbyApi.create(instance)
                .getMyPublishInfo(mUserToken, page)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doAfterTerminate(Action {
                    mSwipeRefreshDelegate.setRefresh(false)
                    // Runs once the request succeeds or fails, which both stops the spinner and
                    // balances the increment made in notifyLoadingStarted.
                    notifyLoadingFinished()
                })

        call.subscribe(object : ResponseObserver<CallaZa>() {

            override fun onSuccess(callaZa: CallaZa) {
                // A page that answers after a refresh has reset the counter is stale.
                if (Integer.parseInt(page) != mPageCount) return
                // A return code of 200 means success; any other code only shows the server's
                // message and leaves the list unchanged.
                if (callaZa.returnCode.toInt() == 200) {
                    // Only an empty first page shows the placeholder and hides the add button. An
                    // empty later page falls through to the else branch, adds nothing and turns
                    // off load-more because 0 is below 20.
                    if (callaZa.data.isNullOrEmpty() && Integer.parseInt(page) == 1) {
                        val mPlaceholder = findViewById<PlaceholderContainer>(R.id.placeholder)
                        mPlaceholder.setVisibility(View.VISIBLE)
                        findViewById<PlaceholderContainer>(R.id.placeholder).setTipsIconSize(545, 528)
                        findViewById<PlaceholderContainer>(R.id.placeholder).setTipsIcon(R.drawable.ic_no_data)
                        findViewById<PlaceholderContainer>(R.id.placeholder).setActionButton("添加我的商业信息", View.OnClickListener { startActivity(Intent(instance, PublishActivity::class.java)) })
                        val fab = findViewById<View>(R.id.fab) as FloatingActionButton
                        fab.setVisibility(View.GONE)

                    } else {

                        val mPlaceholder = findViewById<PlaceholderContainer>(R.id.placeholder)
                        // The add button is restored only when the placeholder had been showing,
                        // which is the state left by the empty-page branch.
                        if (mPlaceholder.getVisibility() == View.VISIBLE) {
                            mPlaceholder.setVisibility(View.GONE)
                            val fab = findViewById<View>(R.id.fab) as FloatingActionButton
                            fab.setVisibility(View.VISIBLE)
                        }

                        // page equals mPageCount here. A refresh starts from an empty list, and a
                        // later page copies the current one before extending it.
                        val totalItems = if(mPageCount > 1) {
                            Items(mTotalItems)
                        }else {
                            Items()
                        }
                        // drop the footer item left from the previous page
                        if(mPageCount > 1) {
                            // For example, page 1 with 20 entries leaves 21 items (20 plus the
                            // footer). Page 2 copies those 21, drops the footer to get 20, and
                            // adds 7 entries to reach 27.
                            totalItems.removeAt(totalItems.size - 1)
                        }
                        totalItems.addAll(callaZa.data.orEmpty())

                        // A page of 20 or more entries counts as full and keeps a footer for the
                        // next load-more. In the example, 7 entries is below 20, so no footer is
                        // added and load-more stops.
                        if(callaZa.data.orEmpty().size >= 20) {
                           totalItems.add(FootViewInfo())
                        }else {
                            mLoadMoreDelegate.setHasMore(false)
                        }
                        // The new list replaces the old one in full, and every row is redrawn.
                        mTotalItems = totalItems
                        mMultiTypeAdapter.setItems(mTotalItems)
                        mMultiTypeAdapter.notifyDataSetChanged()


                    }
                } else {
                    instance.toast(callaZa.message!!)
                }
            }

            override fun onFailure(responseException: HttpResponseException) {
                super.onFailure(responseException)
                // The failed page is asked for again by the next load-more.
                if (mPageCount > 1) mPageCount--
                instance.toast(responseException.message.toString())
            }
        })
    }




    /**
     * Deletes one entry on the server. It does not touch loadingCount, so a delete never blocks
     * load-more. On a 200 code it removes the row at the position given by the binder, then posts
     * a ChangeStatusInfo with the id on RxBus for any other subscriber.
     */
    fun deleteProduct(infoId: String, position: Int) {
        val call = NearbyApi.create(instance)
                .deleteMyPublishInfo(infoId)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doAfterTerminate(Action {})

        call.subscribe(object : ResponseObserver<CommonResultInfo>() {

            override fun onSuccess(commonResultInfo: CommonResultInfo) {
                if (commonResultInfo.returnCode.toInt() == 200) {
                    // mTotalItems is the list last passed to setItems, so removing from it and
                    // calling notifyItemRemoved keeps the adapter and its data at the same size.
                    mTotalItems.removeAt(position)
                    mMultiTypeAdapter.notifyItemRemoved(position)
                    // Only the id is posted, and only after the server has confirmed the delete.
                    RxBus.getInstance().post(ChangeStatusInfo(infoId))
                }else {
                    this@MyPublishInfoActivity.toast(commonResultInfo.message)
                }
            }

            override fun onFailure(responseException: HttpResponseException) {
                super.onFailure(responseException)
                // A failed delete leaves the row in place and only shows the error message.
                this@MyPublishInfoActivity.toast(responseException.message.toString())
            }
        })
    }
}
