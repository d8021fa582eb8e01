/*
 * Shows a waiting screen for a published item and lets the user either withdraw it or go back to
 * editing it. onCreate reads the item kind ("type") and id ("info_id") from the launching Intent,
 * adjusts texts, animation views and buttons for kinds 1–3, and wires the modify button to the
 * matching editor. The withdraw button asks for confirmation, then calls one of the three off*
 * methods. Each of these shows mProgressDialog, sends one NearbyApi request and dismisses the
 * dialog when the request ends. On a 200 return code it posts RxBus events and closes the screen.
 */
package com.callaza

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.ChangeStatusInfo
import com.sollevia.retrofitutilskt.parcelable.CommonResultInfo
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.common.Constant
import com.callaza.widget.CustomProgressDialog
import io.reactivex.functions.Action
import kotlinx.android.synthetic.main.activity_pending.*

class PendingActivity : BaseActivity() {

    val TAG: String = PendingActivity::class.java.simpleName

    // 1: resume, 2: dating info, 3: business info
    var type: Int = 0
    // Id of the item shown, taken from the "info_id" extra; it may be null when the extra is
    // absent.
    var mInfoId: String? = null

    // Created in onCreate before any click can call the off* methods, which show and dismiss it.
    lateinit var mProgressDialog: CustomProgressDialog

    // Resolves to this activity; it is used as the Context for the API client, the Intents and the
    // token preference.
    val instance: PendingActivity by lazy { this }

    // Token sent with every withdraw request, read and written through the preference delegate
    // under the name "userToken".
    var mUserToken: String by preference(instance, "userToken", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pending)
        // Default title; it stays only when type is not 1, 2 or 3, because those branches below
        // set it again.
        initToolbar(toolbar, "信息审核中")

        mProgressDialog = getProgressDialog(this)
        // Missing extra gives 0, which matches no branch below, so the default layout stays.
        type = intent.getIntExtra("type", 0)
        mInfoId = intent.getStringExtra("info_id")


        // Withdrawal needs an id. The empty check below stops the click before the dialog opens,
        // and the !! calls in the confirm listener depend on it.
        btn_off.setOnClickListener {
            if (mInfoId.isNullOrEmpty()) {
                toast("信息异常,暂时无法取消")
                return@setOnClickListener
            }
            showAlert("提示：", "取消发布后，他人将无法再查看此信息", "确定", DialogInterface.OnClickListener{ d, _ ->
                when (type) {
                    1 -> {
                        offVitaeInfo(mUserToken, mInfoId!!)
                    }
                    2 -> {
                        offDatingInfo(mUserToken, mInfoId!!)
                    }
                    3 -> {
                        offBusinessInfo(mUserToken, mInfoId!!)
                    }
                }
            }, "取消", DialogInterface.OnClickListener { dialog, _ ->
                dialog!!.cancel()
            })
        }

