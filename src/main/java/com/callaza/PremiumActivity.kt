/*
 * Runs a membership purchase screen: the user taps one of three plan tiles, then a pay button
 * creates an order on the server and hands it to either WeChat Pay or Alipay. Order creation,
 * payment-info requests and the profile refresh are Rx calls that each show the shared progress
 * dialog and dismiss it when they terminate. The Alipay path calls its SDK on a worker thread and
 * returns the result through a main-thread Handler. The WeChat path keeps the order number and
 * prepay id so onResume can query the trade state. A confirmed payment on either path ends in
 * getUserInfo, which saves and broadcasts the refreshed profile and closes the screen.
 */
package com.callaza

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alipay.sdk.app.PayTask
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.AlipayOrderInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfo
import com.sollevia.retrofitutilskt.parcelable.VIPOrderInfo
import com.sollevia.retrofitutilskt.parcelable.WechatPayInfo
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.common.Constant
import com.callaza.pay.PayResult
import com.callaza.widget.CenteredToolbar
import com.callaza.widget.CustomProgressDialog
import com.callaza.wxapi.WxPayHelper
import com.callaza.wxapi.WxPayParam
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.LinkedList

class PremiumActivity : BaseActivity() {

    val TAG: String = PremiumActivity::class.java.simpleName

    /**
     * Resolves to this same activity, and is used as the receiver and Context for preferences,
     * toasts, intents and API clients throughout the class.
     */
    val instance: PremiumActivity by lazy { this }
    /* Preference */
    var mUserInfo: String by instance.preference(instance, "userInfo", "")
    /**
     * Preference-backed values read and written through the delegate, so each access goes to
     * stored preferences; mUserId falls back to -1 and the strings to empty when nothing is
     * stored.
     */
    private var mUserId: Int by instance.preference(instance, "userId", -1)
    /**
     * Sent with the order, WeChat pay-info and profile requests; getUserInfo also copies it into
     * the refreshed profile before saving it as mUserInfo.
     */
    var mUserToken: String by instance.preference(instance, "userToken", "")

    /* wechat api */
    private lateinit var mWxApi: IWXAPI

    /* 待支付的订单号 */
    private var mOrderNo: String? = null

    /* 待支付的中间身份标识 */
    private var mPrepayId: String? = null

    /* 进度提示 */
    private lateinit var mProgressDialog: CustomProgressDialog

    /* alipay 支付标识 */
    private val SDK_PAY_FLAG = 1

    /* 会员套餐类型选择 */
    private var mSelectedType = -1

    /* 支付类型选择 */
    private var mPayType = 1

    /**
     * Built with the no-argument Handler constructor during construction on the main thread, so
     * handleMessage runs on the main thread. doAlipay posts the payV2 result map here from its
     * worker thread with what = SDK_PAY_FLAG, so the toasts and getUserInfo run on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Any message other than SDK_PAY_FLAG is ignored.
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult(msg.obj as Map<String, String>, true)
                    payResult.parse()
                    val resultStatus = payResult.resultStatus()
                    // Only the status string decides the outcome. "9000" toasts and refreshes the
                    // profile, which then finishes the activity. "8000" only toasts, so the order
                    // is not confirmed on this screen. Any other value, including a null status,
                    // gets the failure toast.
                    when {
                        TextUtils.equals(resultStatus, "9000") -> {
                            instance.toast("支付成功")
                            getUserInfo(mUserToken)
                        }
                        TextUtils.equals(resultStatus, "8000") -> instance.toast("支付结果确认中")
                        else -> instance.toast("支付失败,请重新支付")
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * At start mSelectedType is -1, so a pay tap before any tile tap only shows a toast and
     * creates no order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        /* setup toolbar */
        val toolbar = findViewById<CenteredToolbar>(R.id.toolbar)
        initToolbar(toolbar, "成为会员")

        /* 进度条 */
        mProgressDialog = getProgressDialog(this)

        /* 微信 */
        this.mWxApi = WXAPIFactory.createWXAPI(this, Constant.wxAppId, false)

