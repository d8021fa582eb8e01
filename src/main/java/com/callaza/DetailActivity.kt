/*
 * Shows one listing received in the launching intent's extras: a text body chosen by its parent
 * category, the author's avatar, name, area and post time, and a row of thumbnails that open a
 * full-screen image viewer. While the screen is set up, addMyHistory reports the view to the
 * server with a type code chosen by the same category switch. The current user's profile is parsed
 * from a stored JSON string and replaced by any UserInfoDataBean posted on RxBus. Its status gates
 * the chat and contact buttons, which otherwise offer PremiumActivity. showBottomSheetDialog
 * builds the contact sheet, where empty phone, WeChat or QQ rows are hidden.
 */
package com.callaza

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.github.curioustechizen.ago.RelativeTimeTextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.CommonResultInfo
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.application.ImageLoader
import com.callaza.common.TimeUtils
import com.callaza.common.ApkInstaller
import com.callaza.widget.CenteredToolbar
import com.callaza.widget.CustomProgressDialog
import com.stfalcon.imageviewer.StfalconImageViewer

import io.reactivex.functions.Consumer
import io.rong.imkit.CImageView
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

class DetailActivity : BaseActivity() {
    val TAG: String = DetailActivity::class.java.simpleName

    @Suppress("PLUGIN_WARNING")
    val instance by lazy { this }

    /**
     * The current user's id, token and JSON profile are read through preference delegates keyed
     * "userId", "userToken" and "userInfo", with defaults -1 and "". mUserId hides the contact
     * button on the user's own listings, and mUserToken is sent with addMyHistory.
     */
    var mUserId: Int by preference(instance, "userId", -1)
    var mUserToken: String by preference(instance, "userToken", "")
    var mUserInfoStr: String by preference(instance, "userInfo", "")

    lateinit var mProgressDialog: CustomProgressDialog

    /**
     * Assigned only when the intent carries non-empty extras, yet both button handlers read it.
     */
    lateinit var mCallaZaDataBean: CallaZaDataBean
    private lateinit var viewer: StfalconImageViewer<String>
    /**
     * Assigned only when imgUrl is non-empty; the viewer is opened only from thumbnails built in
     * that same branch.
     */
    lateinit var mImageList: List<String>
    lateinit var mUserInfo: UserInfoDataBean

