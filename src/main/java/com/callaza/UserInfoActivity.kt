/*
 * Profile editor for nickname, gender and avatar, backed by a saved JSON profile held in a
 * preference. Avatar flow: the row opens a bottom sheet, permissions are requested, then the
 * camera or album returns to onActivityResult, UCrop crops the image, and the crop result stores a
 * local path in mAvatarUrl. The Done button either sends mAvatarUrl as-is or compresses it with
 * Luban and uploads it first. setUserInfo then saves the returned profile, posts it on RxBus and
 * calls setIMUserInfo, whose success finishes the activity. Every request shows the shared
 * mProgressDialog, which onCreate must create first, and dismisses it in doFinally.
 */
package com.callaza

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Dimension
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.HeaderInterceptor
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.IMUserInfo
import com.sollevia.retrofitutilskt.parcelable.UploadImagesInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.sollevia.retrofitutilskt.upload.UploadFileUtils
import com.callaza.common.CameraHelper
import com.callaza.common.Constant
import com.callaza.common.DensityUtil
import com.callaza.common.FilePathUtil
import com.callaza.common.HashUtils
import com.callaza.widget.AnimatedEditText
import com.callaza.widget.AnimatedInputLayout
import com.callaza.widget.CenteredToolbar
import com.callaza.widget.CustomProgressDialog
import com.callaza.widget.TouchDrawableListener
import com.yalantis.ucrop.UCrop

import io.rong.imkit.CImageView

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

import java.io.File
import java.security.SecureRandom

class UserInfoActivity : BaseActivity() {

    /**
     * Assigned only when the saved JSON parses to a non-null bean, so readers must check
     * isInitialized first.
     */
    lateinit var mUserInfo: UserInfoDataBean

    val TAG = DatingActivity::class.java.simpleName
    /**
     * Resolves lazily to this activity and is used wherever a Context or Activity is required.
     */
    val instance: UserInfoActivity by lazy { this }

    /**
     * The same codes select the action in getPermission and identify the returning result in
     * onActivityResult.
     */
    val REQUEST_CODE_CAMERA = 999
    val REQUEST_CODE_ALBUM = 998
    var mAvatarUrl: String? = null

    /**
     * The token is read from the preference and sent with setUserInfo; the second preference holds
     * the profile JSON that setUserInfo writes and onCreate reads back.
     */
    var mUserToken by preference(instance, "userToken", "")
    var mUserInfoStr by preference(instance, "userInfo", "")

    /**
     * Created in onCreate. Every network method shows it and dismisses it in doFinally, so nested
     * calls show it again.
     */
    lateinit var mProgressDialog: CustomProgressDialog
    /**
     * Rebuilt on each showBottomSheetDialog call; onActivityResult guards it with isInitialized
     * because it may never have been opened.
     */
    lateinit var dialog: BottomSheetDialog

    /**
     * TYPE_NULL together with non-focusable stops the keyboard, so gender can only be changed
     * through showGenderRadio.
     */
    private fun disableEditText(editText: EditText) {
        editText.inputType = InputType.TYPE_NULL
        editText.isFocusable = false
    }

