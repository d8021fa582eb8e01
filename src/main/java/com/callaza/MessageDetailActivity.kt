/*
 * Shows one system message passed in the launching intent and renders its HTML content. If the
 * content embeds an image, the text view is swapped for an image loaded from the API base URL. On
 * creation, an unread message (isRead of zero or less) is marked read through the API, and a 200
 * return code posts refresh events on RxBus so other screens can update. The options menu offers
 * delete, which asks for confirmation, calls the API, posts a list refresh and closes the screen.
 * Both requests are bound to the activity lifecycle and deliver results on the main thread.
 */
package com.callaza

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.parcelable.CommonResultInfo
import com.sollevia.retrofitutilskt.parcelable.SystemMessageInfoDataBean
import com.callaza.application.ImageLoader
import com.callaza.common.Constant
import com.callaza.widget.CenteredToolbar
import io.reactivex.functions.Action

class MessageDetailActivity : BaseActivity() {
    val TAG: String = MessageDetailActivity::class.java.simpleName
    val instance: MessageDetailActivity by lazy { this }
    lateinit var mMessageInfo: SystemMessageInfoDataBean

    /**
     * Backed by the "userToken" preference and read when changeSystemMessageStatus builds its
     * request.
     */
    var mUserToken: String by preference(
        instance,
        "userToken",
        ""
    )

    /**
     * Dismisses the delete confirmation by cancelling the dialog. The !! throws if the dialog
     * passed in is null.
     */
    class CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
            di!!.cancel()
        }
    }

    /**
     * setContentView must run before the image getter below calls findViewById. The intent must
     * carry a "messageInfo" extra of this bean type, or the !! operators or the cast throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)

        //读取传递的消息内容信息
        mMessageInfo =
            intent.extras!!.getParcelable<Parcelable>("messageInfo")!! as SystemMessageInfoDataBean

        // The !! throws if the message has no title.
        initToolbar(findViewById<CenteredToolbar>(R.id.toolbar), mMessageInfo.title!!)

        val spanned = Html.fromHtml(mMessageInfo.content,
            object : Html.ImageGetter {
                // Returning null means no image is drawn inline. A non-empty source instead shows
                // the image view, hides the text view and loads ApiService.baseUrl plus the source
                // into the image view.
                override fun getDrawable(source: String?): Drawable? {
                    if (!TextUtils.isEmpty(source)) {
                        findViewById<ImageView>(R.id.iv_message_detail).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.content).visibility = View.GONE
                        ImageLoader.with(instance).load(ApiService.baseUrl + source)
                            .centerCrop()
                            .into(findViewById<ImageView>(R.id.iv_message_detail))
                    }
                    return null
                }
            }, null)
        // The text is assigned even when the image getter has already hidden this view, so image
        // messages show only the image.
        findViewById<TextView>(R.id.content).text = spanned

        //将信息状态设置为已读
        if (mMessageInfo.isRead <= 0) {
            // This endpoint takes the id as a string, whereas deleteSystemMessage passes it as an
            // Int.
            changeSystemMessageStatus(mMessageInfo.id.toString())

        }
    }

    /**
     * 修改系统信息状态，标记为已读
     */
    fun changeSystemMessageStatus(messageId: String) {
        NearbyApi.create(instance)
            .changeSystemMessageStatus(mUserToken, messageId)
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doAfterTerminate(Action { })
            .subscribe(object : ResponseObserver<CommonResultInfo>() {
                override fun onSuccess(mCommonResultInfo: CommonResultInfo) {
                    // Any return code other than 200 counts as a failure, and the server's message
                    // is shown instead. The refresh events are not posted in that case.
                    if (mCommonResultInfo.returnCode.toInt() == 200) {
                        RxBus.getInstance().post(Constant.refreshMessageListEvent)
                        RxBus.getInstance().post(Constant.refreshMessageStatusEvent)
                    } else
                        toast(mCommonResultInfo.message)
                }

                override fun onFailure(responseException: HttpResponseException) {
                    // The base observer's failure handling runs first. toString() shows the text
                    // "null" when the exception has no message.
                    super.onFailure(responseException)
                    toast(responseException.message.toString())
                }
            })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            // Deletion runs only from the dialog's positive button. The negative button just
            // cancels the dialog.
            R.id.action_delete -> {
                //删除系统消息
                showAlert("提示：",
                    "确定删除该条信息？",
                    DialogInterface.OnClickListener { _, _ -> deleteSystemMessage(mMessageInfo.id) }, CancelClickListener())
                true
            }
            else -> false
        }
    }

    fun deleteSystemMessage(messageId: Int) {
        NearbyApi.create(instance)
            .deleteSystemMessage(messageId)
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doAfterTerminate(Action { })
            .subscribe(object : ResponseObserver<CommonResultInfo>() {
                override fun onSuccess(mCommonResultInfo: CommonResultInfo) {
                    if (mCommonResultInfo.returnCode.toInt() == 200) {
                        toast("信息已删除")
                        RxBus.getInstance().post(Constant.refreshMessageListEvent)
                        // The refresh event is posted before finishing so the message list can
                        // drop the deleted entry.
                        finish()
                    } else
                        toast(mCommonResultInfo.message)
                }

                override fun onFailure(responseException: HttpResponseException) {
                    super.onFailure(responseException)
                    toast(responseException.message.toString())
                }
            })
    }

    /**
     * Clearing before inflating keeps a single delete item each time the menu is prepared again.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(R.menu.menu_delete, menu)
        return true
    }
}
