/*
 * Shows the signed-in user's profile summary and opens the app's other screens from it. onCreate
 * subscribes to UserInfoDataBean posts on RxBus. onActivityCreated then takes the cached user from
 * MainActivity, draws it and asks the server for a fresh copy. A successful reply is stored back
 * on MainActivity and posted on the bus, so it redraws the views. onLazyLoad wires each profile
 * row to start its screen.
 */
package com.callaza.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.UserInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.DatingActivity
import com.callaza.MainActivity
import com.callaza.MyHistoryActivity
import com.callaza.MyPublishInfoActivity
import com.callaza.PremiumActivity
import com.callaza.PublishActivity
import com.callaza.R
import com.callaza.SettingsActivity
import com.callaza.UserInfoActivity
import com.callaza.VitaeActivity
import com.callaza.common.TimeUtils
import com.callaza.toast
import com.callaza.widget.refreshlayout.LoadMoreDelegate
import com.callaza.widget.refreshlayout.SwipeRefreshDelegate
import com.trello.rxlifecycle2.android.FragmentEvent
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_my.*
import java.text.SimpleDateFormat
import java.util.Locale
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class MyFragment : LazyLoadFragment(), SwipeRefreshDelegate.OnSwipeRefreshListener,
    LoadMoreDelegate.LoadMoreSubject {
    private val TAG = MyFragment::class.java.simpleName
    private var mItems = Items()
    private var mAdapter = MultiTypeAdapter()
    /**
     * Set in onActivityCreated from MainActivity and on every bus post; reading it before either
     * throws UninitializedPropertyAccessException.
     */
    lateinit var userInfo: UserInfoDataBean

    /**
     * Stores page under the "position" key, which onCreate reads with arguments!!, so a MyFragment
     * created without arguments throws there.
     */
    fun newInstance(page: Int):MyFragment{
        val fragment = MyFragment()
        val args = Bundle()
        args.putInt("position", page)
        fragment.setArguments(args)
        return fragment
    }


    override fun onSwipeRefresh() {

    }
    override fun isLoading(): Boolean {
        return super.isLoading()
    }

    override fun onLoadMore() {

    }
    override fun onVisibilityChanged(visible: Boolean) {

    }
    /**
     * Uses synthetic view properties, so it must run after onCreateView has inflated fragment_my;
     * each row starts its activity through an explicit Intent from the host.
     */
    override fun onLazyLoad() {
        layout_profile.setOnClickListener { startActivity(Intent(requireActivity(), UserInfoActivity::class.java)) }
        layout_history.setOnClickListener { startActivity(Intent(requireActivity(), MyHistoryActivity::class.java)) }
        layout_vip.setOnClickListener { startActivity(Intent(requireActivity(), PremiumActivity::class.java)) }
        layout_publish.setOnClickListener { startActivity(Intent(requireActivity(), PublishActivity::class.java)) }
        layout_my_publish.setOnClickListener { startActivity(Intent(requireActivity(), MyPublishInfoActivity::class.java)) }
        layout_vitae.setOnClickListener { startActivity(Intent(requireActivity(), VitaeActivity::class.java)) }
        layout_friend.setOnClickListener { startActivity(Intent(requireActivity(), DatingActivity::class.java)) }
        layout_help.setOnClickListener { startActivity(Intent(requireActivity(), SettingsActivity::class.java)) }
    }
    fun subscribeUserInfo(){
        // Each UserInfoDataBean posted on the bus under this fragment's tag replaces userInfo and
        // redraws the views, including the one getUserInfo posts.
        RxBus.getInstance().subscribeOn(
            UserInfoDataBean::class.java
            , destroyDisposable(), object : Consumer<UserInfoDataBean> {
                @SuppressLint("SetTextI18n")
                override fun accept(bean: UserInfoDataBean) {
                    userInfo = bean
                    updateUserViews()
                }
            })
    }
    /**
     * Status 1 shows the VIP end date as yyyy-MM-dd with an expiry suffix and shows the ribbon.
     * Any other status shows city and area joined by one space and hides the ribbon. A non-numeric
     * status makes toInt throw NumberFormatException.
     */
    @SuppressLint("SetTextI18n")
    fun updateUserViews(){
        tv_nick_name.text = userInfo.nickName
        tv_location.text = if (userInfo.status.toInt() == 1){
            " " + TimeUtils.format(userInfo.vipEndDate, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())) + " 到期"
        }else{
            userInfo.city + " " + userInfo.area
        }
        iv_avatar.setAvatar(Uri.parse(userInfo.headImg))
        layout_vip_ribbon.visibility = if (userInfo.status.toInt() == 1) View.VISIBLE else View.GONE
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Casts the host to MainActivity, so attaching to any other activity throws
        // ClassCastException; the token for the refresh comes from this cached copy.
        userInfo = (activity as MainActivity).userInfo
        getUserInfo(userInfo.userToken)
        updateUserViews()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments!!.getInt("position")
        // The delegates get this fragment as listener and subject. Subscribing here puts the bus
        // subscription in place before onActivityCreated starts the request whose result is
        // posted.
        SwipeRefreshDelegate(this)
        LoadMoreDelegate(this)
        subscribeUserInfo()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my, container, false)
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    @SuppressLint("CheckResult")
    fun getUserInfo(userToken:String) {
        // Returns without a request when detached or when the host is destroyed; requireActivity
        // throws when detached.
        if (activity == null || requireActivity().isDestroyed) return
        // bindUntilEvent drops the response once the fragment is destroyed. ioToMain makes the
        // call off the main thread and delivers on it, so the callbacks can touch views.
        NearbyApi.create(requireActivity()).getUserInfo(userToken)
            .compose(bindUntilEvent(FragmentEvent.DESTROY))
            .compose(MainSchedulers.ioToMain())
            .doFinally(object : Action {
                override fun run() {

                }
            })
            .subscribe(object : ResponseObserver<UserInfo>() {
                override fun onSuccess(userInfo: UserInfo) {
                    if (userInfo.returnCode.toInt() == 200) {
                        // The activity's token is written onto the returned data before it is
                        // cached as an object and as JSON. The post then reaches
                        // subscribeUserInfo, which replaces userInfo and redraws.
                        userInfo.data.userToken = (activity as MainActivity).userToken
                        (activity as MainActivity).userInfo = userInfo.data
                        (activity as MainActivity).userInfoStr = Gson().toJson(userInfo.data)
                        RxBus.getInstance().post(userInfo.data)
                    } else if (userInfo.returnCode.toInt() == 1406){
                        if (requireActivity() != null && requireActivity().isDestroyed.not()) {
                            (requireActivity() as MainActivity).showReLoginDialog()
                        }else{
                            requireActivity().toast(userInfo.message)
                        }
                    } else {
                        requireActivity().toast(userInfo.message)
                    }
                }

                // Runs the superclass handling first, then toasts the message; toString turns a
                // null message into the text "null".
                override fun onFailure(responseException: HttpResponseException) {
                    super.onFailure(responseException)
                    requireActivity().toast(responseException.message.toString())
                }
            })
    }

}
