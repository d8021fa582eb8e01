/*
 * Lets the user create or edit a business post with a contact name, a phone number, a description
 * of at most 40 characters, a two-level category and up to three photos. On creation it loads the
 * category list. That load builds the picker and, when an info id came in the intent extras,
 * fetches that post to fill the form, or opens PendingActivity depending on the post's status.
 * Publishing runs in a fixed order: the submit button validates the fields, a location fix is
 * taken and stored, local photos (if any) are compressed and uploaded, and then the post is sent
 * with the joined image URLs. The photo grid (mTotalItems) and mSelectedImageInfoList share one
 * ordering, so a grid position also indexes the selected-image list.
 */
package com.callaza

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.qqtheme.framework.picker.DoubleTPicker
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.AddImageIconInfo
import com.sollevia.retrofitutilskt.parcelable.CategoryChildrenDataBean
import com.sollevia.retrofitutilskt.parcelable.CategoryInfo
import com.sollevia.retrofitutilskt.parcelable.CategoryInfoDataBean
import com.sollevia.retrofitutilskt.parcelable.CommonResultInfo
import com.sollevia.retrofitutilskt.parcelable.NearbyDetailInfo
import com.sollevia.retrofitutilskt.parcelable.SelectedImageInfo
import com.sollevia.retrofitutilskt.parcelable.UploadImagesInfo
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.sollevia.retrofitutilskt.upload.UploadFileUtils
import com.callaza.application.ImageLoader
import com.callaza.viewbinder.AddImageViewBinder
import com.callaza.binder.SelectedImageViewBinder
import com.callaza.common.CameraHelper
import com.callaza.common.CheckUtils
import com.callaza.common.Constant
import com.callaza.common.DensityUtil
import com.callaza.common.FilePathUtil
import com.callaza.common.LocationHelper
import com.callaza.widget.AnimatedEditText
import com.callaza.widget.AnimatedInputLayout
import com.callaza.widget.CenteredToolbar
import com.callaza.widget.CustomProgressDialog
import com.callaza.widget.SpacingItemDecoration
import com.callaza.widget.TouchDrawableListener
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import io.reactivex.functions.Action
import java.io.File
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import top.zibin.luban.CompressionPredicate
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class PublishActivity : BaseActivity() {

    val TAG: String = PublishActivity::class.java.simpleName

    /**
     * uploadImages, getBusinessInfoDetail and publishInfo each show this dialog and dismiss it in
     * doFinally. The submit button also shows it, and the location callback dismisses it.
     */
    lateinit var mProgressDialog: CustomProgressDialog

    /**
     * 底部导航菜单
     */
    lateinit var dialog: BottomSheetDialog

    /**
     * 图片预览控制器
     */
    private lateinit var viewer: StfalconImageViewer<SelectedImageInfo>

    /**
     * 分类选择器
     */
    lateinit var mCategoryPicker: DoubleTPicker<String>

    /**
     * 一级分类
     */
    lateinit var mSelectedCategoryInfo: CategoryInfoDataBean

    /**
     * 二级分类, null while the chosen parent has none
     */
    var mSelectedCategoryChildInfo: CategoryChildrenDataBean? = null

    /**
     * Lazily holds the activity itself and is passed wherever a Context or the activity is needed,
     * including to the preference delegates below.
     */
    val instance by lazy { this }

    /**
     * Request codes passed to CameraHelper and matched again in onActivityResult to tell a camera
     * photo from an album pick.
     */
    val REQUEST_CODE_CAMERA = 999

    val REQUEST_CODE_ALBUM = 998

    /**
     * 网络数据信息ID
     */
    var mInfoId: String? = null

    /**
     * 是否修改标记
     */
    var isModify = false

    /**
     * Both values are read through the preference delegate; mUserToken is sent with the detail
     * request and with publishInfo.
     */
    var mUserId: Int by preference(instance, "userId", -1)
    var mUserToken: String by preference(instance, "userToken", "")

    /**
     * 经度
     */
    var mLongitude: String by preference(instance, "longitude", "")

    /**
     * 纬度
     */
    var mLatitude: String by preference(instance, "latitude", "")

    /**
     * Registered with two binders in initImagesAdapter: one for SelectedImageInfo cells and one
     * for the add icon.
     */
    private val mMultiTypeAdapter = MultiTypeAdapter()

    /**
     * Grid contents: the selected images in order, followed by mAddImageIconInfo while fewer than
     * three images are present. With three images the icon is removed.
     */
    private val mTotalItems = Items()

    /**
     * A single shared instance, so indexOf can find where the add icon sits; that index equals the
     * number of images before it.
     */
    private val mAddImageIconInfo = AddImageIconInfo()

    /**
     * Holds the same images as mTotalItems without the icon, in the same order. It feeds the
     * preview, matchImageUrl and the upload loop in LocationCallback.
     */
    private val mSelectedImageInfoList = mutableListOf<SelectedImageInfo>()

    /**
     * Handles the camera and album launches started by getPermission. Any result other than
     * RESULT_OK is ignored, so a cancelled capture adds nothing to the grid.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (RESULT_OK == resultCode) {
            // dialog is set in showBottomSheetDialog, the only path that reaches getPermission and
            // so these results; a recreated screen has none.
            if (::dialog.isInitialized && dialog.isShowing) dialog.dismiss()

            if (requestCode == REQUEST_CODE_CAMERA) {
                // The camera branch reads the URI and file path from CameraHelper, not from the
                // returned intent. Only when a URI is held is a media scan requested and the path
                // added to the grid.
                CameraHelper.imageUri?.let {
                    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, it))
                    val imageFilePath = CameraHelper.imageFilePath

                    Log.i(TAG, "--- camera imageFilePath ---$imageFilePath")

                    addImageInfo(imageFilePath)
                }
            } else if (requestCode == REQUEST_CODE_ALBUM) {
                // An album result with no data URI ends here without adding an image.
                val albumUri = intent?.data ?: return

                // 获取选择照片的路径
                val imageFilePath = FilePathUtil.getPath(instance, albumUri, CameraHelper.imageDir)

                Log.i(TAG, "--- imageFilePath2 ---$imageFilePath")

                // The album path is resolved by FilePathUtil (with CameraHelper.imageDir passed
                // along) and then added the same way as a camera photo.
                addImageInfo(imageFilePath)
            }
        }
    }

    /**
     * mInfoId and isModify are set before getCategoryList runs, because its success calls
     * getBusinessInfoDetail, which reads both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish)

        val toolbar: CenteredToolbar = findViewById(R.id.toolbar)
        initToolbar(toolbar, "发布商业信息")

        // 界面UI 设置手势输入法隐藏
        setupUI(this, findViewById<LinearLayout>(R.id.container))

        mProgressDialog = getProgressDialog(instance)

        // 禁用键盘输入
        findViewById<AnimatedEditText>(R.id.et_type).disableEditText()

        val bundle = intent.extras
        bundle?.let {
            // A bundle with no entries leaves mInfoId null, so the screen starts as a new post.
            if (!it.isEmpty) mInfoId = it.getString("infoid")
        }

        isModify = intent.getBooleanExtra("isModify", false)

        // The grid must hold the add icon before any backfill, because both addImageInfo and
        // getBusinessInfoDetail insert images in front of it.
        initImagesAdapter()

        // 获取分类信息
        getCategoryList(1, false)

        // The type field only opens the picker. Typing and focus are turned off so taps go to the
        // listeners below.
        disableEditText(findViewById<AnimatedEditText>(R.id.et_type))

        // A tap on the right drawable and a plain click behave alike. If the picker has been built
        // it is shown; otherwise the categories are fetched again with isShow true, so the picker
        // opens once they arrive.
        findViewById<AnimatedEditText>(R.id.et_type).setOnTouchListener(object : TouchDrawableListener.RightDrawableListener(findViewById<AnimatedEditText>(R.id.et_type)) {
            override fun onDrawableClick(): Boolean {
                if (::mCategoryPicker.isInitialized && mCategoryPicker.window != null) {
                    mCategoryPicker.show()
                } else {
                    getCategoryList(1, true)
                }

                return true
            }
        })

        findViewById<AnimatedEditText>(R.id.et_type).setOnClickListener {
            if (::mCategoryPicker.isInitialized && mCategoryPicker.window != null) {
                mCategoryPicker.show()
            } else {
                getCategoryList(1, true)
            }
        }

        // Checks run in the order name, phone, description, category. The first failure shows its
        // message, scrolls to the field and stops the handler.
        findViewById<MaterialButton>(R.id.done_btn).setOnClickListener {
            val publisher = findViewById<AnimatedEditText>(R.id.et_name).text
            // isNullOrEmpty rejects only empty text, so a name made of spaces passes this check.
            if (publisher.isNullOrEmpty()) {
                findViewById<AnimatedInputLayout>(R.id.til_name).showError("请输入联系人称呼")

                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AnimatedInputLayout>(R.id.til_name))
                return@setOnClickListener
            }

            val phoneNumber = findViewById<AnimatedEditText>(R.id.et_phone).text
            if (phoneNumber.isNullOrEmpty()) {
                findViewById<AnimatedInputLayout>(R.id.til_phone).showError("请输入手机号码")

                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AnimatedInputLayout>(R.id.til_phone))
                return@setOnClickListener
            } else {
                // Spaces are stripped before the mobile check, and that stripped number is the one
                // published.
                if (!CheckUtils.isMobileNumber(phoneNumber.toString().replace(" ", ""))) {
                    findViewById<AnimatedInputLayout>(R.id.til_phone).showError("手机号码不正确")

                    scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AnimatedInputLayout>(R.id.til_phone))
                    return@setOnClickListener
                }
            }

            val desc = findViewById<AppCompatEditText>(R.id.et_desc).text
            // Description errors are shown by toast, unlike the name and phone fields, which show
            // an inline error on their input layouts.
            if (desc.isNullOrEmpty()) {
                toast("请输入商业信息")

                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AppCompatEditText>(R.id.et_desc))
                return@setOnClickListener
            } else {
                // The limit counts characters, so 41 characters fails here and nothing is
                // scrolled.
                val textLength = desc.length
                if (textLength > 40) {
                    toast("请将商业信息字数限制到40内")
                    return@setOnClickListener
                }
            }

            // mSelectedCategoryInfo is set only by the picker's onPicked or by backfill, so this
            // check catches a form with no category chosen.
            if (!::mSelectedCategoryInfo.isInitialized) {
                toast("请选择商业类型")

                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AnimatedInputLayout>(R.id.til_type))
                return@setOnClickListener
            }

            mProgressDialog.show()

            // The phone goes on with its spaces removed, e.g. "1 2 3" becomes "123". The values
            // are carried by LocationCallback until a location result arrives.
            startLocation(publisher.toString(), phoneNumber.toString().replace(" ", ""), desc.toString())
        }
    }

    /**
     * toolbar item 事件监听
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the toolbar's home button is handled here, and it acts like the back key. Other
        // items return false and are left to the framework.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    /**
     * 禁止输入框获取焦点及弹出键盘
     */
    private fun disableEditText(editText: EditText) {
        // TYPE_NULL stops the soft keyboard from opening. Turning off focus in both modes keeps
        // the field from taking focus on touch.
        editText.inputType = InputType.TYPE_NULL
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false
    }

    /**
     * 动态权限申请
     *
     * @param requestCode 打开相机 or 打开相册
     */
    private fun getPermission(requestCode: Int) {
        // All three permissions are requested for both the camera path and the album path.
        PermissionsUtil.requestPermission(instance, object : PermissionListener {
            override fun permissionGranted(permission: Array<String>) {
                // 拍照权限申请通过
                if (permission[0] == Manifest.permission.CAMERA && permission[1] == Manifest.permission.READ_EXTERNAL_STORAGE && permission[2] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    // requestCode decides which screen opens, and its result comes back to
                    // onActivityResult under the same code.
                    when (requestCode) {
                        REQUEST_CODE_CAMERA -> {
                            // 检测到拍照权限申请通过，跳转到拍照界面
                            CameraHelper.openCamera(instance, REQUEST_CODE_CAMERA)
                        }
                        REQUEST_CODE_ALBUM -> {
                            // 检测到从相册选择权限申请通过，跳转到系统相册
                            CameraHelper.openAlbum(instance, REQUEST_CODE_ALBUM)
                        }
                    }
                } else {
                    toast("权限失败，无法操作")
                }
            }

            override fun permissionDenied(permission: Array<String>) {
                toast("权限失败，无法操作")
            }
        }, *arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    /**
     * 初始化图片适配器
     */
    fun initImagesAdapter() {
        // Three columns, so the up to three image cells fill one row. The decoration passes 12dp
        // as its fourth spacing value.
        val gridLayoutManager = GridLayoutManager(instance, 3, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.grid_recycler).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.grid_recycler).isNestedScrollingEnabled = true
        findViewById<RecyclerView>(R.id.grid_recycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.grid_recycler).addItemDecoration(SpacingItemDecoration(0, 0, 0, DensityUtil.dp2px(instance, 12f)))

        // The image binder reports an action index plus the adapter position. Index 1 opens the
        // full-screen preview and index 2 removes the image.
        mMultiTypeAdapter.register(SelectedImageInfo::class.java, SelectedImageViewBinder { index, _, adapterPosition ->
            when (index) {
                1 -> {
                    // The viewer pages through mSelectedImageInfoList, so adapterPosition also
                    // serves as the start index. This works because images always precede the add
                    // icon in mTotalItems.
                    val builder = StfalconImageViewer.Builder<SelectedImageInfo>(instance, mSelectedImageInfoList) { view, info ->
                        if (!info.imageUrl.isNullOrEmpty()) {
                            ImageLoader.with(instance).load(info.imageUrl)
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.placeholder).into(view)
                        } else {
                            ImageLoader.with(instance).load(info.originalFilePath)
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.placeholder).into(view)
                        }
                    }

                    builder.withStartPosition(adapterPosition)
                    builder.withHiddenStatusBar(false)

                    // The cell at that position is looked up so the viewer can animate from its
                    // thumbnail. The cast assumes the holder there is an image cell.
                    val view = (findViewById<RecyclerView>(R.id.grid_recycler).findViewHolderForAdapterPosition(adapterPosition) as SelectedImageViewBinder.ViewHolder).itemView
                    builder.withTransitionFrom(view.findViewById<ImageView>(R.id.iv_image))
                    builder.withImageChangeListener(object : OnImageChangeListener {
                        override fun onImageChange(position: Int) {
                            // When the user swipes, the transition target is moved to the
                            // thumbnail at the new position, so closing animates back to the
                            // matching cell.
                            viewer.updateTransitionImage((findViewById<RecyclerView>(R.id.grid_recycler).findViewHolderForAdapterPosition(position) as SelectedImageViewBinder.ViewHolder).itemView.findViewById<ImageView>(R.id.iv_image))
                        }
                    })

                    // Stored so the change listener above can update its transition image.
                    viewer = builder.show()
                }
                2 -> {
                    // The same position is removed from both lists to keep them aligned. For
                    // example, removing position 1 of [A, B, C] leaves [A, C] in both.
                    mTotalItems.removeAt(adapterPosition)

                    mSelectedImageInfoList.removeAt(adapterPosition)

                    mMultiTypeAdapter.notifyItemRangeRemoved(adapterPosition, 1)

                    // With three images the icon had been removed. After this removal it is
                    // missing, so it is put back.
                    val maddImageIndex = mTotalItems.indexOf(mAddImageIconInfo)

                    if (maddImageIndex <= -1) {
                        mTotalItems.add(mAddImageIconInfo)
                        // The icon is appended at the end so it stays after all images and image
                        // positions keep matching mSelectedImageInfoList.
                        mMultiTypeAdapter.notifyItemRangeInserted(mTotalItems.size - 1, 1)
                    }
                }
            }
        })

        // Tapping the add icon opens the camera and album sheet; the callback's arguments are
        // ignored.
        mMultiTypeAdapter.register(AddImageIconInfo::class.java, AddImageViewBinder { _, _, _ -> showBottomSheetDialog(instance) })

        // The grid starts with only the add icon, at index 0.
        mTotalItems.add(mAddImageIconInfo)

        mMultiTypeAdapter.items = mTotalItems

        findViewById<RecyclerView>(R.id.grid_recycler).adapter = mMultiTypeAdapter
    }

    /**
     * 拼接图片地址，以逗号分隔
     */
    fun matchImageUrl(imageUrl: String? = null): String {
        // Joins the imageUrl of each selected image that has one, in list order, then appends the
        // optional upload result; commas inside a URL are deleted because the comma is the
        // separator. Examples: [remote "a", local, remote "b"] with "u" gives "a,b", then "a,b,u".
        // [remote "a", local] gives "a," and then "a,u".
        val stringBuilder = StringBuilder()
        val listSize = mSelectedImageInfoList.size - 1
        for (i in 0..listSize) {
            val item = mSelectedImageInfoList[i]
            if (!item.imageUrl.isNullOrEmpty()) {
                // A comma follows every entry except the list's last item, whether or not later
                // items have URLs. That is why the check after the loop avoids doubling it.
                if (i < mSelectedImageInfoList.size - 1) {
                    val subString = if (item.imageUrl?.contains(",") == true) {
                        item.imageUrl?.replace(",".toRegex(), "")
                    } else {
                        item.imageUrl
                    }
                    stringBuilder.append(subString).append(",")
                } else {
                    val subString = if (item.imageUrl?.contains(",") == true) {
                        item.imageUrl?.replace(",".toRegex(), "")
                    } else {
                        item.imageUrl
                    }
                    stringBuilder.append(subString)
                }
            }
        }

        // A stored URL that follows a local photo is last in the loop, so the comma comes here.
        if (!imageUrl.isNullOrEmpty()) stringBuilder.append(if (stringBuilder.isEmpty() || stringBuilder.endsWith(",")) "" else ",").append(imageUrl)

        return stringBuilder.toString()
    }

    /**
     * Sets the guidance text for a chosen category name. "其他" hides the view, the four known names
     * load their string resources, and any other name leaves the view visible with empty text.
     */
    fun matchTisText(typeText: String) {
        if (typeText == "其他") {
            findViewById<TextView>(R.id.tv_directions).visibility = View.GONE
            return
        }

        val tips = when (typeText) {
            "保姆" -> {
                getString(R.string.directions_nurse)
            }
            "出租" -> {
                getString(R.string.directions_rent)
            }
            "求租" -> {
                getString(R.string.directions_seek)
            }
            "物业" -> {
                getString(R.string.directions_property)
            }
            else -> {
                ""
            }
        }

        findViewById<TextView>(R.id.tv_directions).text = tips
        findViewById<TextView>(R.id.tv_directions).visibility = View.VISIBLE
    }

    /**
     * 将图片添加到适配器
     */
    fun addImageInfo(filePath: String) {
        // The icon's index equals the current image count, and the new image is inserted there,
        // just before the icon. Example: with the icon at 1, the image goes to 1 and the icon
        // moves to 2. With the icon at 2, the icon is removed and the image takes index 2, leaving
        // three images.
        val maddImageIndex = mTotalItems.indexOf(mAddImageIconInfo)
        Log.i(TAG, "--- maddImageIndex ---$maddImageIndex")

        // 最多三张图片，添加第三张时移除添加按钮
        if (maddImageIndex == 2) mTotalItems.removeAt(maddImageIndex)

        val selectedImageInfo = SelectedImageInfo(filePath)

        mTotalItems.add(maddImageIndex, selectedImageInfo)

        // Appended at the end, which matches its position in mTotalItems because every image sits
        // before the icon.
        mSelectedImageInfoList.add(selectedImageInfo)

        mMultiTypeAdapter.items = mTotalItems

        // A full refresh is used because the icon may have been removed as well as an item
        // inserted.
        mMultiTypeAdapter.notifyDataSetChanged()
    }

    /**
     * 展示底部导航菜单
     */
    fun showBottomSheetDialog(context: Context) {
        // A new dialog is built on every tap of the add icon. The field is reassigned, so
        // onActivityResult dismisses the latest one.
        dialog = BottomSheetDialog(context)

        val view = layoutInflater.inflate(R.layout.dialog_bottom_sheet_choose_picture, null)

        // 拍照
        val dialogNavigationCamera = view.findViewById<TextView>(R.id.dialog_navigation_camera)
        // 相册
        val dialogNavigationAlbum = view.findViewById<TextView>(R.id.dialog_navigation_album)

        dialogNavigationCamera.setOnClickListener {
            // 打开相机
            getPermission(REQUEST_CODE_CAMERA)
        }

        dialogNavigationAlbum.setOnClickListener {
            // 打开相册
            getPermission(REQUEST_CODE_ALBUM)
        }

        val dialogCancel = view.findViewById<TextView>(R.id.dialog_cancel)
        // Cancel only closes the sheet; the dialog field still refers to it.
        dialogCancel.setOnClickListener { dialog.dismiss() }

        dialog.setContentView(view)

        // The Material sheet container's background is cleared so only the inflated layout's
        // background shows.
        dialog.window!!.findViewById<View>(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent)

        dialog.show()
    }

    /**
     * 执行压缩图片
     */
    fun doCompressImage(imageFilePath: String, onCompressListener: OnCompressListener) {
        // Luban compresses in the background and reports to onCompressListener. Files under 100 KB
        // are left uncompressed, and output goes to CameraHelper.imageDir.
        Luban.with(this)
                .load(imageFilePath) // 传入要压缩的图片
                .ignoreBy(100) // 忽略不压缩图片的大小
                .setTargetDir(CameraHelper.imageDir) // 设置压缩后文件存储位置
                .filter(ImageCompressFilter)
                .setCompressListener(onCompressListener)
                .launch() // 启动压缩
    }

    /**
     * 图片压缩过滤，跳过 gif
     */
    private object ImageCompressFilter : CompressionPredicate {
        /**
         * Returns true, meaning compress, only for a non-empty path whose lower-cased name does
         * not end in .gif. A path like "a.GIF" is not compressed.
         */
        override fun apply(path: String?) = !TextUtils.isEmpty(path) && !path!!.toLowerCase().endsWith(".gif")
    }

    /**
     * 启动定位
     */
    private fun startLocation(contacts: String, phoneNumber: String, desc: String) {
        // init hands the helper this callback before startLocation runs. The validated form values
        // travel inside the callback until a result arrives.
        LocationHelper.getInstance().init(instance, LocationCallback(contacts, phoneNumber, desc))

        LocationHelper.getInstance().startLocation()
    }

    /**
     * 定位回调，获取经纬度并写入SP，然后上传图片、发布信息
     */
    private inner class LocationCallback(private val contacts: String, private val phoneNumber: String, private val desc: String) : AMapLocationListener {
        /**
         * errorCode 0 means a fix was obtained. Any other code dismisses the progress dialog and
         * shows a message, with code 12 getting the location permission instructions.
         */
        override fun onLocationChanged(aMapLocation: AMapLocation) {
            aMapLocation.let {
                when (it.errorCode) {
                    0 -> {
                        // Dismissed here; uploadImages and publishInfo show it again for their own
                        // requests.
                        mProgressDialog.dismiss()

                        // Coordinates are stored as strings through the preference delegates, and
                        // publishInfo reads them back from there.
                        mLongitude = it.longitude.toString()
                        mLatitude = it.latitude.toString()

                        if (mSelectedImageInfoList.isEmpty()) {
                            // Without photos the post is sent directly with a null images value.
                            publishInfo(mUserToken, contacts, phoneNumber, desc, null)
                        } else {
                            val filePathStringBuilder = StringBuilder()
                            var i = 0
                            // Remote items (those with an imageUrl) are counted at once; local
                            // items are counted only when their compression succeeds, and
                            // whichever count reaches the list size starts the upload or the
                            // publish. onError does not count, so after a failed compression
                            // neither step runs and the user is told.
                            mSelectedImageInfoList.forEach { info ->
                                if (info.imageUrl.isNullOrEmpty()) {
                                    doCompressImage(info.originalFilePath!!, object : OnCompressListener {
                                        override fun onStart() {
                                            Log.i(TAG, "--- REQUEST_CODE_CAMERA onStart ---")
                                        }

                                        override fun onSuccess(file: File) {
                                            Log.i(TAG, "--- REQUEST_CODE_CAMERA onSuccess ---${file.path}")

                                            i++
                                            Log.i(TAG, "--- index ---$i")

                                            // Each compressed path is appended with a comma after
                                            // it, giving e.g. "/d/1.jpg,/d/2.jpg,". Any comma
                                            // inside a path is stripped first.
                                            filePathStringBuilder.append((if (file.path.contains(",")) file.path.replace(",".toRegex(), "") else file.path)).append(",")

                                            // Only the callback that brings the shared count to
                                            // the list size starts the upload. With one remote and
                                            // two local images, the loop reaches 1 and the second
                                            // successful compression reaches 3.
                                            if (i == mSelectedImageInfoList.size) {
                                                val filePath = filePathStringBuilder.toString()
                                                Log.i(TAG, "--- filePath ---$filePath")
                                                uploadImages(filePath, contacts, phoneNumber, desc)
                                            }
                                        }

                                        override fun onError(e: Throwable) {
                                            Log.i(TAG, "--- REQUEST_CODE_CAMERA onError ---${e.message}")
                                            // Only a toast is shown: the progress dialog was
                                            // already dismissed and no upload starts.
                                            toast("图片压缩失败")
                                        }
                                    })
                                } else {
                                    i++

                                    if (i == mSelectedImageInfoList.size) {
                                        val filePath = filePathStringBuilder.toString()
                                        if (filePath.isNullOrEmpty()) {
                                            publishInfo(mUserToken, contacts, phoneNumber, desc, matchImageUrl())
                                        } else {
                                            uploadImages(filePath, contacts, phoneNumber, desc)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // 12：缺少定位权限
                        if (it.errorCode == 12) {
                            toast("请在手机设置-》安全和隐私-》定位服务中，将“访问我的位置信息”打开即可")
                            mProgressDialog.dismiss()
                        } else {
                            // Any other error code shows the location result's own errorInfo text.
                            toast(it.errorInfo)
                            mProgressDialog.dismiss()
                        }
                    }
                }
            }
        }
    }

    /**
     * 上传图片
     */
    fun uploadImages(imageFilePath: String, name: String, phoneNumber: String, desc: String) {
        // Uploads the comma-joined paths as file parts. On a 200 reply with non-empty data,
        // matchImageUrl places the returned value after the existing remote URLs and the post is
        // sent.
        mProgressDialog.show()

        NearbyApi.create(instance)
                .uploadImages(UploadFileUtils.createFileParts(imageFilePath))
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(Action {
                    // doFinally runs on success, error or disposal alike, so the dialog never
                    // stays up after the request ends.
                    mProgressDialog.dismiss()
                })
                .subscribe(object : ResponseObserver<UploadImagesInfo>() {
                    override fun onSuccess(data: UploadImagesInfo) {
                        // A 200 code with empty data is treated as failure and shows the server
                        // message.
                        if (data.returnCode.toInt() == 200 && !data.data.isNullOrEmpty()) {
                            publishInfo(mUserToken, name, phoneNumber, desc, matchImageUrl(data.data))
                        } else {
                            toast(data.message)
                        }
                    }

                    override fun onFailure(error: HttpResponseException) {
                        super.onFailure(error)

                        toast(error.message.toString())
                    }
                })
    }

    /**
     * 根据ID获取商业信息，回填数据
     */
    fun getBusinessInfoDetail(categoryInfoList: List<CategoryInfoDataBean>) {
        // A new post has nothing to backfill. The freshly loaded category list is passed in so the
        // post's category ids can be matched to picker entries.
        if (mInfoId.isNullOrEmpty()) return

        mProgressDialog.show()
        NearbyApi.create(instance)
                .getBusinessInfoDetail(mUserToken, mInfoId)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(Action {
                    mProgressDialog.dismiss()
                })
                .subscribe(object : ResponseObserver<NearbyDetailInfo>() {
                    override fun onSuccess(data: NearbyDetailInfo) {
                        if (data.returnCode.toInt() == 200) {
                            if (data.data.isNullOrEmpty()) return

                            // Only the first record is used. Its id replaces mInfoId, so a later
                            // publishInfo edits that record.
                            val item = data.data[0]
                            mInfoId = item.id.toString()

                            // A status of 0 or below opens PendingActivity with no extras and
                            // closes this screen.
                            if (!item.status.isNullOrEmpty() && item.status!!.toInt() <= 0) {
                                startActivity(Intent(instance, PendingActivity::class.java))

                                finish()
                                return
                            }

                            // Status 1 opens PendingActivity with type 3 and the id, unless the
                            // screen was opened with isModify; with isModify true the form is
                            // filled for editing.
                            if (!isModify && item.status?.toInt() == 1) {
                                val intent = Intent(instance, PendingActivity::class.java)
                                intent.putExtra("type", 3)
                                intent.putExtra("info_id", mInfoId)
                                startActivity(intent)

                                finish()
                                return
                            }

                            // Finds the parent by proParentCategory, then the child by
                            // proSubCategory, and fills the type field as "parent-child" or just
                            // the parent name. If the parent has children but none matches, the
                            // parent is kept and the field text is left unchanged.
                            for (i in categoryInfoList) {
                                if (i.id == item.proParentCategory!!.toInt()) {
                                    mSelectedCategoryInfo = i
                                    if (!mSelectedCategoryInfo.children.isNullOrEmpty()) {
                                        for (n in mSelectedCategoryInfo.children!!) {
                                            if (n.id == item.proSubCategory!!.toInt()) {
                                                mSelectedCategoryChildInfo = n
                                                findViewById<AnimatedEditText>(R.id.et_type).setText("${mSelectedCategoryInfo.name}-${n.name}")
                                                matchTisText(n.name)
                                                break
                                            }
                                        }
                                        break
                                    } else {
                                        findViewById<AnimatedEditText>(R.id.et_type).setText(mSelectedCategoryInfo.name)
                                        matchTisText(mSelectedCategoryInfo.name)
                                        break
                                    }
                                }
                            }

                            findViewById<AnimatedEditText>(R.id.et_name).setText(item.contacts)
                            findViewById<AnimatedEditText>(R.id.et_phone).setText(item.phone)
                            findViewById<AppCompatEditText>(R.id.et_desc).setText(item.details)
                            if (!item.imgUrl.isNullOrEmpty()) {
                                // The stored images string is split on commas, and empty pieces,
                                // as from a trailing comma, are skipped.
                                for (i in item.imgUrl!!.split(",")) {
                                    Log.i(TAG, "--- imageUrl ---$i")

                                    if (i.isNullOrEmpty()) continue

                                    // The URL is passed as the fourth constructor argument, with
                                    // the other three null.
                                    val selectedImageInfo = SelectedImageInfo(null, null, null, i)
                                    val maddImageIndex = mTotalItems.indexOf(mAddImageIconInfo)
                                    Log.i(TAG, "--- maddImageIndex ---$maddImageIndex")

                                    // Same insertion rule as addImageInfo, so backfilled images
                                    // keep the add icon last until a third image replaces it. A
                                    // photo taken before the post came may have used the last place.
                                    if (maddImageIndex < 0) break
                                    if (maddImageIndex == 2) mTotalItems.removeAt(maddImageIndex)

                                    mTotalItems.add(maddImageIndex, selectedImageInfo)

                                    mSelectedImageInfoList.add(selectedImageInfo)

                                    mMultiTypeAdapter.items = mTotalItems

                                    mMultiTypeAdapter.notifyDataSetChanged()
                                }
                            }
                        } else {
                            toast(data.message)
                        }
                    }

                    override fun onFailure(error: HttpResponseException) {
                        super.onFailure(error)

                        toast(error.message.toString())
                    }
                })
    }

    /**
     * 发布信息
     */
    fun publishInfo(userToken: String, contacts: String, phoneNumber: String, desc: String, images: String?) {
        // Sends mInfoId (null for a new post, the record id when editing) together with the stored
        // coordinates and the category ids. The child id is null when the chosen parent has none.
        mProgressDialog.show()
        NearbyApi.create(instance)
                .publishInfo(mInfoId, userToken, contacts, phoneNumber, desc, images, mLatitude, mLongitude,
                        mSelectedCategoryInfo.id.toString(), mSelectedCategoryChildInfo?.id?.toString())
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(Action {
                    mProgressDialog.dismiss()
                })
                .subscribe(object : ResponseObserver<CommonResultInfo>() {
                    override fun onSuccess(data: CommonResultInfo) {
                        if (data.returnCode.toInt() == 200) {
                            // On success the refresh event is posted on RxBus, PendingActivity
                            // opens and this screen closes.
                            RxBus.getInstance().post(Constant.refreshPublishListEvent)

                            startActivity(Intent(instance, PendingActivity::class.java))

                            // The wording depends on mInfoId, which can come from the intent
                            // extras or from backfill.
                            toast(if (mInfoId.isNullOrEmpty()) "发布成功" else "修改成功")

                            finish()
                        } else {
                            toast(data.message)
                        }
                    }

                    override fun onFailure(error: HttpResponseException) {
                        super.onFailure(error)

                        toast(error.message.toString())
                    }
                })
    }

    /**
     * 获取分类信息
     */
    @Suppress("SameParameterValue")
    fun getCategoryList(type: Int, isShow: Boolean) {
        // Fetches categories of the given type and, on success, builds a fresh DoubleTPicker.
        // isShow opens it at once, which is used when the user tapped before the first load
        // finished.
        NearbyApi.create(instance)
                .getCategory(type)
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(Action { })
                .subscribe(object : ResponseObserver<CategoryInfo>() {
                    override fun onSuccess(data: CategoryInfo) {
                        if (data.returnCode.toInt() == 200) {
                            // 获取网络请求商业信息ID，回填商业信息
                            // Only on the first load: a second one (a tap before it came) only
                            // rebuilds the picker.
                            if (!::mCategoryPicker.isInitialized) getBusinessInfoDetail(data.data)

                            val categoryNames: MutableList<String> = mutableListOf()
                            val childCategoryNames: MutableList<String> = mutableListOf()
                            for (i in data.data) categoryNames.add(i.name)

                            // The second column starts with the first parent's children, matching
                            // setSelectedIndex(0, 0) below. A parent without children gives an
                            // empty column.
                            if (!data.data[0].children.isNullOrEmpty()) {
                                for (i in data.data[0].children!!) {
                                    childCategoryNames.add(i.name)
                                }
                            }

                            // Each successful load replaces the picker, so its listeners always
                            // read the latest data.data.
                            mCategoryPicker = DoubleTPicker(instance, categoryNames, childCategoryNames)
                            mCategoryPicker.setCanceledOnTouchOutside(false)

                            val accentColor = ContextCompat.getColor(instance, R.color.colorAccent)
                            mCategoryPicker.setTopLineColor(accentColor)
                            mCategoryPicker.setCancelTextColor(accentColor)
                            mCategoryPicker.setSubmitTextColor(accentColor)
                            mCategoryPicker.setTitleTextColor(accentColor)
                            mCategoryPicker.setTextColor(accentColor)
                            mCategoryPicker.setDividerColor(accentColor)
                            mCategoryPicker.setSelectedIndex(0, 0)
                            mCategoryPicker.setCycleDisable(true)
                            mCategoryPicker.setOnWheelListener(object : DoubleTPicker.OnWheelListener<String> {
                                override fun onSecondWheeled(index: Int, item: String?) {}

                                // Turning the first wheel rebuilds the second column from that
                                // parent's children and resets it to index 0.
                                override fun onFirstWheeled(index: Int, item: String?) {
                                    val childNamesOfParent: MutableList<String> = mutableListOf()
                                    if (!data.data[index].children.isNullOrEmpty()) {
                                        for (i in data.data[index].children!!) {
                                            childNamesOfParent.add(i.name)
                                        }
                                    }

                                    mCategoryPicker.setSecondData(childNamesOfParent, 0)
                                }
                            })

                            // 确定
                            mCategoryPicker.setOnPickListener(object : DoubleTPicker.OnPickListener {
                                override fun onPicked(position1: Int, position2: Int) {
                                    // position1 indexes data.data directly because categoryNames was
                                    // built from it in the same order.
                                    mSelectedCategoryInfo = data.data[position1]

                                    if (!mSelectedCategoryInfo.children.isNullOrEmpty()) {
                                        // position2 indexes this parent's children, the same list
                                        // that filled the second column.
                                        mSelectedCategoryChildInfo = mSelectedCategoryInfo.children!![position2]

                                        findViewById<AnimatedEditText>(R.id.et_type).setText("${mCategoryPicker.selectedFirstItem}-${mCategoryPicker.selectedSecondItem}")

                                        matchTisText(mCategoryPicker.selectedSecondItem)
                                    } else {
                                        // Cleared so a child from an earlier pick is not sent with
                                        // a parent that has none.
                                        mSelectedCategoryChildInfo = null
                                        findViewById<AnimatedEditText>(R.id.et_type).setText(mCategoryPicker.selectedFirstItem)

                                        matchTisText(mCategoryPicker.selectedFirstItem)
                                    }
                                }
                            })

                            if (isShow) mCategoryPicker.show()
                        } else {
                            toast(data.message)
                        }
                    }

                    override fun onFailure(error: HttpResponseException) {
                        super.onFailure(error)

                        toast(error.message.toString())
                    }
                })
    }
}
