/*
 * Runs the login screen, which checks the phone number, the password and the agreement checkbox
 * before any request is sent. A successful login saves the user JSON, id and token through the
 * preference-delegated properties. A second request then fetches an IM token, signed with
 * IMUserInfoMap headers, saves it, opens MainActivity and finishes. disableButtons shows the
 * progress dialog while a request is running and hides it again on any failure. The phone field is
 * reformatted into 3-4-4 groups as the user types, and an RxBus login-done message also closes the
 * screen.
 */
package com.callaza

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.HeaderInterceptor
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.IMUserInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfo
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.common.CheckUtils
import com.callaza.common.Constant
import com.callaza.common.HashUtils
import com.callaza.widget.CustomProgressDialog
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_login.*
import java.util.HashMap
import kotlin.math.floor

class LoginActivity : BaseActivity() {
    /**
     * Lazily resolves to the activity itself, so it serves as the Context for the preference
     * delegates, intents and toasts below.
     */
    val instance: LoginActivity by lazy { this }

    /**
     * Each property is delegated to preference with a key and a default, so writes in the success
     * callbacks go through that delegate; mUserId defaults to -1.
     */
    var mUserInfo: String by preference(instance, "userInfo", "")
    var mUserId: Int by preference(instance, "userId", -1)
    var mUserToken: String by preference(instance, "userToken", "")
    var mIMUserToken: String by preference(instance, "userToken_IM", "")

    lateinit var mProgressDialog: CustomProgressDialog
    /**
     * Flipped by tapping layout_agreement; login is refused while it is false.
     */
    private var isAgreeAgreement = false

    val TAG: String = LoginActivity::class.java.simpleName
    /**
     * Lets onWindowFocusChanged focus the phone input only on the first focus gain, not on every
     * return to the window.
     */
    var isFirst = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setupUI(this, container)
        // mProgressDialog is lateinit, so it must be set here before any call to disableButtons,
        // including the one in onDestroy.
        mProgressDialog = getProgressDialog(this)

        phone_number_til.animatedEditText.addTextChangedListener(textWatcher)

        initEvent()