    fun showGenderRadio(defaultGender: String) {

        val radioView = layoutInflater.inflate(R.layout.dialog_radio, null)
        val radioGroup = radioView.findViewById<RadioGroup>(R.id.rg_gender)

        // Preselection example: "女" checks the button at index 1, while "" or "男" checks index 0.
        // One button is therefore checked whenever the dialog opens.
        if (defaultGender.isNotEmpty() && defaultGender != "男") {
            val radioButton = radioGroup.getChildAt(1) as RadioButton
            radioButton.isChecked = true
        } else {
            val radioButton = radioGroup.getChildAt(0) as RadioButton
            radioButton.isChecked = true
        }

        val builder = AlertDialog.Builder(instance, R.style.MyAlertDialog)

        val title = TextView(instance)
        // Title height and padding are converted from dp so the custom title scales with screen
        // density.
        title.height = DensityUtil.dp2px(instance, 48F)
        title.setPadding(DensityUtil.dp2px(instance, 16F), DensityUtil.dp2px(instance, 12F), 0, 0)
        title.text = "性别"
        title.setTextSize(Dimension.SP, 19F)
        title.setTextColor(ContextCompat.getColor(instance, R.color.colorAccent))
        title.gravity = Gravity.CENTER_VERTICAL

        builder.setCustomTitle(title)

        // Copies the checked button's label into et_gender. On submit, the label "男" becomes
        // gender code "0" and any other text becomes "1".
        builder.setPositiveButton("确定", { dialog, which ->
            run {
                val radioButtonID = radioGroup.checkedRadioButtonId
                val radioButton = radioGroup.findViewById<RadioButton>(radioButtonID)
                findViewById<AnimatedEditText>(R.id.et_gender).setText(radioButton.text.toString())
                findViewById<AnimatedInputLayout>(R.id.til_gender).showFilledState()
            }
        })

        builder.setNegativeButton("取消", DismissClickListener)

        builder.setView(radioView)
        builder.show()
    }

    /**
     * Camera and album both go through getPermission before launching. The sheet stays open until
     * onActivityResult dismisses it on RESULT_OK, or until Cancel is pressed.
     */
    fun showBottomSheetDialog(context: Context) {

        dialog = BottomSheetDialog(context)

        @SuppressLint("InflateParams")
        val dialogView = layoutInflater.inflate(R.layout.dialog_bottom_sheet_choose_picture, null)

        val textNavCamera = dialogView.findViewById<TextView>(R.id.dialog_navigation_camera)
        val textNavAlbum = dialogView.findViewById<TextView>(R.id.dialog_navigation_album)
        val textCancel = dialogView.findViewById<TextView>(R.id.dialog_cancel)

        textNavCamera.setOnClickListener {
            getPermission(REQUEST_CODE_CAMERA)
        }

        textNavAlbum.setOnClickListener {
            getPermission(REQUEST_CODE_ALBUM)
        }

        textCancel.setOnClickListener { dialog.dismiss() }

        dialog.setContentView(dialogView)

        // Must run after setContentView. It clears the sheet container's default background so
        // only the inflated layout's own background is drawn.
        val dialogSheetBackground = dialog.window!!.findViewById<View>(R.id.design_bottom_sheet)
        dialogSheetBackground.setBackgroundResource(android.R.color.transparent)

        dialog.show()
    }

    /**
     * Luban leaves files under 100 KB unchanged, and NotGifFilter skips GIFs and empty paths.
     * Output is written to CameraHelper.imageDir.
     */
    fun doCompressImage(imageFilePath: String, onCompressListener: OnCompressListener) {

        // launch() is called on the value returned by the run block, which is the builder returned
        // by setCompressListener.
        Luban.with(this).run {
            load(imageFilePath)
            ignoreBy(100)
            setTargetDir(CameraHelper.imageDir)
            filter(NotGifFilter)
            setCompressListener(onCompressListener)
        }.launch()
    }

    protected fun doCropImage(imagePath: String) {

        val options  = UCrop.Options().run {
            // Allows zooming up to 10x, shows a circular dimmed overlay, and animates the image
            // back into bounds over 500 ms.
            setMaxScaleMultiplier(10F)

            setCircleDimmedLayer(true)
            setShowCropFrame(true)

            setImageToCropBoundsAnimDuration(500)
            setShowCropFrame(false)
            this
        }

        val uCrop = UCrop.of(
            Uri.fromFile(File(imagePath.replace("file://", ""))),
            Uri.fromFile(File(imagePath.replace("file://", ""))))

        uCrop.withOptions(options)
        uCrop.withAspectRatio(1f, 1f)
        uCrop.withMaxResultSize(DensityUtil.getScreenWidth(instance), DensityUtil.getScreenHeight(this) + DensityUtil.getStatusBarHeight(this))

        uCrop.start(instance)
    }