        /* 选择套餐 */
        val layoutMonth = findViewById<LinearLayout>(R.id.layout_month)
        // Tiles map to types 0, 1 and 2 for month, half year and year. The same number drives
        // updateSelectionView and is sent, as a string, as the order type.
        layoutMonth.setOnClickListener {
            setMSelectedType(0)
            updateSelectionView()
        }
        val layoutHalfYear = findViewById<LinearLayout>(R.id.layout_half_year)
        layoutHalfYear.setOnClickListener {
            setMSelectedType(1)
            updateSelectionView()
        }
        val layoutYear = findViewById<LinearLayout>(R.id.layout_year)
        layoutYear.setOnClickListener {
            setMSelectedType(2)
            updateSelectionView()
        }

        /* 支付 */
        val btnWechatPay = findViewById<MaterialButton>(R.id.btn_wechat_pay)
        btnWechatPay.setOnClickListener {
            // Stops an order from being created with the initial -1 selection.
            if (mSelectedType < 0) {
                instance.toast("请选择将要办理的会员种类")
                return@setOnClickListener
            }
            /* 微信支付 */
            setMPayType(1)
            // Pay type 1 makes createVIPOrder continue with createWechatPayInfo. For example,
            // selecting the year tile sends type "2".
            createVIPOrder(mPayType, mSelectedType.toString(), mUserToken)
        }
        val btnAlipay = findViewById<MaterialButton>(R.id.btn_alipay)
        btnAlipay.setOnClickListener {
            if (mSelectedType < 0) {
                instance.toast("请选择将要办理的会员种类")
                return@setOnClickListener
            }
            /* 支付宝 */
            setMPayType(2)
            // Pay type 2 makes createVIPOrder continue with createAlipayInfo instead.
            createVIPOrder(mPayType, mSelectedType.toString(), mUserToken)
        }