        // Each known kind swaps iv_anim for iv_anim2, shows layout_buttons and gives btn_modify
        // its own target editor.
        when (type) {
            1 -> {

                initToolbar(toolbar, "信息发布中")
                tv_title.text = "您的简历正在发布中..."
                tv_desc.text = "修改简历需要重新审核"
                iv_anim.visibility = View.GONE
                iv_anim2.visibility = View.VISIBLE
                layout_buttons.visibility = View.VISIBLE
                // Opens the resume editor in modify mode and closes this screen, so Back does not
                // return here.
                btn_modify.setOnClickListener {
                    val i = Intent(instance, VitaeActivity::class.java)
                    i.putExtra("isModify", true)
                    startActivity(i)
                    finish()
                }
            }
            2 -> {
                initToolbar(toolbar, "信息发布中")
                tv_title.text = "您的信息正在发布中..."
                tv_desc.text = "修改信息需要重新审核"
                iv_anim.visibility = View.GONE
                iv_anim2.visibility = View.VISIBLE
                layout_buttons.visibility = View.VISIBLE
                btn_modify.setOnClickListener {
                    val i = Intent(instance, DatingActivity::class.java)
                    i.putExtra("isModify", true)
                    startActivity(i)
                    finish()
                }
            }
            3 -> {
                initToolbar(toolbar, "信息发布中")
                tv_title.text = "您的信息正在发布中..."
                tv_desc.text = "修改信息需要重新审核"
                iv_anim.visibility = View.GONE
                iv_anim2.visibility = View.VISIBLE
                layout_buttons.visibility = View.VISIBLE
                btn_modify.setOnClickListener {
                    // Only this branch forwards the id, and it uses the key "infoid" rather than
                    // "info_id".
                    val i = Intent(instance, PublishActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("infoid", mInfoId)
                    i.putExtra("isModify", true)
                    i.putExtras(bundle)
                    startActivity(i)
                    finish()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow acts like the Back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    // Withdraws a business item. bindToLifecycle ties the request to this activity's lifecycle.
    // doAfterTerminate hides the progress dialog after either success or error.
    fun offBusinessInfo(userToken: String, infoId: String) {
        mProgressDialog.show()
        NearbyApi.create(instance).offBusinessInfo(userToken, infoId).compose(bindToLifecycle()).compose(MainSchedulers.ioToMain()).doAfterTerminate(object : Action {
            override fun run() {
                mProgressDialog.dismiss()
            }
        }).subscribe(object : ResponseObserver<CommonResultInfo>() {
            override fun onSuccess(mCommonResultInfo: CommonResultInfo) {
                // Only code 200 counts as success; any other code shows the server's message and
                // keeps the screen open.
                if (mCommonResultInfo.returnCode.toInt() == 200) {
                    toast("您的信息已下架")
                    // Unlike the other two withdrawals, this one also posts the refresh event for
                    // the publish list, besides the per-item status change.
                    RxBus.getInstance().post(Constant.refreshPublishListEvent)
                    RxBus.getInstance().post(ChangeStatusInfo(infoId))
                    finish()
                } else {
                    toast(mCommonResultInfo.message )
                }

            }

            // Network or HTTP errors run the base handling first and then show the exception
            // message.
            override fun onFailure(responseException: HttpResponseException) {
                super.onFailure(responseException)
                toast(responseException.message.toString())
            }
        })
    }

    // Same flow as offBusinessInfo for dating items, but on success it posts only
    // ChangeStatusInfo.
    fun offDatingInfo(userToken: String, infoId: String) {
        mProgressDialog.show()

        NearbyApi.create(instance).offDatingInfo(userToken, infoId).compose(bindToLifecycle()).compose(MainSchedulers.ioToMain()).doAfterTerminate(object : Action {
            override fun run() {
                mProgressDialog.dismiss()
            }
        }).subscribe(object : ResponseObserver<CommonResultInfo>() {
            override fun onSuccess(mCommonResultInfo: CommonResultInfo) {
                if (mCommonResultInfo.returnCode.toInt() == 200) {
                    toast("您的交友信息已下架")
                    RxBus.getInstance().post(ChangeStatusInfo(infoId))
                    finish()
                } else {
                    toast(mCommonResultInfo.message)
                }

            }

            override fun onFailure(responseException: HttpResponseException) {
                super.onFailure(responseException)
                toast(responseException.message.toString())
            }
        })
    }

    // Same flow for resumes; on success it posts only ChangeStatusInfo for this id and closes the
    // screen.
    fun offVitaeInfo(userToken: String, infoId: String) {
        mProgressDialog.show()

        NearbyApi.create(instance).offVitaeInfo(userToken, infoId).compose(bindToLifecycle()).compose(MainSchedulers.ioToMain()).doAfterTerminate(object : Action {
            override fun run() {
                mProgressDialog.dismiss()
            }
        }).subscribe(object : ResponseObserver<CommonResultInfo>() {
            override fun onSuccess(mCommonResultInfo: CommonResultInfo) {
                if (mCommonResultInfo.returnCode.toInt() == 200) {
                    toast("您的简历已下架")
                    RxBus.getInstance().post(ChangeStatusInfo(infoId))
                    finish()
                } else {
                    toast(mCommonResultInfo.message)
                }

            }

            override fun onFailure(responseException: HttpResponseException) {
                super.onFailure(responseException)
                toast(responseException.message.toString())
            }
        })
    }
}
