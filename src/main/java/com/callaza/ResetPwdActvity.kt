/*
 * Runs a password-reset screen for a phone account. The phone field is reformatted with separator
 * spaces and checked as the user types. The send-code button validates the number, strips the
 * spaces and requests a code; a successful reply starts a 60-second countdown that blocks repeat
 * requests. The submit button checks the code, the password and its confirmation before calling
 * resetPassword, which closes the screen on success. Both requests show a shared progress dialog
 * that is set up in onCreate and dismissed when the request ends.
 */
package com.callaza

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.CommonResultInfo
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.common.CheckUtils
import com.callaza.widget.CustomProgressDialog

import io.reactivex.functions.Action

import kotlinx.android.synthetic.main.activity_reset_pwd.*

class ResetPwdActvity : BaseActivity() {

    // Lazily yields the activity itself, so the preference delegates and the API calls can use it
    // as their context.
    val instance: ResetPwdActvity by lazy {this}
    val TAG = ResetPwdActvity::class.java.simpleName
    var mPhoneNumber: String by preference(instance,"phoneNumber","")
    var mUserInfoStr: String by preference(instance,"userInfo","")
    var mIsVip: Int by preference(instance,"isVip",0)
    var mPassWord: String by preference(instance,"password","")
    var mAdCode: String by preference(instance,"adcode","")


    // Kept so onDestroy can cancel a running countdown; it stays null until the first successful
    // code request.
    private var mCountDownTimer:CountDownTimer? = null

