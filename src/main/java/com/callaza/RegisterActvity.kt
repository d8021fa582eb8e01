/*
 * Registers a new account by phone number. The user enters a phone number, requests an SMS code,
 * fills in two passwords and accepts the agreement; a location fix is then taken before the
 * register request is sent. Control passes from the register button through local checks to
 * startLocation, whose callback calls register, whose success calls getIMUserInfo; that call
 * stores a second token, posts the login event and opens the next screens. Results are written to
 * preference-backed properties, so they outlast the activity, and disableButtons keeps the
 * progress dialog and the register button's enabled state in step.
 */
package com.callaza

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import androidx.core.content.ContextCompat

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.HeaderInterceptor
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.CommonResultInfo
import com.sollevia.retrofitutilskt.parcelable.IMUserInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfo
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.common.CheckUtils
import com.callaza.common.Constant
import com.callaza.common.LocationHelper
import com.callaza.common.HashUtils
import com.callaza.widget.CustomProgressDialog

import io.reactivex.functions.Action

import kotlinx.android.synthetic.main.activity_register.*

import kotlin.math.floor

/**
 * Register Activity
 */
class RegisterActvity : BaseActivity() {

    val TAG: String = RegisterActvity::class.java.simpleName

    /**
     * Always this activity; the anonymous listeners below use it as their Context.
     */
    val instance by lazy { this }
    /**
     * Assigned in onCreate, so touching it earlier throws; it is shared by getVerificationCode and
     * disableButtons.
     */
    lateinit var mProgressDialog: CustomProgressDialog
    /**
     * Held so onDestroy can cancel it; it stays null until a code request succeeds.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Flipped by taps on layout_agreement; the register button refuses to proceed while it is
     * false, and this code never saves it across instances.
     */
    private var agreementAccepted = false

    /**
     * Each of these properties reads and writes the named preference key, returning the given
     * default ("" or -1) while the key is absent.
     */
    var mUserInfo by preference(instance, "userInfo", "")

    var mUserId by preference(instance, "userId", -1)

    var mUserToken by preference(instance, "userToken", "")

    var mIMUserToken by preference(instance, "userToken_IM", "")

    var mCity by preference(instance, "city", "")

    var mDistrict by preference(instance, "district", "")

    var mProvince by preference(instance, "province", "")

    var mAdCode by preference(instance, "adcode", "")

    /**
     * Regroups the phone field as 3-4-4 digits while the user types and flags a malformed number
     * once enough digits are present.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            // Grouping spaces are removed first, so "138 1234 5678" is checked as the 11-digit
            // "13812345678".
            val phoneNumber = editable.toString().replace(" ", "")
            // Numbers shorter than 11 digits are never flagged, and a leftover error is cleared,
            // so partial input is not marked wrong.
            if (phoneNumber.length >= 11) {
                if (!CheckUtils.isMobileNumber(phoneNumber)) {
                    phone_number_til.showError("手机号格式不正确")
                }
            } else {
                if (phone_number_til.error != null) {
                    phone_number_til.hideError()
                }
            }
        }

        override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
            if (TextUtils.isEmpty(text)) return
            // 按 3-4-4 分组插入空格
            val newText = StringBuilder()
            // Rebuilds the text. A space is kept only at input index 3 or 8, where the grouping
            // already expects one, and every other space is dropped.
            for (index in 0..text.length - 1) {
                if (index != 3 && index != 8 && text[index] == ' ') {
                    continue
                }
                newText.append(text[index])
                // When the builder reaches length 4 or 9 with a digit last, a space goes in before
                // that digit. For example, "138" plus '1' becomes "1381", then "138 1".
                if ((newText.length == 4 || newText.length == 9)
                        && newText[newText.length - 1] != ' ') {
                    newText.insert(newText.length - 1, ' ')
                }
            }
            // setText re-runs this watcher; the second pass produces identical text, so this check
            // is what ends the recursion.
            if (newText.toString() != text.toString()) {
                // The cursor is placed from where the edit began. Typing '5' at start 3 of "138
                // 1234" gives "138 5123 4"; index 3 is a space and lengthBefore is 0, so selection
                // is 3+1+1 = 5, just after the '5'. A deletion instead steps the cursor back.
                var selection = start + 1
                // A dropped space can leave the text shorter than start, and setText's own pass
                // may drop one more, so the cursor is kept within the field's final text.
                if (start < newText.length && newText.get(start) == ' ') {
                    if (lengthBefore == 0) {
                        ++selection
                    } else {
                        --selection
                    }
                } else if (lengthBefore == 1) {
                    --selection
                }
                phone_number_et.setText(newText.toString())
                phone_number_et.setSelection(minOf(selection, phone_number_et.length()))
            }
        }

        // Required by TextWatcher; nothing is needed before a change.
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
    }

    /**
     * 开始倒计时
     */
    private fun startCountDownTimer() {
        // The button stays unclickable for the full 60 s, so no new code can be requested until
        // onFinish.
        btn_send_code.setClickable(false)
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows the whole seconds left; 59000 ms reads "0:59".
                btn_send_code.setText(String.format("发送验证码(0:%02d)", millisUntilFinished / 1000))
            }

