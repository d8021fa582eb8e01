package com.callaza

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.amap.api.location.AMapLocationListener
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.download.DownloadManager
import com.sollevia.retrofitutilskt.download.listener.DownloadListener
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.AppVersionInfo
import com.sollevia.retrofitutilskt.parcelable.FragmentPagerInfo
import com.sollevia.retrofitutilskt.parcelable.MessageStatusCountInfo
import com.sollevia.retrofitutilskt.parcelable.MyLocationInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.adapter.BasePagerAdapter
import com.callaza.common.ApkInstaller
import com.callaza.common.BadgeUtils
import com.callaza.common.Constant
import com.callaza.common.LocationHelper
import com.callaza.common.TimeUtils
import com.callaza.fragment.ChatFragment
import com.callaza.fragment.MainFragment
import com.callaza.fragment.MyFragment
import com.callaza.utils.io.StorageDirs
import com.callaza.widget.FancyAlertDialog

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.rong.imkit.RongIM
import io.rong.imkit.manager.IUnReadMessageObserver
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo

import java.io.File
import java.util.ArrayList
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_main.*

@SuppressLint("ApplySharedPref")
class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, TabLayout.OnTabSelectedListener {


    val instance: MainActivity by lazy {
        this
    }

    // 用户sp
    @get:JvmName("getPrefUserId") var userId: Int by preference(instance, "userId", -1)
    var userToken: String by preference(instance, "userToken", "")
    val imUserToken: String by preference(instance, "userToken_IM", "")
    var userInfoStr: String by preference(instance, "userInfo", "")

    // 经纬度 & 地点
    var longitude by preference(instance, "longitude", "")
    var latitude by preference(instance, "latitude", "")
    var district by preference(instance, "district", "")
    var city by preference(instance, "city", "")
    var adCode by preference(instance, "adcode", "")
    var address by preference(instance, "address", "")

    var isNewMessage: Boolean = false
    lateinit var userInfo: UserInfoDataBean
    var systemMsgCount: Int = 0 // 讯息通知总数
    var imMsgCount: Int = 0 // 未读私聊消息数
    //for receive customer msg from jpush server
    private var messageReceiver: MessageReceiver? = null

    companion object {
        @JvmField
        var isForeground = false
    }

    val tag: String = MainActivity::class.java.simpleName

    private val onTabSelectedListener = AHBottomNavigation.OnTabSelectedListener { position, wasSelected ->
        Log.i(tag, "--- position ---$position")
        if (position > 0) {
            RxBus.getInstance().post(Constant.navigationEvent)
        }
        if (position == 0) {
            bottom_navigation.setNotification("", 0)
        }
        if (position == 1) {
            bottom_navigation.setNotification("", 1)
        }
        viewpager.setCurrentItem(position, false)
        true
    }

