/*
 * Shows the user's history as a paged list of CallaZaDataBean rows, fetched with the stored
 * userToken. onCreate wires the RecyclerView, the pull-to-refresh and load-more delegates and the
 * adapter, then requests page 1. onSwipeRefresh resets to page 1, and onLoadMore advances
 * pageCount before it requests. Each successful response either replaces totalItems (page 1) or
 * extends a copy of it, and a FootViewInfo footer stays at the end only while the last page was
 * full. loadingCount counts the requests still in flight and backs isLoading.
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
import com.sollevia.retrofitutilskt.parcelable.CallaZa
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.common.DensityUtil
import com.callaza.viewbinder.FootViewBinder
import com.callaza.viewbinder.CallaZaViewBinder
import com.callaza.widget.SpacingItemDecoration
import com.callaza.widget.refreshlayout.LoadMoreDelegate
import com.callaza.widget.refreshlayout.SwipeRefreshDelegate
import kotlinx.android.synthetic.main.activity_history_list.*
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import java.util.concurrent.atomic.AtomicInteger

/*
 * 我的足迹页
 */

class MyHistoryActivity : BaseActivity(), SwipeRefreshDelegate.OnSwipeRefreshListener, LoadMoreDelegate.LoadMoreSubject {
    val TAG: String = MyHistoryActivity::class.java.simpleName
    val instance by lazy { this }
    //偏好设置中的userToken字段
    var mUserToken by preference(instance, "userToken", "")

    lateinit var mSwipeRefreshDelegate: SwipeRefreshDelegate

    lateinit var mLoadMoreDelegate: LoadMoreDelegate

    /**
     * Number of requests not yet terminated; raised in getMyHistory and lowered in its
     * doAfterTerminate. It is only set in onCreate, so reading it earlier throws.
     */
    private lateinit var loadingCount: AtomicInteger

    private val multiTypeAdapter = MultiTypeAdapter()

    /**
     * Every row now shown, ending with a FootViewInfo while more pages may follow; each successful
     * page builds a new list and assigns it here.
     */
    private var totalItems = Items()

    //Http请求控制变量：1、每页20条记录，初始化页数为1；2、加载更多时页数自增
    private var pageCount: Int = 1

    /**
     * True while at least one getMyHistory request has started but not yet terminated.
     */
    override fun isLoading(): Boolean {
        return getLoadingStatus()
    }

    fun notifyLoadingFinished() {
        loadingCount.decrementAndGet()
    }

    fun notifyLoadingStarted() {
        loadingCount.getAndIncrement()
    }

    fun getLoadingStatus(): Boolean {
        return loadingCount.get() > 0
    }

    /*
     * Activity的onCreate()方法，用于创建当前的视图
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_list)
        initToolbar(toolbar, "我的足迹")

        mSwipeRefreshDelegate = SwipeRefreshDelegate(this)
        mLoadMoreDelegate = LoadMoreDelegate(this)

        // Created before the getMyHistory call at the end of onCreate, which increments it.
        loadingCount = AtomicInteger(0)

        refreshlayout.setColorSchemeResources(R.color.colorAccent)

        //布局管理器：纵向滚动列表
        val layoutManager = LinearLayoutManager(instance, LinearLayoutManager.VERTICAL, false)

        recyclerview.layoutManager = layoutManager

        recyclerview.setHasFixedSize(true)
        //设置item之间的间隔
        recyclerview.addItemDecoration(SpacingItemDecoration(0, 0, 0, DensityUtil.dp2px(instance, 1F)))

        //下拉刷新组件关联context
        mSwipeRefreshDelegate.attach(instance, refreshlayout)
        //加载更多组件关联RecyclerView
        mLoadMoreDelegate.attach(recyclerview)

        //RecyclerView与适配器多类型适配组件关联
        multiTypeAdapter.register(CallaZaDataBean::class.java, CallaZaViewBinder { type: Int, callaZaModel: CallaZaDataBean, position: Int ->
            //第一个参数为1时跳转到详情页
            if (type == 1) {
                // The clicked bean travels to DetailActivity as a Parcelable under the key
                // "CallaZaDataBean".
                val intent = Intent(instance, DetailActivity::class.java)
                val bundle = Bundle()
                bundle.putParcelable("CallaZaDataBean", callaZaModel)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        })

        // Footer row, kept at the end of the list while another page may exist.
        multiTypeAdapter.register(FootViewInfo::class.java, FootViewBinder())

        recyclerview.adapter = multiTypeAdapter

        //加载数据
        getMyHistory(pageCount.toString())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> false
        }
    }

    /**
     * The page number is raised before the request, so the response's merge step sees pageCount
     * above 1 and appends. A failed request lowers it again.
     */
    override fun onLoadMore() {
        pageCount += 1
        getMyHistory(pageCount.toString())
    }