    /**
     * Requests all three permissions together, so denying any of them shows the toast and neither
     * the camera nor the album is opened.
     */
    private fun getPermission(requestCode: Int) {

        val permissionArray = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PermissionsUtil.requestPermission(instance, object : PermissionListener {
            override fun permissionDenied(permission: Array<String>) {
                this@UserInfoActivity.toast("权限失败，无法操作")
            }

            override fun permissionGranted(permission: Array<String>) {
                // Depends on the granted array keeping the requested order. Any other order is
                // handled like a denial.
                if (permission[0] == Manifest.permission.CAMERA
                    && permission[1] == Manifest.permission.READ_EXTERNAL_STORAGE
                    && permission[2] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {

                    if (requestCode == REQUEST_CODE_CAMERA) {
                        CameraHelper.openCamera(instance, REQUEST_CODE_CAMERA)
                    } else if (requestCode == REQUEST_CODE_ALBUM) {
                        CameraHelper.openAlbum(instance, REQUEST_CODE_ALBUM)
                    }
                } else {
                    this@UserInfoActivity.toast("权限失败，无法操作")
                }
            }

        }, *permissionArray)
    }

    /**
     * Uploads the compressed file as multipart parts. A 200 code with non-empty data passes that
     * data to setUserInfo as the avatar value; any other response shows the server message.
     */
    fun uploadImages(imageFilePath: String, nickName: String, gender: String) {

        mProgressDialog.show()

        NearbyApi.create(instance).uploadImages(UploadFileUtils.createFileParts(imageFilePath))
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally {
                    run { mProgressDialog.dismiss() }
                }
                .subscribe(object : ResponseObserver<UploadImagesInfo>() {
                    override fun onSuccess(mUploadImagesInfo: UploadImagesInfo) {
                        if (mUploadImagesInfo.returnCode.toInt() == 200 && !mUploadImagesInfo.data.isNullOrEmpty()) {
                            setUserInfo(mUploadImagesInfo.data, nickName, gender)
                        } else {
                            this@UserInfoActivity.toast(mUploadImagesInfo.message)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        this@UserInfoActivity.toast(responseException.message.toString())
                    }
                })
    }

    /**
     * imageFilePath may be null or empty when no avatar was chosen; it is forwarded unchanged. The
     * saved profile and the IM update are written only for code 200.
     */
    fun setUserInfo(imageFilePath: String?, nickName: String, gender: String) {

        mProgressDialog.show()

        NearbyApi.create(instance).setUserInfo(mUserToken, imageFilePath, nickName, gender)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally { run { mProgressDialog.dismiss() } }
                .subscribe(object : ResponseObserver<UserInfo>() {
                    override fun onSuccess(userInfo: UserInfo) {
                        if (userInfo.returnCode.toInt() == 200) {
                            // The stored token is written into the returned bean before
                            // serialization, so the saved JSON keeps the token for later reads of
                            // the preference.
                            userInfo.data.userToken = mUserToken

                            mUserInfoStr = Gson().toJson(userInfo.data)
                            setIMUserInfo(userInfo.data.userId.toString(), userInfo.data.nickName, userInfo.data.headImg)

                            // Other subscribers receive the updated profile through RxBus even if
                            // the IM call later fails.
                            RxBus.getInstance().post(userInfo.data)

                        } else {
                            this@UserInfoActivity.toast(userInfo.message)
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        this@UserInfoActivity.toast(responseException.message.toString())
                    }
                })
    }

    /**
     * Uses a separate client for ApiService.imUrl. The headers are computed once, when the map is
     * built at this call. Only IM code 200 closes the activity; any other code is shown in a
     * toast.
     */
    fun setIMUserInfo(userId: String, userName: String, avatar: String) {

        mProgressDialog.show()

        // Request headers signed with the app secret, a random nonce and the timestamp in seconds
        NearbyApi.createWithInterceptor(instance, ApiService.imUrl, HeaderInterceptor(object : HashMap<String, String>() {
            init {
                // Converts milliseconds to whole seconds, for example 1234567890123 becomes
                // "1234567890".
                val timestamp = (System.currentTimeMillis() / 1000).toString()
                // Math.floor returns a Double, so the string keeps ".0". For example, 0.12345678
                // gives 123456.78, which floors to 123456.0 and becomes "123456.0".
                val nonce = Math.floor(SecureRandom().nextDouble() * 1000000).toString()
                // The concatenation order is secret, then nonce, then timestamp, and the header
                // values must be the same strings that were hashed.
                val signature = HashUtils.hash(Constant.imAppSecret + nonce + timestamp)
                put("App-Key", Constant.imAppKey)
                put("Timestamp", timestamp)
                put("Nonce", nonce)
                put("Signature", signature)
            }
        })).setIMUserInfo(userId, userName, avatar)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally { run { mProgressDialog.dismiss() } }
                .subscribe(object : ResponseObserver<IMUserInfo>() {
                    override fun onSuccess(mIMUserInfo: IMUserInfo) {
                        if (mIMUserInfo.code == 200) {
                            Log.i(TAG, "--- setIMUserInfo ---$userId")
                            finish()

                        } else {
                            instance.toast("IM errorCode : ${mIMUserInfo.code}")
                        }
                    }

                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                        instance.toast(responseException.message.toString())
                    }
                })
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera, album or crop leaves mAvatarUrl unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (::dialog.isInitialized && dialog.isShowing) dialog.dismiss()

            when (requestCode) {

                REQUEST_CODE_CAMERA -> {
                    // Runs only when CameraHelper holds a capture Uri. The media scan broadcast
                    // makes the new photo visible to other apps before cropping.
                    CameraHelper.imageUri?.run {
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, CameraHelper.imageUri))

                        val imageFilePath: String = CameraHelper.imageFilePath
                        Log.i(TAG, "--- camera imageFilePath ---$imageFilePath")
                        doCropImage(imageFilePath)
                    }
                }

                REQUEST_CODE_ALBUM -> {
                    // A missing Intent ends the whole method, not just this branch.
                    if (data == null) return

                    val imageUri: Uri? = data.data
                    imageUri?.run {
                        // Resolves the picked content Uri to a file path, with
                        // CameraHelper.imageDir passed as the directory argument, so that UCrop
                        // can open it as a File.
                        val imageFilePath = FilePathUtil.getPath(instance, imageUri, CameraHelper.imageDir)

                        Log.i(TAG, "--- imageFilePath2 ---$imageFilePath")
                        doCropImage(imageFilePath)
                    }
                }

                UCrop.REQUEST_CROP -> {
                    if (data != null) {
                        mAvatarUrl = UCrop.getOutput(data).toString()
                        mAvatarUrl = mAvatarUrl!!.replace("file://","")

                        Log.i(TAG, "--- resultUri ---$mAvatarUrl")
                        findViewById<CImageView>(R.id.iv_avatar).setAvatar(Uri.parse(mAvatarUrl))
                    } else {
                        throw NullPointerException()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView has to come before every findViewById, and mProgressDialog must exist
        // before any click can start a request.
        setContentView(R.layout.activity_userinfo)

        val toolbar = findViewById<CenteredToolbar>(R.id.toolbar)
        initToolbar(toolbar, "个人信息")

        val container = findViewById<NestedScrollView>(R.id.container)
        setupUI(instance, container)

        mProgressDialog = getProgressDialog(this)

        // mUserInfoStr defaults to an empty string when nothing has been saved yet, which parses
        // to null and leaves mUserInfo unset.
        Gson().fromJson(mUserInfoStr, UserInfoDataBean::class.java)?.let { mUserInfo = it }
        if (::mUserInfo.isInitialized) {
            // An unchanged avatar keeps the saved headImg, which Done sends directly when it is
            // empty or contains "http".
            mAvatarUrl = mUserInfo.headImg

            findViewById<AnimatedEditText>(R.id.et_nickname).setText(mUserInfo.nickName)

            // Sex "0" shows "男" and any other value shows "女", which is the reverse of the mapping
            // used on submit.
            val gender = if (mUserInfo.sex == "0") "男" else "女"
            findViewById<AnimatedEditText>(R.id.et_gender).setText(gender)

            findViewById<CImageView>(R.id.iv_avatar).setAvatar(Uri.parse(mAvatarUrl))
        }

        disableEditText(findViewById<AnimatedEditText>(R.id.et_gender))

        // Touching the field's right-hand drawable opens the picker with the current text, which
        // decides the preselected button.
        findViewById<AnimatedEditText>(R.id.et_gender).setOnTouchListener(object : TouchDrawableListener.RightDrawableListener(findViewById<AnimatedEditText>(R.id.et_gender)) {
            override fun onDrawableClick(): Boolean {
                showGenderRadio(findViewById<AnimatedEditText>(R.id.et_gender).text.toString())
                return true
            }
        })

        findViewById<AnimatedEditText>(R.id.et_gender).setOnClickListener { showGenderRadio(findViewById<AnimatedEditText>(R.id.et_gender).text.toString()) }

        findViewById<RelativeLayout>(R.id.layout_avatar).setOnClickListener {
            showBottomSheetDialog(instance)
        }

        // While an error is displayed, focus changes leave the styling alone. Gaining focus
        // colours the line and clears the "设置昵称" placeholder; losing focus hides the line.
        findViewById<AnimatedInputLayout>(R.id.til_nickname).editText!!.onFocusChangeListener = View.OnFocusChangeListener { _, gotFocus ->
            if (findViewById<AnimatedInputLayout>(R.id.til_nickname).error != null) return@OnFocusChangeListener

            if (gotFocus) {
                findViewById<AnimatedInputLayout>(R.id.til_nickname).setLineColor(ContextCompat.getColor(instance, R.color.colorAccent))
                findViewById<AnimatedInputLayout>(R.id.til_nickname).showFocusedState()

                if (findViewById<AnimatedEditText>(R.id.et_nickname).text.toString() == "设置昵称") findViewById<AnimatedEditText>(R.id.et_nickname).setText("")
            } else {
                findViewById<AnimatedInputLayout>(R.id.til_nickname).setLineColor(ContextCompat.getColor(instance, android.R.color.transparent))
            }
        }

        // The nickname must be non-empty and differ from the placeholder "设置昵称"; otherwise an
        // error is shown on til_nickname.
        findViewById<TextView>(R.id.btn_done).setOnClickListener {
            val nickName = findViewById<AnimatedEditText>(R.id.et_nickname).text

            if (!nickName.isNullOrEmpty() && nickName.toString() != "设置昵称") {
                val gender = findViewById<AnimatedEditText>(R.id.et_gender).text

                // Example: an avatar containing "http" or an empty avatar goes straight to
                // setUserInfo with no upload, while a local path such as "/a/b.jpg" is compressed
                // first. Empty gender text maps to "1".
                if (mAvatarUrl.isNullOrEmpty() || mAvatarUrl!!.contains("http")) {
                    setUserInfo(mAvatarUrl, nickName.toString(), if (gender.toString() == "男") "0" else "1")
                } else {

                    doCompressImage(mAvatarUrl!!, object : OnCompressListener {
                        override fun onStart() {
                        }

                        override fun onSuccess(file: File?) {
                            Log.i(TAG, "--- file!!.path ---${file!!.path}")
                            uploadImages(file.path.replace("file://",""), nickName.toString(), if (gender.toString() == "男") "0" else "1")
                        }

                        // A compression failure stops the flow with a toast, and no request is
                        // sent.
                        override fun onError(e: Throwable?) {
                            this@UserInfoActivity.toast("图片压缩失败")
                        }
                    })
                }

            } else findViewById<AnimatedInputLayout>(R.id.til_nickname).showError("请设置昵称")
        }
    }

    /**
     * The toolbar home button acts like Back. Any other item returns false and is left to default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> {
                return false
            }
        }
    }

}