    private val mTextWatch = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Spaces are stripped before counting, so "138 0013 8000" (13 chars) counts as 11
            // digits; shorter input clears any earlier error so it does not linger while typing.
            val phoneNumber = s.toString().replace(" ", "")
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

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        // Reformats the input as "xxx xxxx xxxx" and keeps the cursor in place
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) return
            val sb = StringBuilder()
            var i = 0
            while (i < s.length) {
                // Spaces survive only at raw positions 3 and 8; any other space is dropped and the
                // separators are rebuilt below.
                if (i != 3 && i != 8 && s[i] == ' ') {
                    i++
                    continue
                } else {
                    sb.append(s[i])
                    // When the builder reaches length 4 or 9, a space goes before its last char so
                    // separators sit at indexes 3 and 8. For example, "1381234" becomes "138
                    // 1234": at "1381" a space is inserted at index 3.
                    if (sb.length == 4 || sb.length == 9) {
                        if (sb[sb.length - 1] != ' ') {
                            sb.insert(sb.length - 1, ' ')
                        }
                    }
                }
                i++
            }
            // setText below fires this watcher again. On that second pass the text is mostly
            // already formatted, so this check fails and the recursion stops; else that pass drops
            // one more left-over space first.
            if (sb.toString() != s.toString()) {
                // The cursor normally lands just after the changed character. If that position now
                // holds an inserted space, it moves forward on typing (before == 0) or back on
                // deletion, so it never sits on the separator. A dropped space can leave the text
                // shorter than start, so the cursor is kept within the field's final text.
                var index = start + 1
                // Typing "1" after "138" gives start=3 and before=0; sb becomes "138 1" and sb[3]
                // is a space, so index goes from 4 to 5, which is the end of the text.
                if (start < sb.length && sb[start] == ' ') {
                    if (before == 0) {
                        index++
                    } else {
                        index--
                    }
                } else {
                    // Deleting one char where no separator follows moves the cursor back to start,
                    // where the removed char was.
                    if (before == 1) {
                        index--
                    }
                }
                phone_number_et.setText(sb.toString())
                phone_number_et.setSelection(minOf(index, phone_number_et.length()))
            }
        }
    }

    private fun startCountDownTimer() {

        // Blocks further taps until onFinish re-enables the button.
        btn_send_code.setClickable(false)
        // Runs 60000 ms with 1000 ms ticks; onTick shows the remaining whole seconds with two
        // digits, so 59000 ms shows as "0:59".
        mCountDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                btn_send_code.setClickable(true)
                btn_send_code.text = "发送验证码"
            }

            override fun onTick(millisUntilFinished: Long) {
                btn_send_code.text = String.format("发送验证码(0:%02d)", millisUntilFinished / 1000)
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending countdown from updating the button after the activity is
        // gone.
        mCountDownTimer?.cancel()
    }

    // Assigned in onCreate; both request methods show it, so they must not run before onCreate.
    lateinit var mProgressDialog: CustomProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)
        setupUI(this, container)
        mProgressDialog = getProgressDialog(this)
        phone_number_til.animatedEditText.addTextChangedListener(mTextWatch)

        btn_send_code.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The !! throws if the field returns null text.
                val phoneNumberText = phone_number_et.getText()!!
                if (!verificationPhoneNumber(phoneNumberText)) return
                    getResetPWDVCode(phoneNumberText.toString().replace(" ", ""))
            }
        })

        btn_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        btn_register.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val phoneNumberText = phone_number_et.getText()!!
                // Checks run in order: phone, code, password, confirmation, then a match check.
                // The first failure shows its error on its own field and stops. The request is
                // sent only when all checks pass.
                if (!verificationPhoneNumber(phoneNumberText)) {
                    return
                }
                val verificationCodeText = ed_verification_code.getText()
                if (TextUtils.isEmpty(verificationCodeText)) {
                    til_verification_code.showError("请输入验证码")
                    return
                }
                val passwordText = password_et.getText()
                if (TextUtils.isEmpty(passwordText)) {
                    password_til.showError("请填写密码")
                    return
                }
                val pwdConfirmText = et_password2.getText()
                if (TextUtils.isEmpty(pwdConfirmText)) {
                    til_password2.showError("请填写确认密码")
                    return
                }
                if (passwordText.toString() != pwdConfirmText.toString()){
                    til_password2.showError("两次密码不一致")
                    return
                }
                // Only the phone number has its spaces removed; the password and code are sent as
                // typed.
                resetPassword(phoneNumberText.toString().replace(" ", ""), passwordText.toString(), verificationCodeText.toString())
            }
        })

    }
    // Returns true only for non-empty text that passes CheckUtils once spaces are removed.
    // Otherwise it shows one of two errors and returns false.
    fun verificationPhoneNumber(phoneNumber: Editable): Boolean {
        if (phoneNumber.length == 0) {
            phone_number_til.showError("请输入手机号码")
        } else if (!CheckUtils.isMobileNumber(phoneNumber.toString().replace(" ", ""))) {
            phone_number_til.showError("手机号码不正确")
        } else {
            return true
        }
        return false
    }

    fun getResetPWDVCode(phoneNumber:String) {
        // The dialog opens before the request; the doFinally below closes it on success, on error,
        // or when the lifecycle binding disposes the stream.
        mProgressDialog.show()

        NearbyApi.create(instance).getResetPWDVCode(phoneNumber)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(Action {
                    mProgressDialog.dismiss()
                })
                .subscribe(object : ResponseObserver<CommonResultInfo>() {
                    override fun onSuccess(mVerificationCodeInfo: CommonResultInfo) {
                        // returnCode is turned into an Int. Only 200 starts the countdown; any
                        // other code just shows the server's message.
                        if (mVerificationCodeInfo.returnCode.toInt() == 200) {
                            startCountDownTimer()
                        } else {
                            instance.toast(mVerificationCodeInfo.message)
                        }
                    }

                    // The base handling runs first, then the exception message is shown as a
                    // toast.
                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        this@ResetPwdActvity.toast(responseException.message.toString())
                    }
                })
    }

    fun resetPassword(phoneNumber: String, password:String,code:String) {
        mProgressDialog.show()
        NearbyApi.create(instance).resetPassword(phoneNumber,password,code)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(Action {
                    mProgressDialog.dismiss()
                })
                .subscribe(object : ResponseObserver<CommonResultInfo>() {
                    override fun onSuccess(mCommonResultInfo: CommonResultInfo) {
                        // A 200 reply shows a success toast and closes the screen; any other code
                        // leaves the form open and shows the server message.
                        if (mCommonResultInfo.returnCode.toInt() == 200) {
                            this@ResetPwdActvity.toast("密码修改成功！")
                            finish()
                        } else {
                            instance.toast(mCommonResultInfo.message.toString())
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        this@ResetPwdActvity.toast(responseException.message.toString())
                    }
                })
    }
}