        /* 查看会员协议 */
        val layoutAgreementVIP = findViewById<LinearLayout>(R.id.layout_agreement_vip)
        // Opens the agreement screen, passing the heading to show as the "title" extra.
        layoutAgreementVIP.setOnClickListener {
            val intentVIPProtocol = Intent(instance, AgreementActivity::class.java)
            val vipBundle = Bundle()
            vipBundle.putString("title", "会员购买协议条款")
            intentVIPProtocol.putExtras(vipBundle)
            startActivity(intentVIPProtocol)
        }
    }

    /**
     * The toolbar's up arrow acts like back. Other items return false, so they are not consumed
     * here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        /* 检查订单支付状态 */
        if (!TextUtils.isEmpty(mPrepayId) && !TextUtils.isEmpty(mOrderNo)) {
            checkWechatPayResult(mOrderNo!!)
        }
    }

    /**
     * Sends an XML body built from the order number through a client created with the WeChat pay
     * base URL rather than the default one. The XML reply is parsed into a map, and only
     * trade_state "SUCCESS" leads to the profile refresh.
     */
    private fun checkWechatPayResult(orderNo: String) {
        val xml = WxPayHelper().createPrepayXml(orderNo)
        val apiService = NearbyApi.createWithBaseUrl(instance, ApiService.wechatPayUrl)
        apiService.checkWechatPayResult(typedJsonString = xml)
                .compose(bindToLifecycle())
                .observeOn(MainSchedulers.mainThread())
                .doOnTerminate {
                    // This query never shows the dialog itself, so it dismisses the dialog only if
                    // some other request left it showing.
                    if (mProgressDialog.isShowing) mProgressDialog.dismiss()
                }
                .subscribe(object : ResponseObserver<String>() {
                    override fun onSuccess(mWechatPayResult: String) {
                        // The !! means a reply that parses to null throws here instead of reaching
                        // the checks below.
                        val result = WxPayHelper().parseXml(mWechatPayResult)!!
                        // Case-sensitive match; a missing return_code compares as false. Any other
                        // non-empty trade_state is ignored without a message. If return_code is
                        // not "SUCCESS" or trade_state is empty, return_msg is toasted, which
                        // reads "null" when that key is absent.
                        if (result["return_code"].equals("SUCCESS", false) && !TextUtils.isEmpty(result["trade_state"])) {
                            when (result["trade_state"]) {
                                "SUCCESS" -> {
                                    /* 交易成功 */
                                    instance.toast("支付成功！")
                                    getUserInfo(mUserToken)
                                }
                            }
                        } else {
                            instance.toast(result["return_msg"].toString())
                        }
                    }

                    // Only the base handling runs; unlike the other requests, no toast is shown.
                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                    }
                })
    }

    /**
     * Returns quietly if mWxApi has not been assigned (onCreate assigns it), and with a toast if
     * the WeChat app is not installed.
     */
    private fun doWeChatPay(prepayId: String) {
        if (this::mWxApi.isInitialized) {
            if (!mWxApi.isWXAppInstalled) {
                instance.toast("未安装微信APP")
                return
            }

            val wxPayHelper = WxPayHelper()
            // The payReq label lets the nested list builder reach the request's fields while its
            // own this is the list.
            val req = PayReq().apply payReq@{
                /* 应用Id*/
                this.appId = Constant.wxAppId
                /* 商户号*/
                this.partnerId = Constant.appIdNumber
                /* 预支付订单 */
                this.prepayId = prepayId
                /* 固定为 Sign=WXPay */
                this.packageValue = "Sign=WXPay"
                /* 生成的随机字符串 */
                this.nonceStr = wxPayHelper.createNonceStr()
                /* 时间戳 */
                this.timeStamp = wxPayHelper.currentTimestamp().toString()
                /* 签名 */
                val payments = LinkedList<WxPayParam>().apply {
                    // The signed list reads back the values already assigned to the request, so
                    // the generated nonce and timestamp are the same ones that are sent. The six
                    // keys are the lowercase field names, listed in alphabetical order.
                    this.add(WxPayParam("appid", this@payReq.appId))
                    this.add(WxPayParam("noncestr", this@payReq.nonceStr))
                    this.add(WxPayParam("package", this@payReq.packageValue))
                    this.add(WxPayParam("partnerid", this@payReq.partnerId))
                    this.add(WxPayParam("prepayid", this@payReq.prepayId))
                    this.add(WxPayParam("timestamp", this@payReq.timeStamp))
                }
                this.sign = wxPayHelper.buildSignedQuery(payments)
            }
            // sendReq opens WeChat. This class learns the outcome only through the onResume query
            // of mOrderNo.
            mWxApi.registerApp(Constant.wxAppId)
            mWxApi.sendReq(req)
        }
    }

    /**
     * 更新 会员 选择 布局显示
     */
    fun updateSelectionView() {
        // Each case gives the chosen tile the "on" background with white label and price, and the
        // other two the "off" background with primary_text colour. Any value outside 0..2, such as
        // the initial -1, leaves the views unchanged.
        when (mSelectedType) {
            0 -> {
                findViewById<LinearLayout>(R.id.layout_month).setBackgroundDrawable(ContextCompat.getDrawable(instance, R.drawable.shape_btn_solid_gray_on))
                findViewById<LinearLayout>(R.id.layout_half_year).setBackgroundDrawable(ContextCompat.getDrawable(instance, R.drawable.shape_btn_solid_gray_off))
                findViewById<LinearLayout>(R.id.layout_year).setBackgroundDrawable(ContextCompat.getDrawable(instance, R.drawable.shape_btn_solid_gray_off))
                findViewById<TextView>(R.id.tv_month_lable).setTextColor(ContextCompat.getColor(instance, R.color.white))
                findViewById<TextView>(R.id.tv_month_price).setTextColor(ContextCompat.getColor(instance, R.color.white))
                findViewById<TextView>(R.id.tv_half_year_lable).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
                findViewById<TextView>(R.id.tv_half_year_price).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
                findViewById<TextView>(R.id.tv_year_lable).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
                findViewById<TextView>(R.id.tv_year_price).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
            }
            1 -> {
                findViewById<LinearLayout>(R.id.layout_month).setBackgroundDrawable(ContextCompat.getDrawable(instance, R.drawable.shape_btn_solid_gray_off))
                findViewById<LinearLayout>(R.id.layout_half_year).setBackgroundDrawable(ContextCompat.getDrawable(instance, R.drawable.shape_btn_solid_gray_on))
                findViewById<LinearLayout>(R.id.layout_year).setBackgroundDrawable(ContextCompat.getDrawable(instance, R.drawable.shape_btn_solid_gray_off))
                findViewById<TextView>(R.id.tv_month_lable).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
                findViewById<TextView>(R.id.tv_month_price).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
                findViewById<TextView>(R.id.tv_half_year_lable).setTextColor(ContextCompat.getColor(instance, R.color.white))
                findViewById<TextView>(R.id.tv_half_year_price).setTextColor(ContextCompat.getColor(instance, R.color.white))
                findViewById<TextView>(R.id.tv_year_lable).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
                findViewById<TextView>(R.id.tv_year_price).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
            }
            2 -> {
                findViewById<LinearLayout>(R.id.layout_month).setBackgroundDrawable(ContextCompat.getDrawable(instance, R.drawable.shape_btn_solid_gray_off))
                findViewById<LinearLayout>(R.id.layout_half_year).setBackgroundDrawable(ContextCompat.getDrawable(instance, R.drawable.shape_btn_solid_gray_off))
                findViewById<LinearLayout>(R.id.layout_year).setBackgroundDrawable(ContextCompat.getDrawable(instance, R.drawable.shape_btn_solid_gray_on))
                findViewById<TextView>(R.id.tv_month_lable).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
                findViewById<TextView>(R.id.tv_month_price).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
                findViewById<TextView>(R.id.tv_half_year_lable).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
                findViewById<TextView>(R.id.tv_half_year_price).setTextColor(ContextCompat.getColor(instance, R.color.primary_text))
                findViewById<TextView>(R.id.tv_year_lable).setTextColor(ContextCompat.getColor(instance, R.color.white))
                findViewById<TextView>(R.id.tv_year_price).setTextColor(ContextCompat.getColor(instance, R.color.white))
            }
        }
    }

    /**
     * Shows the dialog and fetches the profile for the given token. On returnCode 200 it stores
     * the profile as Gson JSON in preferences, posts the data object to RxBus subscribers and
     * finishes the activity. Otherwise it toasts the server message or the error text.
     */
    fun getUserInfo(userToken: String) {
        mProgressDialog.show()

        val apiService = NearbyApi.create(instance)
        apiService.getUserInfo(userToken = userToken)
                .compose(bindToLifecycle())
                .observeOn(MainSchedulers.mainThread())
                .doOnTerminate {
                    mProgressDialog.dismiss()
                }
                .subscribe(object : ResponseObserver<UserInfo>() {
                    override fun onSuccess(userInfo: UserInfo) {
                        if (userInfo.returnCode.toInt() == 200) {
                            // Replaces the response's token field with mUserToken, so the saved
                            // JSON and the broadcast object carry the stored token.
                            userInfo.data.userToken = mUserToken
                            instance.mUserInfo = Gson().toJson(userInfo.data)
                            /* 广播用户信息 */
                            RxBus.getInstance().post(userInfo.data)
                            instance.finish()
                        } else {
                            instance.toast(userInfo.message)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        instance.toast(responseException.message.toString())
                    }
                })
    }

    private fun doAlipay(orderInfo: AlipayOrderInfo) {
        val alipayRunnable = Runnable {
            // payV2 returns a result map once the Alipay flow ends. It runs on the thread started
            // below, and the map is posted to mHandler after 250 ms so it is parsed on the main
            // thread.
            val result = PayTask(instance).payV2(orderInfo.data, true)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessageDelayed(msg, 250)
        }
        /* 在子线程中调用 */
        val payThread = Thread(alipayRunnable)
        payThread.start()
    }

    /**
     * First step of both payment paths. On returnCode 200 it stores the order number and branches
     * on payType. 1 requests WeChat pay info with the token; 2 requests Alipay order info. Any
     * other payType stops after storing. Each step shows the dialog again, so it is dismissed and
     * reshown between requests.
     */
    fun createVIPOrder(payType: Int, vipType: String, userToken: String) {
        mProgressDialog.show()

        val apiService = NearbyApi.create(instance)
        apiService.createVIPOrder(type = vipType, userToken = userToken)
                .compose(bindToLifecycle())
                .observeOn(MainSchedulers.mainThread())
                .doOnTerminate {
                    mProgressDialog.dismiss()
                }
                .subscribe(object : ResponseObserver<VIPOrderInfo>() {
                    override fun onSuccess(mVIPOrderInfo: VIPOrderInfo) {
                        if (mVIPOrderInfo.returnCode.toInt() == 200) {
                            // Must be stored before branching: both branches read mOrderNo back,
                            // and the !! throws if the server sent no order number.
                            setMOrderNo(mVIPOrderInfo.data.orderNum)
                            when (payType) {
                                1 -> createWechatPayInfo(mOrderNo!!, userToken)
                                2 -> createAlipayInfo(mOrderNo!!)
                            }
                        } else {
                            instance.toast(mVIPOrderInfo.message)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        instance.toast(responseException.message.toString())
                    }
                })
    }


    /**
     * Needs returnCode 200 and a non-null data, otherwise it only toasts the server message.
     */
    fun createWechatPayInfo(orderNum: String, userToken: String) {
        mProgressDialog.show()

        val apiService = NearbyApi.create(instance)
        apiService.createWechatPayInfo(orderNo = orderNum, userToken = userToken)
                .compose(bindToLifecycle())
                .observeOn(MainSchedulers.mainThread())
                .doOnTerminate {
                    mProgressDialog.dismiss()
                }
                .subscribe(object : ResponseObserver<WechatPayInfo>() {
                    override fun onSuccess(mWechatPayInfo: WechatPayInfo) {
                        if (mWechatPayInfo.returnCode.toInt() == 200 && null != mWechatPayInfo.data) {
                            // Stored before doWeChatPay, so when the user returns from WeChat,
                            // onResume finds both the order number and the prepay id and queries
                            // the trade state.
                            setMPrepayId(mWechatPayInfo.data.prepayId)
                            /* 唤起微信支付 */
                            doWeChatPay(mPrepayId!!)
                        } else {
                            instance.toast(mWechatPayInfo.message)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        instance.toast(responseException.message.toString())
                    }
                })
    }

    /**
     * Unlike the WeChat request, this one sends only the order number, not the token.
     */
    fun createAlipayInfo(orderNum: String) {
        mProgressDialog.show()

        val apiService = NearbyApi.create(instance)
        apiService.createAlipayInfo(orderNum = orderNum)
                .compose(bindToLifecycle())
                .observeOn(MainSchedulers.mainThread())
                .doOnTerminate {
                    mProgressDialog.dismiss()
                }
                .subscribe(object : ResponseObserver<AlipayOrderInfo>() {
                    override fun onSuccess(mAlipayOrderInfo: AlipayOrderInfo) {
                        // Requires a non-empty order string in data, because doAlipay hands data
                        // straight to payV2.
                        if (mAlipayOrderInfo.returnCode.toInt() == 200 && !mAlipayOrderInfo.data.isNullOrEmpty()) {
                            doAlipay(mAlipayOrderInfo)
                        } else {
                            instance.toast(mAlipayOrderInfo.message)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        instance.toast(responseException.message.toString())
                    }
                })
    }

    /**
     * Plain setters for the payment state. The flow above sets mOrderNo, mPrepayId, mPayType and
     * mSelectedType through them instead of assigning the fields directly.
     */
    fun setMOrderNo(orderNo: String?) {
        mOrderNo = orderNo
    }

    fun setMPrepayId(prepayId: String?) {
        mPrepayId = prepayId
    }

    fun setMPayType(payType: Int) {
        mPayType = payType
    }

    fun setMSelectedType(selectedType: Int) {
        mSelectedType = selectedType
    }

    /**
     * Plain getters that return the current field values without checks, so the String ones can be
     * null before an order exists.
     */
    fun getMPayType(): Int {
        return mPayType
    }

    fun getMOrderNo(): String? {
        return mOrderNo
    }

    fun getMSelectedType(): Int {
        return mSelectedType
    }

    fun getMProgressDialog(): CustomProgressDialog {
        return mProgressDialog
    }

    fun getMPrepayId(): String? {
        return mPrepayId
    }
}