            override fun onFinish() {
                btn_send_code.setClickable(true)
                btn_send_code.setText("重新获取验证码")
            }
        }
        countDownTimer!!.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick and onFinish from touching the button after the activity is
        // gone.
        countDownTimer?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        setupUI(this, container)

        mProgressDialog = getProgressDialog(this)
        // Attached at creation, so every edit, including setText from the watcher itself, passes
        // through it.
        phone_number_til.animatedEditText.addTextChangedListener(this.textWatcher)

        btn_send_code.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The !! throws if the field returns null text.
                val phoneNumber = phone_number_et.getText()!!
                if (!verificationPhoneNumber(phoneNumber)) {
                    return
                }
                // The server receives bare digits, with the grouping spaces removed.
                getVerificationCode(phoneNumber.toString().replace(" ", ""))
            }
        })

        // Both agreement links open AgreementActivity and differ only in the "title" extra.
        layout_agreement_service.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(instance, AgreementActivity::class.java)
                val bundle = Bundle()
                bundle.putString("title", "注册协议条款")
                intent.putExtras(bundle)
                startActivity(intent)
            }
        })

        layout_agreement_privacy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(instance, AgreementActivity::class.java)
                val bundle = Bundle()
                bundle.putString("title", "隐私政策")
                intent.putExtras(bundle)
                startActivity(intent)
            }
        })
        btn_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        layout_agreement.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The checkbox drawable is the only visible sign of the flag and is switched
                // together with it.
                agreementAccepted = !agreementAccepted
                if (agreementAccepted) {
                    cb_register.setButtonDrawable(ContextCompat.getDrawable(instance, R.drawable.ic_checked))
                } else {
                    cb_register.setButtonDrawable(ContextCompat.getDrawable(instance, R.drawable.ic_unchecked))
                }
            }

        })

        btn_register.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // The checks run in a fixed order: agreement, phone, code, password, confirmation,
                // match. The first failure shows its error and returns, so each tap shows at most
                // one message.
                if (!agreementAccepted) {
                    this@RegisterActvity.toast("请点击我已阅读并同意《服务协议》和《隐私政策》")
                    return
                }

                val phoneNumber = phone_number_et.getText()!!
                if (!verificationPhoneNumber(phoneNumber)) {
                    return
                }
                val verificationCode = ed_verification_code.getText()
                if (TextUtils.isEmpty(verificationCode)) {
                    til_verification_code.showError("请输入验证码")
                    return
                }
                val password = password_et.text
                if (TextUtils.isEmpty(password)) {
                    password_til.showError("请填写密码")
                    return
                }
                val password2 = et_password2.text
                if (TextUtils.isEmpty(password2)) {
                    til_password2.showError("请填写确认密码")
                    return
                }
                // The two fields are compared by their string contents.
                if (!password.toString().equals(password2.toString())) {
                    til_password2.showError("两次密码不一致")
                    return
                }

                // The phone is sent without spaces, while the password is sent exactly as typed.
                // Nothing is sent here; registration only starts from the location callback.
                startLocation(phoneNumber.toString().replace(" ", ""), password.toString(), verificationCode.toString())
            }
        })
    }

    /**
     * Registration proceeds only after a fix with error code 0. Any other code shows a message,
     * sends no request and leaves the register button enabled. Code 12 gets an alert dialog
     * instead of a toast.
     */
    private fun startLocation(phoneNumber: String, password: String, code: String) {
        val locationHelper: LocationHelper = LocationHelper.getInstance()
        locationHelper.init(instance, object : AMapLocationListener {
            override fun onLocationChanged(aMapLocation: AMapLocation) {
                val errorCode = aMapLocation.errorCode
                if (errorCode != 0) {
                    if (errorCode != 12) {
                        this@RegisterActvity.toast(aMapLocation.errorInfo)
                    } else {
                        instance.showAlert("提示：", "请在手机设置-》安全和隐私-》定位服务中，将“访问我的位置信息”打开即可")
                    }
                } else {
                    // The region is saved to preferences before the request. The district is saved
                    // but not sent to register.
                    mAdCode = aMapLocation.adCode.toString()
                    mDistrict = aMapLocation.district.toString()
                    mCity = aMapLocation.city.toString()
                    mProvince = aMapLocation.province.toString()
                    register(phoneNumber, password, code, mProvince, mCity, mAdCode)
                }
            }
        })
        locationHelper.startLocation()
    }

    /**
     * 检验手机号码是否合法
     */
    fun verificationPhoneNumber(phoneNumber: Editable): Boolean {
        // An empty field gets its own message. Otherwise the digits are checked with the spaces
        // removed, as in the watcher.
        if (phoneNumber.length == 0) {
            phone_number_til.showError("请输入手机号码")
            return false
        } else if (!CheckUtils.isMobileNumber(phoneNumber.toString().replace(" ", ""))) {
            phone_number_til.showError("手机号码不正确")
            return false
        }
        return true
    }

    /**
     * 获取验证码
     */
    fun getVerificationCode(phoneNumber: String) {
        // The dialog is dismissed in doFinally, so it closes after either success or failure.
        // bindToLifecycle ties the request to this activity's lifecycle.
        mProgressDialog.show()
        NearbyApi.create(instance).sendVerificationCode(phoneNumber)
                .compose(bindToLifecycle()).compose(MainSchedulers.ioToMain())
                .doFinally(object : Action {
                    override fun run() {
                        mProgressDialog.dismiss()
                    }
                })
                .subscribe(object : ResponseObserver<CommonResultInfo>() {
                    override fun onSuccess(t: CommonResultInfo) {
                        // The countdown starts only on return code 200, so a rejected send leaves
                        // the button usable at once.
                        if (t.returnCode.toInt() == 200) {
                            startCountDownTimer()
                        } else {
                            instance.toast(t.message)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        this@RegisterActvity.toast(responseException.message.toString())
                    }
                })
    }

    /**
     * false shows the dialog and disables registering; true dismisses the dialog and enables it
     * again.
     */
    fun disableButtons(isEnabled: Boolean) {
        when {
            isEnabled -> mProgressDialog.dismiss()
            else -> mProgressDialog.show()
        }

        btn_register.isEnabled = isEnabled
    }

    /**
     * 注册
     */
    fun register(phoneNumber: String, password: String, code: String, province: String, city: String, adcode: String) {
        // The button stays disabled until the IM step finishes the activity or one of the failure
        // branches calls disableButtons(true).
        disableButtons(false)
        NearbyApi.create(instance).register(phoneNumber, password, code, province, city, adcode)
                .compose(bindToLifecycle()).compose(MainSchedulers.ioToMain())
                .doFinally(object : Action {
                    override fun run() {
                    }
                })
                .subscribe(object : ResponseObserver<UserInfo>() {
                    override fun onSuccess(t: UserInfo) {
                        if (t.returnCode.toInt() == 200) {
                            this@RegisterActvity.toast("注册成功！")
                            // The whole data object is stored as JSON, while the id and token are
                            // also kept under their own keys.
                            mUserInfo = Gson().toJson(t.data)
                            mUserId = t.data.userId
                            mUserToken = t.data.userToken

                            // Success does not re-enable the button; the dialog stays up while the
                            // IM request runs.
                            getIMUserInfo(mUserId.toString(), t.data.nickName, t.data.headImg)

                        } else {
                            instance.toast(t.message.toString())
                            disableButtons(true)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        this@RegisterActvity.toast(responseException.message.toString())
                        disableButtons(true)
                    }
                })
    }

    fun getIMUserInfo(userId: String, userName: String, avatar: String) {

        // A separate client is built for ApiService.imUrl with signed headers computed once, when
        // the map is built: Timestamp is in seconds and Signature is HashUtils.hash of secret +
        // nonce + timestamp. floor returns a Double, so the nonce text looks like "483920.0".
        NearbyApi.createWithInterceptor(instance, ApiService.imUrl,
                HeaderInterceptor(object : HashMap<String, String>() {
                    init {
                        val timestamp = (System.currentTimeMillis() / 1000).toString()
                        val nonce = floor(Math.random() * 1000000).toString()
                        val signature = HashUtils.hash(Constant.imAppSecret + nonce + timestamp)
                        put("App-Key", Constant.imAppKey)
                        put("Timestamp", timestamp)
                        put("Nonce", nonce)
                        put("Signature", signature)
                    }
                }))
                .getIMUserInfo(userId, userName, avatar)
                .compose(bindToLifecycle()).compose(MainSchedulers.ioToMain())
                .doFinally(object : Action {
                    override fun run() {

                    }
                })
                .subscribe(object : ResponseObserver<IMUserInfo>() {
                    override fun onSuccess(t: IMUserInfo) {
                        // This response reports status in code, not returnCode.
                        if (t.code == 200) {
                            mIMUserToken = t.token

                            // The login event is posted first. UserInfoActivity then starts on top
                            // of MainActivity, and this screen closes.
                            RxBus.getInstance().post(Constant.loginDoneEvent)
                            startActivity(Intent(instance, MainActivity::class.java))
                            startActivity(Intent(instance, UserInfoActivity::class.java))
                            this@RegisterActvity.finish()

                        } else {
                            // The failing code is shown and the form is re-enabled, while the
                            // registration data already saved stays in preferences.
                            instance.toast("IM errorCode : " + t.code.toString())
                            disableButtons(true)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        instance.toast(responseException.message.toString())
                        disableButtons(true)
                    }
                })
    }
}