        login_btn.setOnClickListener {
            val phoneNumber = phone_number_et.text
            val pwd = password_et.text
            // The checks run top to bottom and only the first failing one reports; spaces added by
            // the watcher are stripped first, so "138 0013 8000" is checked and sent as
            // "13800138000".
            when {
                phoneNumber == null || phoneNumber.isEmpty() -> phone_number_til.showError("请输入手机号码")
                !CheckUtils.isMobileNumber(phoneNumber.toString().replace(" ", "")) -> phone_number_til.showError("手机号码不正确")
                pwd == null || pwd.isEmpty() -> password_til.showError("请输入密码")
                !isAgreeAgreement -> toast("请点击我已阅读并同意《服务协议》和《隐私政策》")
                else -> loginIn(phoneNumber.toString().replace(" ", ""), pwd.toString())
            }
        }
        // Clears focus from both inputs on any touch of the background, and returns false so the
        // touch is not consumed.
        container.setOnTouchListener { _, _ ->
            phone_number_til.clearInputFocus()
            password_til.clearInputFocus()
            false
        }
        /***
         * 重置密码
         */
        tv_forget_pwd.setOnClickListener {
            startActivity(Intent(instance, ResetPwdActvity::class.java))
        }
        /***
         * 注册页面
         */
        tv_register.setOnClickListener {
            startActivity(Intent(instance, RegisterActvity::class.java))
        }
        layout_agreement.setOnClickListener {
            // Toggles agreement and swaps the checkbox drawable to match the new state.
            isAgreeAgreement = !isAgreeAgreement// 去反

            if (isAgreeAgreement) cb_login.setButtonDrawable(ContextCompat.getDrawable(instance,R.drawable.ic_checked))
            else  cb_login.setButtonDrawable(ContextCompat.getDrawable(instance,R.drawable.ic_unchecked))
        }
        /**
         * 阅读服务协议
         */
        layout_agreement_service.setOnClickListener {
            // Both agreement links open AgreementActivity and differ only in the "title" extra
            // passed in the bundle.
            val intent = Intent(instance, AgreementActivity::class.java)
            val bundle = Bundle()
            bundle.putString("title","注册协议条款")
            intent.putExtras(bundle)
            startActivity(intent)
        }
        /**
         * 阅读隐私政策
         */
        layout_agreement_privacy.setOnClickListener {
            val intent = Intent(instance, AgreementActivity::class.java)
            val bundle = Bundle()
            bundle.putString("title","隐私政策")
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The true argument dismisses the progress dialog and re-enables the login button.
        disableButtons(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // isFirst is flipped on the first pass, so later focus gains leave the cursor where the
        // user put it.
        if (hasFocus && isFirst) {
            isFirst = !isFirst
            phone_number_til.focusInput()
        }
    }

    fun initEvent() {
        // Listens for String messages on the bus for as long as the lifecycle binding allows, and
        // finishes this screen when Constant.loginDoneEvent arrives.
        RxBus.getInstance().subscribeOn(
                String::class.java,
                bindToLifecycle(),
                object : Consumer<String> {
                    override fun accept(message: String) {
                        if (message == Constant.loginDoneEvent) {
                            this@LoginActivity.finish()
                        }
                    }
                }
        )
    }

    fun disableButtons(isEnabled: Boolean) {
        // The argument means "enable": true hides the dialog and enables the button, false shows
        // the dialog and disables the button.
        if (isEnabled) mProgressDialog.dismiss() else mProgressDialog.show()
        login_btn.isEnabled = isEnabled
    }

    fun loginIn(phoneNumber: String, password: String) {
        // The button stays disabled through both requests; only failure paths re-enable it, while
        // the success path finishes the activity instead.
        disableButtons(false)
        NearbyApi.create(instance).loginIn(phoneNumber, password)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(Action { })
                .subscribe(object : ResponseObserver<UserInfo>() {
                    override fun onSuccess(userInfo: UserInfo) {
                        // returnCode is converted to Int and only 200 counts as success; any other
                        // code shows the server message and unlocks the button.
                        if (userInfo.returnCode.toInt() == 200) {
                            Log.i(TAG, "--- loginIn --- userId: ${userInfo.data.userId}")
                            /**
                             * 用户信息
                             */
                            mUserInfo = Gson().toJson(userInfo.data)
                            mUserId = userInfo.data.userId
                            mUserToken = userInfo.data.userToken
                            /**
                             * 融合IM
                             */
                            getIMUserInfo(mUserId.toString(), userInfo.data.nickName, userInfo.data.headImg)
                        } else {
                            instance.toast(userInfo.message!!)
                            disableButtons(true)
                        }
                    }

                    override fun onFailure(e: HttpResponseException) {
                        super.onFailure(e)
                        instance.toast(e.message.toString())
                        disableButtons(true)
                    }
                })
    }

    /**
     * IM接口
     */
    fun getIMUserInfo(userId: String, userName: String, avatar: String) {
        // A separate client is built against ApiService.imUrl, and each call gets a freshly
        // constructed IMUserInfoMap, so its timestamp and nonce are new for every request.
        NearbyApi.createWithInterceptor(instance, ApiService.imUrl, HeaderInterceptor(IMUserInfoMap()))
            .getIMUserInfo(userId,userName, avatar)
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doFinally(Action { })
            .subscribe(object : ResponseObserver<IMUserInfo>() {
                override fun onSuccess(mIMUserInfo: IMUserInfo) {
                    // Only code 200 stores the IM token and moves on to MainActivity; any other
                    // code shows the numeric code and re-enables login.
                    if (mIMUserInfo.code == 200) {
                        mIMUserToken = mIMUserInfo.token
                        startActivity(Intent(instance, com.callaza.MainActivity::class.java))
                        this@LoginActivity.finish()
                    } else {
                        instance.toast("IM errorCode : ${mIMUserInfo.code}")
                        disableButtons(true)
                    }
                }

                override fun onFailure(e: HttpResponseException) {
                    super.onFailure(e)
                    instance.toast(e.message.toString())
                    disableButtons(true)
                }
            })
    }

    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        // The text is rebuilt so that spaces survive only at positions 3 and 8. For example,
        // typing the fourth digit of "1380" gives sb "1380" at length 4, so a space is inserted
        // before the last char, producing "138 0".
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) return
            val sb = StringBuilder()
            var i = 0
            while (i < s.length) {
                // A space at input index 3 or 8 is kept, and any other space is dropped, which
                // cleans up spaces the user types or pastes.
                if (i != 3 && i != 8 && s[i] == ' ') {
                    i++
                    continue
                } else {
                    sb.append(s[i])
                    //在3和8位的时候，为它增加一个空格
                    if (sb.length == 4 || sb.length == 9) {
                        val c = sb[sb.length - 1]
                        if (' ' != c) sb.insert(sb.length - 1, ' ')
                    }
                }
                i++
            }
            // setText below fires this watcher again. The second pass rebuilds identical text and
            // stops here, which ends the recursion, or drops one more left-over space first.
            if (sb.toString() != s.toString()) {
                // For the "1380" example, start is 3 and before is 0, and sb[3] is a space, so
                // index goes 4 then 5, which puts the cursor after the "0" in "138 0".
                var index = start + 1
                // This moves the cursor past the formatting. On an insert (before == 0) that lands
                // on a space it skips one more place. On a delete it steps back before the space.
                // A one-character delete elsewhere moves back one. A dropped space can leave the
                // text shorter than start, so the cursor is kept within the field's final text.
                if (start < sb.length && sb[start] == ' ') {
                    if (before == 0) index++ else index--
                } else {
                    if (before == 1) index--
                }

                phone_number_et.setText(sb.toString())
                // setSelection is clamped to the final text length, because a nested pass through
                // this watcher can shorten the text.
                phone_number_et.setSelection(minOf(index, phone_number_et.length()))
            }
        }

        override fun afterTextChanged(s: Editable) {
            // Validation runs on the digits only and only once 11 or more are present; shorter
            // input clears any error already shown.
            val str = s.toString().replace(" ", "")
            if (str.length >= 11) {
                if (!CheckUtils.isMobileNumber(str)) phone_number_til.showError("手机号格式不正确")
            } else {
                if (phone_number_til.error != null) phone_number_til.hideError()
            }
        }
    }

    // Signed request headers for the IM user-info call
    private class IMUserInfoMap : HashMap<String, String>() {
        init {
            // The timestamp is in whole seconds.
            val userTime = "${System.currentTimeMillis() / 1000}"
            // floor returns a Double, so the nonce string carries a decimal part such as ".0".
            val userRandom = "${floor(Math.random() * 1_000_000)}"
            // The signature is hashed over the app secret followed by the same nonce and timestamp
            // strings that are sent as headers, so all three must come from this one instance.
            val userSignature = HashUtils.hash("${Constant.imAppSecret}$userRandom$userTime")
            put("App-Key", Constant.imAppKey)
            put("Timestamp", userTime)
            put("Nonce", userRandom)
            put("Signature", userSignature)
        }
    }
}
