/*
 * Shows a paged list of system messages fetched from NearbyApi with the user token. It supports
 * pull-to-refresh, scroll-to-load-more, and a tap that opens a detail screen for one message.
 * Refresh and load-more both end in getSystemMessage, which keys each request by pageCount and
 * counts in-flight requests in loadingCount. On success it rebuilds totalItems and hands it to the
 * MultiTypeAdapter: page 1 replaces the list, later pages append to a copy, and a trailing
 * FootViewInfo marks that more pages may follow. A String event on RxBus equal to
 * Constant.refreshMessageListEvent starts the same refresh as a swipe.
 */
package com.callaza

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.FootViewInfo
import com.sollevia.retrofitutilskt.parcelable.SystemMessageInfo
import com.sollevia.retrofitutilskt.parcelable.SystemMessageInfoDataBean
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.callaza.common.Constant
import com.callaza.common.DensityUtil
import com.callaza.viewbinder.FootViewBinder
import com.callaza.viewbinder.SystemMessageBinder
import com.callaza.widget.SpacingItemDecoration
import com.callaza.widget.refreshlayout.LoadMoreDelegate
import com.callaza.widget.refreshlayout.LoadMoreDelegate.LoadMoreSubject
import com.callaza.widget.refreshlayout.SwipeRefreshDelegate
import com.callaza.widget.refreshlayout.SwipeRefreshDelegate.OnSwipeRefreshListener
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.android.synthetic.main.activity_message.*
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class MessageActivity : BaseActivity(), OnSwipeRefreshListener, LoadMoreSubject {

    val TAG: String = MyHistoryActivity::class.java.simpleName

    val instance by lazy {
        this@MessageActivity
    }

    /**
     * Read and written through the preference delegate under key "userToken", and sent with every
     * page request.
     */
    var mUserToken: String by preference(instance, "userToken", "")//用户token
    lateinit var mSwipeRefreshDelegate: SwipeRefreshDelegate
    lateinit var mLoadMoreDelegate: LoadMoreDelegate
    /**
     * Counts page requests still in flight. It is raised before each request and lowered in
     * doAfterTerminate, so isLoading is true while any request is pending. It is only created in
     * onCreate, so nothing may query it before then.
     */
    private lateinit var loadingCount: AtomicInteger
    /**
     * Answers the load-more delegate, which receives this activity as its subject.
     */
    override fun isLoading(): Boolean {
        return getLoadingStatus()
    }


    private val multiTypeAdapter = MultiTypeAdapter()
    /**
     * The list currently shown by the adapter; each successful page builds a new Items and
     * replaces this reference.
     */
    private var totalItems = Items()

    private var pageCount = 1//分页加载的页数
    fun getLoadingStatus(): Boolean {
        return loadingCount.get() > 0
    }

    fun notifyLoadingFinished() {
        loadingCount.decrementAndGet()
    }

    fun notifyLoadingStarted() {
        loadingCount.getAndIncrement()
    }

    fun initEvent() {//初始化消息处理事件
        // The subscription is tied to the activity lifecycle through bindToLifecycle(), and any
        // string other than the refresh event is ignored.
        RxBus.getInstance()
                .subscribeOn(String::class.java, bindToLifecycle(), object : Consumer<String> {
                    override fun accept(t: String) {
                        when (t) {
                            Constant.refreshMessageListEvent -> onSwipeRefresh()
                            else -> {
                            }
                        }
                    }
                })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        initToolbar(toolbar, "系统消息")

        // The delegates and the counter are created before initEvent because a refresh event
        // reaches onSwipeRefresh, which uses both.
        mSwipeRefreshDelegate = SwipeRefreshDelegate(this)
        mLoadMoreDelegate = LoadMoreDelegate(this)
        loadingCount = AtomicInteger(0)
        initEvent()

        refreshlayout.setColorSchemeResources(R.color.colorAccent)//设置下拉刷新的按钮的颜色
        val layoutManager = LinearLayoutManager(instance, LinearLayoutManager.VERTICAL, false)
        recyclerview.layoutManager = layoutManager
        recyclerview.setHasFixedSize(true)

        recyclerview.run {
            addItemDecoration(
                    SpacingItemDecoration(
                            0, 0,
                            0, DensityUtil.dp2px(instance, 1f)))
        }

        mSwipeRefreshDelegate.attach(instance, refreshlayout)
        mLoadMoreDelegate.attach(recyclerview)


        // The binder's click callback receives the tapped SystemMessageInfoDataBean and passes it
        // to the detail screen as the Parcelable extra "messageInfo".
        multiTypeAdapter.register(SystemMessageInfoDataBean::class.java, SystemMessageBinder({

            val intent = Intent(instance, MessageDetailActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("messageInfo", it)
            intent.putExtras(bundle)
            startActivity(intent)


        }))//对整个数据用一个adapter[MultiTypeAdapter]处理了之后,每一组数据需要定义自己的binder来处理

        // The footer row type, placed at the end of the list after a full page.
        multiTypeAdapter.register(FootViewInfo::class.java, FootViewBinder())

        recyclerview.adapter = multiTypeAdapter

        // The first load starts only after the adapter and both delegates are attached, with
        // pageCount still at 1.
        getSystemMessage(pageCount.toString())


    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Only the toolbar's home button is handled; every other item returns false.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }

    override fun onLoadMore() {

        // The page number goes up before the request is sent and back down if it fails; page
        // numbering starts at 1.
        getSystemMessage((++pageCount).toString())
    }

    override fun onSwipeRefresh() {//数据刷新流程为清空原数据,然后重新构建数据源,导入数据,更新适配器.

        // Reset before the request, so a late answer for an older page fails the page check in
        // onSuccess and is dropped. Load-more is also switched back on.
        pageCount = 1
        mLoadMoreDelegate.setHasMore(true)
        getSystemMessage(pageCount.toString())


    }

    fun getSystemMessage(page: String) {

        // Each increment is paired with the decrement in doAfterTerminate, which runs after
        // success and failure alike.
        notifyLoadingStarted()
        NearbyApi.create(instance)
                .getSystemMessage(mUserToken, page)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doAfterTerminate(Action {
                    // Stops the swipe spinner however the request ended.
                    mSwipeRefreshDelegate.setRefresh(false)
                    notifyLoadingFinished()

                })
                .subscribe(object : ResponseObserver<SystemMessageInfo>() {
                    override fun onSuccess(systemMessageInfo: SystemMessageInfo) {
                        // A page that answers after a refresh has reset the counter is stale.
                        if (page.toInt() != pageCount) return

                        // For any other return code the server message is shown as a toast and the
                        // list stays as it was.
                        if (systemMessageInfo.returnCode.toInt() == 200) {
                            /**
                             * 特别注意,在采用MultiTypeAdapter中,先在Item中生成数置数据List(items),然后将这个List给adapter进行刷新上拉
                             *数据,下拉数据处理
                             * 而数据源也只能是List类型,且进行数据操作修改后,需要调用adapter的notifyDataSetChanged()方法更新适配器
                             */
                            if ((systemMessageInfo.data == null || systemMessageInfo.data.isEmpty()) && pageCount == 1) {//如果返回list为空


                                // An empty first page shows the placeholder; an empty later page
                                // falls through, drops the footer and turns load-more off.
                                placeholder.visibility = View.VISIBLE
                                placeholder.setTipsIconSize(545, 528)
                                placeholder.setTipsIcon(R.drawable.ic_no_data)
                            } else {
                                if (placeholder.visibility == View.VISIBLE) {//如果页面为占位符页面
                                    placeholder.visibility = View.GONE

                                }

                                // Later pages start from a copy of totalItems, whose last entry is
                                // taken to be the previous footer and removed, so at most one
                                // footer ends the list. Example: 20 messages plus a footer is 21
                                // entries; page 2 returns 7, removing the footer gives 20 and
                                // appending gives 27. Since 7 is below 20, no footer is added and
                                // load-more is turned off.
                                val items = if (pageCount > 1) Items(totalItems) else Items()
                                if (pageCount > 1) {
                                    items.removeAt(items.size - 1)//删除Foot数据
                                }
                                items.addAll(systemMessageInfo.data.orEmpty())

                                //向底部添加FootViewInfo类型的数据,用于将footView显示
                                if (systemMessageInfo.data.orEmpty().size >= 20) {
                                    items.add(FootViewInfo())
                                } else {
                                    mLoadMoreDelegate.setHasMore(false)//如果返回信息没有达到分页的条件,将加载更多状态设置为false
                                }

                                totalItems = items

                                // The whole list is redrawn after the new Items is set.
                                multiTypeAdapter.setItems(totalItems)
                                multiTypeAdapter.notifyDataSetChanged()

                            }
                        } else {
                            instance.toast(systemMessageInfo.message!!)
                        }

                    }

                    // The list is not touched on failure. pageCount is stepped back only above 1,
                    // so it never drops below the first page.
                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        // The failed page is asked for again by the next load-more.
                        if (pageCount > 1) pageCount--
                        instance.toast(responseException.message.toString())
                    }
                })


    }


}