    /**
     * 检查新版本
     */
    private fun checkAppVersion() {
        // 网络请求初始化
        NearbyApi.create(instance).checkAppVersion()
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(Action {})
                .subscribe(object : ResponseObserver<AppVersionInfo>() {
                    override fun onSuccess(mAppVersionInfo: AppVersionInfo) {
                        // 解析请求结果
                        if (mAppVersionInfo.returnCode.toInt() == 200) {
                            val localVerCode: Int = ApkInstaller.getVersionCode(instance)// 获取当前版本号并转为int
                            val serverVerCode = mAppVersionInfo.data.version.toInt()
                            val appIntro = mAppVersionInfo.data.versionDesc
                            // 检查当前版本
                            val pattern: Pattern = Pattern.compile("^(http|https|ftp)://.*$")
                            val matcher = pattern.matcher(mAppVersionInfo.data.url)
                            val downloadUrl = if (matcher.find()) mAppVersionInfo.data.url else ApiService.baseUrl + mAppVersionInfo.data.url
                            if (localVerCode < serverVerCode) {
                                val isCoerce = mAppVersionInfo.data.isUpdate.toInt() > 0
                                showUpdateDialog(appIntro, serverVerCode.toString(), mAppVersionInfo.data.versionName, downloadUrl, isCoerce)
                            }
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                    }
                })

    }

    /**
     * 获取用户讯息通知总数
     */
    private fun getMessageStatusCount() {
        NearbyApi.create(instance)
                .getMessageStatusCount(userToken)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(Action {})
                .subscribe(object : ResponseObserver<MessageStatusCountInfo>() {
                    override fun onSuccess(mMessageStatusCountInfo: MessageStatusCountInfo) {
                        val returnCode = mMessageStatusCountInfo.returnCode.toInt()
                        if (returnCode == 200) {
                            val unReadMsgCount = mMessageStatusCountInfo.data.unReadMsgCount
                            isNewMessage = unReadMsgCount > 0
                            systemMsgCount = unReadMsgCount
                            matchMSGCount(systemMsgCount + imMsgCount)
                        } else if (mMessageStatusCountInfo.returnCode.toInt() == 1407) {
                            showReLoginDialog()
                        } else {
                            toast(mMessageStatusCountInfo.message)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                    }
                })
    }


    /**
     * 初始化IM用户信息
     */
    private fun registerIMUserInfo() {
        // 刷新用户缓存数据
        RongIM.setUserInfoProvider(object : RongIM.UserInfoProvider {
            override fun getUserInfo(userId: String): UserInfo? {
                Log.i(tag, "--- userId ---$userId")
                return getUserInfoByUserId(userId)
            }
        }, true)
    }

    /**
     * 显示重新登录的提示弹窗
     */
    fun showReLoginDialog() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle("提示：")
        dialog.setMessage("您的账号已在其他设备登录")
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "好的", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, which: Int) {
                userId = -1
                userToken = ""
                userInfoStr = ""
                startActivity(Intent(instance, LoginActivity::class.java))
                instance.finish()
            }
        })
        dialog.show()
    }

    fun matchMSGCount(count: Int) {
        when {
            count < 1 -> bottom_navigation.setNotification("", 1)
            count < 100 -> bottom_navigation.setNotification(count, 1)
            else -> bottom_navigation.setNotification("99", 1)
        }
    }


    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        return true
    }


    private var lastBackPressTime: Long = 0
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyUp(keyCode, event)
        val curTime = System.currentTimeMillis()
        if (curTime - lastBackPressTime > 2 * 1000) {
            toast("再按一次退出程序", Toast.LENGTH_LONG)
            lastBackPressTime = curTime
            return true
        } else {
            finish()
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        userInfo = Gson().fromJson(userInfoStr, UserInfoDataBean::class.java)
        initViewPagers()
        initNavigation()
        initEvent()
        registerMessageReceiver()
        getLocationPermission()
        getMessageStatusCount()
        checkAppVersion()
        if (userId > 0) BadgeUtils.bindUser(instance, userId.toString())
        initIM(imUserToken)
    }

    override fun onDestroy() {
        super.onDestroy()
        messageReceiver?.run { unregisterReceiver(this) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }

    override fun onPause() {
        isForeground = false
        super.onPause()
    }

    override fun onResume() {
        isForeground = true
        super.onResume()
    }

    /**
     * 初始化事件
     */
    fun initEvent() {
        RxBus.getInstance().subscribeOn(String::class.java, bindToLifecycle(), object : Consumer<String> {
            override fun accept(s: String) {
                if (s == Constant.loginOutEvent) {
                    finish()
                } else if (s == Constant.refreshMessageStatusEvent) {
                    systemMsgCount -= 1
                    if (systemMsgCount <= 0) {
                        systemMsgCount = 0
                    }
                    matchMSGCount(systemMsgCount + imMsgCount)
                }
            }

        })
        RxBus.getInstance().subscribeOn(UserInfoDataBean::class.java, bindToLifecycle(), object : Consumer<UserInfoDataBean> {
            override fun accept(bean: UserInfoDataBean) {
                userInfo = bean
                refreshUserInfoCache(userInfo)
            }
        })
    }

    /**
     * 底部菜单初始化
     */
    fun initNavigation() {
        // Create items
        val item1 = AHBottomNavigationItem("附 近", R.drawable.ic_tab_main_gray_24dp)
        val item2 = AHBottomNavigationItem("消 息", R.drawable.ic_tab_chat_gray_24dp)
        val item3 = AHBottomNavigationItem("我 的 ", R.drawable.ic_tab_my_gray_24dp)
        // 初始化底部菜单
        val bottomNavigationItems: MutableList<AHBottomNavigationItem> = mutableListOf()
        bottomNavigationItems.add(item1)
        bottomNavigationItems.add(item2)
        bottomNavigationItems.add(item3)
        bottom_navigation.addItems(bottomNavigationItems)
        bottom_navigation.titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW
        bottom_navigation.setForceTint(true)
        bottom_navigation.setTitleTextSizeInSp(12F, 11F)
        bottom_navigation.accentColor = ContextCompat.getColor(instance, R.color.colorAccent2)
        bottom_navigation.inactiveColor = ContextCompat.getColor(instance, R.color.secondary_text)
        bottom_navigation.setNotificationBackgroundColor(ContextCompat.getColor(instance, R.color.notification))
        // Enable / disable the behavior translation of the bottom navigation view
        bottom_navigation.isBehaviorTranslationEnabled = true
        // 绑定点击事件
        bottom_navigation.setOnTabSelectedListener(onTabSelectedListener)
    }

    /**
     * 初始化视图页面
     */
    fun initViewPagers() {
        val fragmentPagerList: ArrayList<FragmentPagerInfo> = ArrayList()
        val mainFragment = MainFragment().newInstance(1)
        fragmentPagerList.add(FragmentPagerInfo("附近", 1, mainFragment))
        val chatFragment = ChatFragment().newInstance(2)
        fragmentPagerList.add(FragmentPagerInfo("消息", 2, chatFragment))
        val myFragment = MyFragment().newInstance(3)
        fragmentPagerList.add(FragmentPagerInfo("我的", 3, myFragment))
        val mBasePagerAdapter = BasePagerAdapter(supportFragmentManager, fragmentPagerList)
        viewpager.adapter = mBasePagerAdapter
        viewpager.offscreenPageLimit = fragmentPagerList.size
        viewpager.addOnPageChangeListener(MainPageChangeListener())
    }


    override fun onTabSelected(tab: TabLayout.Tab?) { /* nothing */ }

    override fun onTabUnselected(tab: TabLayout.Tab?) { /* nothing */ }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        bottom_navigation.setNotification("", 1)
    }

    /**
     * 页面切换监听，不做处理
     */
    private class MainPageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            /* nothing */
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            /* nothing */
        }

        override fun onPageSelected(position: Int) {
            /* nothing */
        }

    }

    /**
     * 注册IM 消息监听
     */
    fun registerIMMessageListener() {
        RongIM.getInstance().addUnReadMessageCountChangedObserver(
                object : IUnReadMessageObserver {
                    override fun onCountChanged(count: Int) {
                        Log.i(tag, "--- count ---$count")
                        imMsgCount = count
                        matchMSGCount(systemMsgCount + imMsgCount)
                    }
                }, Conversation.ConversationType.PRIVATE)
    }

    /**
     * 注册Jpush消息监听
     */
    fun registerMessageReceiver() {
        messageReceiver = MessageReceiver()
        val filter = IntentFilter()
        filter.priority = 1000
        filter.addAction("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION")
        registerReceiver(messageReceiver, filter)
    }

    /**
     * 监听自定义消息 message
     */
    inner class MessageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val messge: String?
            // 自定义的消息内容
            if ("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION" == intent.action) {
                messge = intent.getStringExtra("message")
                val alert: String? = intent.getStringExtra("alert")
                val extras = intent.getStringExtra("extras")
                val showMsg = StringBuilder()
                showMsg.append("message : $messge" + "\n")
                isNewMessage = true // 设置有新消息
                systemMsgCount += 1 // 总数加1
                matchMSGCount(systemMsgCount + imMsgCount)
                // 通知列表更新
                RxBus.getInstance().post(Constant.pushMessageEvent)
                // 刷新发布列表
                RxBus.getInstance().post(Constant.refreshPublishListEvent)
                if (!alert.isNullOrEmpty() && alert.contains("审核通过")) {
                    RxBus.getInstance().post(Constant.auditResultsSuccessEvent)
                }
            }
        }

    }

    /**
     * 刷新IM用户信息缓存
     */
    private fun refreshUserInfoCache(bean: UserInfoDataBean) {
        val imUserInfo = UserInfo(bean.userId.toString(), bean.nickName, Uri.parse(bean.headImg))
        RongIM.getInstance().refreshUserInfoCache(imUserInfo)
    }


    /**
     * 定位监听
     */
    private fun startLocation(isTimer: Boolean) {
        //定位初始化
        LocationHelper.getInstance().init(instance, AMapLocationListener { location ->
            if (location.errorCode == 0) {
                adCode = location.adCode.toString()
                city = location.city.toString()
                district = location.district.toString()
                longitude = location.longitude.toString()
                latitude = location.latitude.toString()
                address = location.district + location.aoiName
                RxBus.getInstance().post(MyLocationInfo(latitude.toDouble(), longitude.toDouble()))
            } else {
                // 定位失败
                if (location.errorCode == 12) {
                    toast("请在手机设置-》安全和隐私-》定位服务中，将“访问我的位置信息”打开即可")
                } else {
                    toast(location.errorInfo)
                }

            }
        })
        //开启定位
        LocationHelper.getInstance().startLocation()

    }

    /**
     * 权限监听
     */
    fun getLocationPermission(isTimer: Boolean = false) {
        PermissionsUtil.requestPermission(getApplication(), object : PermissionListener {
            override fun permissionDenied(permission: Array<String>) {
            }

            override fun permissionGranted(permission: Array<String>) {
                startLocation(isTimer)
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * initializes for IM
     */
    fun initIM(userToken: String) {
        Log.i(tag, "--- IM connect ---")
        RongIMClient.connect(userToken, object : RongIMClient.ConnectCallbackEx() {
            override fun OnDatabaseOpened(p0: RongIMClient.DatabaseOpenStatus?) {
            }

            override fun onSuccess(userId: String?) {
                Log.i(tag, "--- IM userId ---$userId")
                registerIMMessageListener()
                registerIMUserInfo()
            }

            override fun onError(errorCode: RongIMClient.ErrorCode?) {
                Log.i(tag, "--- IM errorCode ---$errorCode")
            }

            override fun onTokenIncorrect() {
                Log.i(tag, "--- IM connect ---")
            }
        })
    }

    fun getUserInfoByUserId(userId: String): UserInfo? {
        var userInfoTemp: UserInfo? = null
        //网络请求
        NearbyApi.create(instance).getUserInfoByUserId(userId)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(Action { })
                .subscribe(object : ResponseObserver<com.sollevia.retrofitutilskt.parcelable.UserInfo>() {
                    override fun onSuccess(userInfo: com.sollevia.retrofitutilskt.parcelable.UserInfo) {
                        if (userInfo.returnCode.toInt() == 200) {
                            userInfoTemp = UserInfo(userInfo.data.userId.toString(), userInfo.data.nickName, Uri.parse(userInfo.data.headImg))
                            RongIM.getInstance().refreshUserInfoCache(userInfoTemp)
                        } else {
                            toast(userInfo.message)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        toast(responseException.message.toString())
                    }
                })
        return userInfoTemp
    }


    private class DismissDialogListener : FancyAlertDialog.OnNegativeClickListener {
        override fun onClick(view: View, dialog: Dialog) {
            dialog.dismiss()
        }

    }

    /**
     * 显示APP版本更新的弹窗
     * @param appIntro 更新信息说明
     * @param version 版本号
     * @param versionName 版本名称
     * @param downloadUrl 下载地址
     * @param isCoerce 是否强制更新
     */
    private fun showUpdateDialog(appIntro: String, version: String, versionName: String, downloadUrl: String, isCoerce: Boolean) {
        //对话框

        if (instance != null) {
            if (!instance.isDestroyed) {
                // 准备 文件信息
                val apkPath = StorageDirs.getStorageDirPath(instance, "apk", true)
                val apkName: String = "callaza_" + versionName.replace(".", "") + ".apk"
                val apkFile: File = File(apkPath, apkName)
                // 删除无用apk文件
                if (apkFile.exists() && apkFile.length() <= 5 * 1024) apkFile.delete()
                val isDownloadApk = apkFile.exists()
                val alertDialogBuilder = FancyAlertDialog.Builder(instance)
                alertDialogBuilder.setIconDrawable(resources.getDrawable(R.drawable.ic_cloud_computing))
                alertDialogBuilder.setTitleText("发现新版本")
                val subTitle = String.format("版本号：%s", versionName)
                alertDialogBuilder.setSubTitleText(subTitle)
                alertDialogBuilder.setBodyText(appIntro)
                alertDialogBuilder.setPositionText(if (isDownloadApk) "立即安装" else "立即下载")
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.setPositionListener(object : FancyAlertDialog.OnPositionClickListener {
                    override fun onClick(view: View, dialog: Dialog) {
                        if (!PermissionsUtil.hasPermission(instance, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            getFilePermission(dialog, versionName, downloadUrl, apkPath, apkName, isDownloadApk)
                        } else {
                            if (isDownloadApk) {
                                // 调用安装器进行安装
                                ApkInstaller.installApk(instance, File(apkPath, apkName))
                            } else {
                                // 下载文件
                                downloadApkFile(versionName, downloadUrl, apkPath, apkName)
                                dialog.dismiss()
                            }
                        }
                    }
                })
                alertDialogBuilder.build()
                if (!isCoerce) {
                    alertDialogBuilder.setNegativeText("下次再说")
                    alertDialogBuilder.setNegativeListener(DismissDialogListener())
                }
                alertDialogBuilder.show()
            }
        }
    }

    /**
     * 获取文件权限监听
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun getFilePermission(dialog: Dialog, versionName: String, downloadUrl: String, apkPath: String, apkName: String, isDownloadApk: Boolean) {
        PermissionsUtil.requestPermission(getApplication(), object : PermissionListener {
            override fun permissionDenied(permission: Array<String>) {
                toast("授权失败，无法操作")
            }

            override fun permissionGranted(permission: Array<String>) {
                if (permission[0] == Manifest.permission.READ_EXTERNAL_STORAGE && permission[1] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    if (isDownloadApk) {
                        ApkInstaller.installApk(instance, File(apkPath, apkName))
                    } else {
                        // 下载文件
                        downloadApkFile(versionName, downloadUrl, apkPath, apkName)
                        dialog.dismiss()
                    }
                } else {
                    toast("授权失败，无法操作")
                }
            }

        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * 下载最新版本的apk安装包
     */
    fun downloadApkFile(versionName: String, downloadUrl: String, apkPath: String, apkName: String) {
        val progressView = LayoutInflater.from(instance).inflate(R.layout.dialog_softupdate_progress, null)
        val downloadProgress = progressView.findViewById<View>(R.id.update_progress) as ProgressBar
        (progressView.findViewById<View>(R.id.sub_title) as TextView).text = "版本号：$versionName"
        val dialog = AlertDialog.Builder(instance).create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
        dialog.window!!.setContentView(progressView)
        dialog.setCancelable(false)
        val fileName = "callaza_downloading_" + TimeUtils.now() + ".apk"
        val downloadManager = DownloadManager(downloadUrl, apkPath, fileName)
        downloadManager.download(object : DownloadListener {
            override fun onSuccess(file: File?) {
                toast("下载完毕，请进行安装")
                dialog.dismiss()
                if (file!!.exists()) {
                    val newFile = File(apkPath, apkName)
                    if (file.renameTo(newFile)) {
                        ApkInstaller.installApk(instance, newFile)
                    }
                }
            }

            override fun onProgress(currentLength: Long, totalLength: Long) {
                downloadProgress.max = totalLength.toInt()
                downloadProgress.progress = currentLength.toInt()
            }

            override fun onFailure(e: Throwable?) {
                dialog.dismiss()
                toast("下载失败:" + e!!.message)
                val fileOld = File(apkPath, fileName)
                if (fileOld.exists()) fileOld.delete()
            }
        })
    }


}