    private var infoType = 0  //0：自我介绍 1：详情 2：求职

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // 处理返回按钮点击事件
                onBackPressed()
                true
            }
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        val toolbar = findViewById<CenteredToolbar>(R.id.toolbar)
        initToolbar(toolbar, "详情信息")

        val layout = findViewById<LinearLayout>(R.id.container)
        setupUI(instance, layout)

        mProgressDialog = getProgressDialog(instance)

        initEvent()

        // Both button handlers read this parsed profile's status, and the RxBus subscription in
        // initEvent may replace it later.
        mUserInfo = Gson().fromJson(mUserInfoStr, UserInfoDataBean::class.java)

        val extras = intent.extras
        if (null != extras && !extras.isEmpty) {
            //获取传入的信息
            mCallaZaDataBean = extras.getParcelable<CallaZaDataBean>("CallaZaDataBean")!!

            //只有在别人的信息时才显示联系按钮
            findViewById<MaterialButton>(R.id.btn_contact).visibility =
                if (mCallaZaDataBean.author.userId == mUserId) View.GONE else View.VISIBLE

            // "2", "3" and "12" show the raw details with type 1, "4" builds the job-seeking text
            // with type 2, and any other value shows self-introduction plus requirements with type
            // 0.
            when (mCallaZaDataBean.proParentCategory) {
                "2", "3", "12" -> { //显示详情信息
                    val tvDetail = findViewById<TextView>(R.id.tv_content)
                    tvDetail.text = mCallaZaDataBean.details
                    infoType = 1
                }
                "4" -> {
                    //求职信息
                    val tvDetail = findViewById<TextView>(R.id.tv_content)
                    // Example: occupation "A", empty certificate and requirements "B" produce
                    // "职业经历：\n\n A\n\n期望工作要求：\n\n B". The certificate section is added only when
                    // that field is non-empty.
                    var detailText = "职业经历：\n\n "
                    detailText += mCallaZaDataBean.occupation + "\n\n"
                    detailText += if (mCallaZaDataBean.skillCertificate.isNullOrEmpty()) "" else
                        "技能证书：\n\n " + mCallaZaDataBean.skillCertificate + "\n\n"
                    detailText += "期望工作要求：\n\n " + mCallaZaDataBean.requirements
                    tvDetail.text = detailText
                    infoType = 2
                }
                else -> { //显示自我介绍
                    val tvDetail = findViewById<TextView>(R.id.tv_content)
                    val detailText = "自我介绍：\n\n " +
                            mCallaZaDataBean.selfIntroduction +
                            "\n\n交友要求：\n\n " +
                            mCallaZaDataBean.requirements
                    tvDetail.text = detailText
                    infoType = 0
                }
            }

            // Called after the switch, so infoType already holds this listing's code.
            addMyHistory(mCallaZaDataBean.id.toString(), infoType)

            val ivVip = findViewById<ImageView>(R.id.iv_vip)
            // isVip is converted with toInt, and the badge shows only for values above zero; the
            // contact sheet uses the same rule.
            ivVip.visibility = if (mCallaZaDataBean.isVip!!.toInt() > 0) View.VISIBLE else View.GONE

            val ivAvatar = findViewById<CImageView>(R.id.iv_avatar)
            ivAvatar.setAvatar(Uri.parse(mCallaZaDataBean.author.headImg))

            val tvNickName = findViewById<TextView>(R.id.tv_name)
            tvNickName.text = mCallaZaDataBean.author.nickName

            val tvArea = findViewById<TextView>(R.id.tv_adcode)
            tvArea.text = "${mCallaZaDataBean.author.city} ${mCallaZaDataBean.author.area}"

            //time
            if (!mCallaZaDataBean.addTime.isNullOrEmpty()) {
                val tvTime = findViewById<RelativeTimeTextView>(R.id.tv_time)
                // addTime is converted to epoch milliseconds and becomes the reference time the
                // view shows as a relative age. When addTime is empty, the view is left untouched.
                tvTime.setReferenceTime(TimeUtils.convert2MillisTime(mCallaZaDataBean.addTime!!))
            }

            //images
            if (!mCallaZaDataBean.imgUrl.isNullOrEmpty()) {
                // Splitting on commas gives one URL per thumbnail, so "a,b" gives two. Each is
                // appended in order to layout_images, and the image change listener finds a
                // thumbnail by that same index.
                mImageList = mCallaZaDataBean.imgUrl!!.split(",")

                mImageList.indices.forEach { position ->
                    val imageUrl = mImageList[position]
                    Log.i(TAG, "--- mImageUrl ---$imageUrl")
                    val view = layoutInflater.inflate(R.layout.layout_image, null)
                    val ivImage = view.findViewById<ImageView>(R.id.iv_image)
                    // The list position is stored as a tag keyed by the view's own id, and the
                    // click handler reads it back with the same key to choose the viewer's start
                    // page.
                    ivImage.setTag(ivImage.id, position)

                    ivImage.setOnClickListener {
                        val clickTag = it.getTag(it.id) as Int

                        // Each tap builds a new viewer over the whole list, starting at the tapped
                        // image. Pages load with the same placeholder and error drawable as the
                        // thumbnails. viewer keeps the instance returned by show(), which the
                        // change listener uses to point the transition image at the thumbnail of
                        // the page now shown.
                        viewer = StfalconImageViewer.Builder<String>(this@DetailActivity,  mImageList)
                        { imageView, image ->
                            ImageLoader.with(this@DetailActivity)
                                .load(image)
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.placeholder)
                                .into(imageView)
                        }
                            .withStartPosition(clickTag)
                            .withHiddenStatusBar(false)
                            .withTransitionFrom(it as ImageView?)
                            .withImageChangeListener { position ->
                                run {
                                    //update the transition image to the thumbnail of the shown image
                                    viewer.updateTransitionImage(findViewById<LinearLayout>(R.id.layout_images).getChildAt(position).findViewById(R.id.iv_image))
                                }
                            }.show()
                    }

                    // The thumbnail uses the placeholder for both loading and errors.
                    ImageLoader.with(instance)
                            .load(imageUrl)
                            .placeholder(R.drawable.placeholder)
                            .error(R.drawable.placeholder)
                            .into(ivImage)

                    val imageLayout = findViewById<LinearLayout>(R.id.layout_images)
                    imageLayout.addView(view)
                }
            }
        }

        // With status above zero, opens a private conversation whose target id is the author's
        // user id and whose title is the author's nickname, passing along the same extras.
        // Otherwise an alert offers PremiumActivity or cancels.
        findViewById<MaterialButton>(R.id.btn_IM).setOnClickListener {
            if (mUserInfo.status.toInt() > 0) {
                //跳转到会话界面
                val conversationType = Conversation.ConversationType.PRIVATE //会话类型
                val targetId = mCallaZaDataBean.author.userId.toString() //对方ID
                val title = mCallaZaDataBean.author.nickName //消息title

                RongIM.getInstance().startConversation(instance, conversationType, targetId, title, extras)

            } else {
                //弹出提示用户，不是会员不能在线沟通
                val message = "您不是VIP用户，无法在线沟通。"
                showAlert("提示：", message, "开通会员",
                    DialogInterface.OnClickListener { _, _ ->
                        val premiumActivity = Intent(instance, PremiumActivity::class.java)
                        startActivity(premiumActivity)
                    },
                    "取消", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
            }
        }


        // With status above zero, shows the author's contact sheet. Otherwise the same premium
        // alert appears with a contact-specific message.
        findViewById<MaterialButton>(R.id.btn_contact).setOnClickListener {
            if (mUserInfo.status.toInt() > 0) {
                //弹出对方联系方式
                showBottomSheetDialog(instance, mCallaZaDataBean)

            } else {
                //弹出提示用户，不是会员不能联系对方
                val message = "您不是VIP用户，无法获取对方联系方式。"
                showAlert("提示：", message, "开通会员",
                    DialogInterface.OnClickListener { _, _ ->
                        val premiumActivity = Intent(instance, PremiumActivity::class.java)
                        startActivity(premiumActivity)
                    },
                    "取消", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
            }
        }
    }

    fun initEvent() {
        // Passes bindToLifecycle() and overwrites mUserInfo with each posted UserInfoDataBean, so
        // a status change made elsewhere is seen by the next button tap without reopening the
        // screen.
        RxBus.getInstance().subscribeOn(UserInfoDataBean::class.java, bindToLifecycle(), object : Consumer<UserInfoDataBean> {
            override fun accept(t: UserInfoDataBean) {
                mUserInfo = t
            }
        })
    }

    fun showBottomSheetDialog(context: Context, callaZaDataBean: CallaZaDataBean) {
        // Takes the listing as a parameter rather than reading mCallaZaDataBean, so it fills the
        // sheet only from what it is given.
        val bottomSheetDialog = BottomSheetDialog(context, R.style.BottomSheetDialogTheme)
        val dialogView = layoutInflater.inflate(R.layout.dialog_bottom_sheet_contact, null)
        val layoutPhoneNumber = dialogView.findViewById<LinearLayout>(R.id.layout_phonenumber)
        val layoutWechat = dialogView.findViewById<LinearLayout>(R.id.layout_wechat)
        val layoutQQ = dialogView.findViewById<LinearLayout>(R.id.layout_qq)
        val ivAvatar = dialogView.findViewById<CImageView>(R.id.iv_headImg)
        val ivVip = dialogView.findViewById<ImageView>(R.id.iv_vip)
        val tvName = dialogView.findViewById<TextView>(R.id.tv_nickName)
        val tvArea = dialogView.findViewById<TextView>(R.id.tv_location)
        val tvPhone = dialogView.findViewById<TextView>(R.id.tv_phoneNumber)
        val tvWechat = dialogView.findViewById<TextView>(R.id.tv_wechat)
        val tvQQ = dialogView.findViewById<TextView>(R.id.tv_qq)

        ivVip.visibility = if (callaZaDataBean.isVip!!.toInt() > 0) View.VISIBLE else View.GONE
        ivAvatar.setAvatar(Uri.parse(callaZaDataBean.author.headImg))
        // The contact label falls back from contacts to name to nickName, then to "". Example:
        // empty contacts, name "X" and phone "123" show "123(X)". When all three are empty, only
        // the phone is shown, with no brackets.
        val contacts = if (!callaZaDataBean.contacts.isNullOrEmpty()) callaZaDataBean.contacts!!
        else if (!callaZaDataBean.name.isNullOrEmpty()) callaZaDataBean.name!!
        else if (!callaZaDataBean.nickName.isNullOrEmpty()) callaZaDataBean.nickName!! else ""
        tvName.text = callaZaDataBean.author.nickName
        tvPhone.text = "${callaZaDataBean.phone}${
            if (contacts.isNullOrEmpty()) "" else
                "(${contacts})"
        }"
        tvWechat.text = callaZaDataBean.wechat
        tvQQ.text = callaZaDataBean.qq


        // Each row is hidden when its value is null or empty, so the phone row's tap handler only
        // runs when phone has a value.
        layoutQQ.visibility = if (!callaZaDataBean.qq.isNullOrEmpty()) View.VISIBLE else View.GONE
        layoutWechat.visibility = if (!callaZaDataBean.wechat.isNullOrEmpty()) View.VISIBLE else View.GONE
        layoutPhoneNumber.visibility = if (!callaZaDataBean.phone.isNullOrEmpty()) View.VISIBLE else View.GONE
        tvArea.text = "${callaZaDataBean.author.city} ${callaZaDataBean.author.area}"

        layoutPhoneNumber.setOnClickListener {
            //打电话操作
            ApkInstaller.callPhone(instance, callaZaDataBean.phone!!)
        }

        layoutWechat.setOnClickListener {
            // copyText is called on the text view that shows the WeChat value, and a toast
            // follows.
            tvWechat.copyText(context)
            toast("已复制")
        }

        layoutQQ.setOnClickListener {
            tvQQ.copyText(context)
            toast("已复制")
        }

        bottomSheetDialog.setContentView(dialogView)

        // design_bottom_sheet is the Material container that holds dialogView. Giving it a
        // transparent background leaves only the inflated layout's own background visible.
        val bottomSheetInternal =
            bottomSheetDialog.window!!.findViewById<View>(R.id.design_bottom_sheet)
        bottomSheetInternal.setBackgroundResource(android.R.color.transparent)

        bottomSheetDialog.show()
    }

    /**
     * 添加我看过的信息记录
     */
    fun addMyHistory(infoId: String, type: Int) {
        // The request carries the listing id, the type code and the stored token, runs through
        // MainSchedulers.ioToMain() and is bound to the activity lifecycle. doAfterTerminate
        // dismisses the progress dialog after either outcome.
        NearbyApi.create(instance)
            .addMyHistory(infoId, type, mUserToken)
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doAfterTerminate { mProgressDialog.dismiss() }
            .subscribe(object:
                ResponseObserver<CommonResultInfo>() {
                override fun onSuccess(commonResultInfo: CommonResultInfo) {
                    // A response whose returnCode is not 200 shows the server's message as a
                    // toast, while a 200 response shows nothing.
                    if (commonResultInfo.returnCode.toInt() != 200) {
                        toast(commonResultInfo.message!!)
                    }
                }
                override fun onFailure(responseException: HttpResponseException) {
                    // The base observer's failure handling runs first, then the exception message
                    // is shown as a toast.
                    super.onFailure(responseException)
                    toast(responseException.message.toString())
                }
            })
    }
}