    override fun onSwipeRefresh() {
        // Resetting to 1 makes the response replace totalItems instead of appending, and load-more
        // is enabled again because a short last page may have switched it off.
        pageCount = 1
        mLoadMoreDelegate.setHasMore(true)
        getMyHistory(pageCount.toString())
    }

    /*
     * 获取我的足迹
     * @param page:页数
     */
    fun getMyHistory(page: String) {
        // Counted before subscribing so isLoading turns true at once; doAfterTerminate lowers it
        // again after success or failure and also stops the refresh spinner.
        notifyLoadingStarted()

        NearbyApi.create(instance).getMyHistory(mUserToken, page)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doAfterTerminate {
                    mSwipeRefreshDelegate.setRefresh(false)
                    notifyLoadingFinished()
                }
                .subscribe(object : ResponseObserver<CallaZa>() {
                    override fun onSuccess(t: CallaZa) {
                        // A page that answers after a refresh has reset the counter is stale.
                        if (page.toInt() != pageCount) return
                        if (t.returnCode!!.toInt() == 200) {
                            // An empty first page shows the no-data placeholder and returns before
                            // the list is touched, so totalItems and the adapter keep what they
                            // held.
                            if (t.data.isNullOrEmpty() && page.toInt() == 1) {
                                placeholder.visibility = View.VISIBLE

                                //传入占位图原始的宽和高
                                placeholder.setTipsIconSize(545, 528)
                                placeholder.setTipsIcon(R.drawable.ic_no_data)
                                return
                            }

                            if (placeholder.visibility == View.VISIBLE)
                                placeholder.visibility = View.GONE

                            var items: Items = Items()

                            // Later pages start from a copy of the current rows and drop the last
                            // one, the footer added after the previous full page. Example: page 1
                            // with 20 beans gives 21 rows; page 2 with 7 beans gives 21 - 1 + 7 =
                            // 27 rows, no footer, and load-more is switched off.
                            if (pageCount > 1) {
                                items = Items(totalItems)
                            }

                            if (pageCount > 1) {
                                //移除最后一条
                                items.removeAt(items.size - 1)
                            }

                            items.addAll(t.data.orEmpty())

                            //防止继续加载更多
                            if (t.data.orEmpty().size >= 20)
                            //写入新的最后一条
                                items.add(FootViewInfo())
                            else
                                mLoadMoreDelegate.setHasMore(false)

                            // The new list replaces the old one and goes to the adapter, which
                            // then rebinds every row.
                            totalItems = items

                            multiTypeAdapter.setItems(totalItems)
                            multiTypeAdapter.notifyDataSetChanged()
                        } else {
                            // Codes other than 200 leave the list unchanged and show the server's
                            // message.
                            instance.toast(t.message!!)
                        }
                    }

                    override fun onFailure(error: HttpResponseException) {
                        super.onFailure(error)
                        // The failed page is asked for again by the next load-more.
                        if (pageCount > 1) pageCount--

                        instance.toast(error.message.toString())
                    }
                })
    }
}
