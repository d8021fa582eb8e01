/*
 * Collects a nearby-dating profile with up to three photos, checks each field, and sends it to the
 * server through NearbyApi once a location fix arrives. On create, the form is filled from the
 * stored user info. Then getDatingInfoDetail loads any existing post, which either redirects to
 * PendingActivity or refills the form and the photo grid. The grid keeps mTotalItems (images, then
 * an add icon) and mSelectedImageInfoList (images only) in the same order, so one position indexes
 * both lists. On submit, LocationHelper starts, and LocationChangeListener compresses local photos
 * and uploads them through uploadImages. publishDating then sends the form with the merged image
 * URLs and uses mInfoId to edit an earlier post.
 */
package com.callaza

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.AddImageIconInfo
import com.sollevia.retrofitutilskt.parcelable.CommonResultInfo
import com.sollevia.retrofitutilskt.parcelable.NearbyDetailInfo
import com.sollevia.retrofitutilskt.parcelable.SelectedImageInfo
import com.sollevia.retrofitutilskt.parcelable.UploadImagesInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.sollevia.retrofitutilskt.upload.UploadFileUtils
import com.callaza.application.ImageLoader
import com.callaza.viewbinder.AddImageViewBinder
import com.callaza.binder.SelectedImageViewBinder
import com.callaza.common.CameraHelper
import com.callaza.common.CheckUtils
import com.callaza.common.DensityUtil
import com.callaza.common.FilePathUtil
import com.callaza.common.LocationHelper
import com.callaza.widget.AnimatedEditText
import com.callaza.widget.AnimatedInputLayout
import com.callaza.widget.CenteredToolbar
import com.callaza.widget.CustomProgressDialog
import com.callaza.widget.TouchDrawableListener
import com.callaza.widget.SpacingItemDecoration
import com.stfalcon.imageviewer.StfalconImageViewer
import io.reactivex.functions.Action
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import android.content.DialogInterface
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import java.io.File
import top.zibin.luban.CompressionPredicate

class DatingActivity : BaseActivity() {

    /**
     * Returns true for a non-empty path that does not end in ".gif" in any letter case. This is
     * the same test doCompressImage passes inline to its filter.
     */
    object NotGifPredicate : CompressionPredicate {
        override fun apply(path: String?): Boolean {
            return !TextUtils.isEmpty(path) && !path!!.toLowerCase().endsWith(".gif")
        }
    }

    /**
     * This button listener only dismisses the dialog it is attached to, and
     * DismissNegativeListener does the same.
     */
    object DismissPositiveListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
            dialogInterface!!.dismiss()
        }
    }

    object DismissNegativeListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
            dialogInterface!!.dismiss()
        }
    }

    val TAG: String = DatingActivity::class.java.simpleName

    /**
     * Resolves lazily to this activity, so listeners and observers can reach the activity where a
     * plain this would mean the anonymous object.
     */
    val instance: DatingActivity by lazy { this }

    /**
     * A new sheet is built on each showBottomSheetDialog call. It stays unset until the add icon
     * is first tapped, which is why onActivityResult checks isInitialized before touching it.
     */
    lateinit var dialog: BottomSheetDialog

    /**
     * Set each time a preview opens, and read by the image change listener to move the transition
     * image as the user swipes.
     */
    private lateinit var viewer: StfalconImageViewer<SelectedImageInfo>

    lateinit var mUserInfo: UserInfoDataBean

    lateinit var mProgressDialog: CustomProgressDialog

    /**
     * Holds the id of the existing post, taken from getDatingInfoDetail. When it is null,
     * publishDating creates a new post; otherwise it edits this one, and the success toast changes
     * to match.
     */
    var mInfoId: String? = null

    /**
     * Comes from the "isModify" extra. When true, a post with status 1 opens for editing instead
     * of redirecting to PendingActivity.
     */
    var isModify: Boolean = false

    /**
     * Tags the permission request in getPermission and is also the activity request code matched
     * in onActivityResult; REQUEST_CODE_ALBUM works the same way.
     */
    val REQUEST_CODE_CAMERA: Int = 999
    val REQUEST_CODE_ALBUM: Int = 998

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dating)
        val toolbar = findViewById<CenteredToolbar>(R.id.toolbar)
        initToolbar(toolbar, "附近交友")
        setupUI(instance, findViewById<LinearLayout>(R.id.container))
        // One shared dialog is shown by the detail load and by submission, upload and publish, and
        // each of them dismisses it when done.
        mProgressDialog = getProgressDialog(instance)
        // Parses the JSON stored under the "userInfo" preference to prefill name and gender. A sex
        // of "0" shows as "男" and any other value as "女".
        mUserInfo = Gson().fromJson(mUserInfoStr, UserInfoDataBean::class.java)
        if (mUserInfo != null) {
            if (!mUserInfo.nickName.isNullOrEmpty()) findViewById<EditText>(R.id.et_name).setText(mUserInfo.nickName)
            if (!mUserInfo.sex.isNullOrEmpty()) findViewById<EditText>(R.id.et_gender).setText(if ("0" == mUserInfo.sex) "男" else "女")
        }
        // Must be read before getDatingInfoDetail, because that call's response handler uses it to
        // decide whether to redirect.
        isModify = intent.getBooleanExtra("isModify", false)
        // Must run before getDatingInfoDetail, because stored images are inserted in front of the
        // add icon placed here. Without the icon, indexOf returns -1 and no images load.
        initImagesAdapter()
        getDatingInfoDetail()
        //disable
        disableEditText(findViewById<AnimatedEditText>(R.id.et_gender))
        disableEditText(findViewById<AnimatedEditText>(R.id.et_age))
        // Gender and age take no typing and are disabled just above. They change only through the
        // dialogs opened by tapping the field or its right-hand drawable, and the gender dialog
        // opens preselected from the current text.
        findViewById<AnimatedEditText>(R.id.et_gender).setOnTouchListener(object : TouchDrawableListener.RightDrawableListener(findViewById<AnimatedEditText>(R.id.et_gender)) {
            override fun onDrawableClick() : Boolean {
                showGenderRadio(findViewById<AnimatedEditText>(R.id.et_gender).text.toString())
                return true
            }
        })

        findViewById<AnimatedEditText>(R.id.et_gender).setOnClickListener { showGenderRadio(findViewById<AnimatedEditText>(R.id.et_gender).text.toString()) }

        findViewById<AnimatedEditText>(R.id.et_age).setOnTouchListener(object : TouchDrawableListener.RightDrawableListener(findViewById<AnimatedEditText>(R.id.et_age)) {
            override fun onDrawableClick() : Boolean {
                showNumberPicker()
                return true
            }
        })

        findViewById<AnimatedEditText>(R.id.et_age).setOnClickListener { showNumberPicker() }

        // Checks the fields in on-screen order and stops at the first failure, showing its error
        // and scrolling to it. QQ is the only optional field.
        findViewById<MaterialButton>(R.id.done_btn).setOnClickListener {
            val mName: Editable? = findViewById<AnimatedEditText>(R.id.et_name).text
            if (mName == null || mName.isEmpty()) {
                findViewById<AnimatedInputLayout>(R.id.til_name).showError("请输入姓名")
                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AnimatedInputLayout>(R.id.til_name))
                return@setOnClickListener
            }
            val mGender: Editable? = findViewById<AnimatedEditText>(R.id.et_gender).text
            if (mGender == null || mGender.isEmpty()) {
                findViewById<AnimatedInputLayout>(R.id.til_gender).showError("请选择性别")
                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AnimatedInputLayout>(R.id.til_gender))
                return@setOnClickListener
            }
            val mAge: Editable? = findViewById<AnimatedEditText>(R.id.et_age).text
            if (mAge == null || mAge.isEmpty()) {
                findViewById<AnimatedInputLayout>(R.id.til_age).showError("请输入年龄")
                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AnimatedInputLayout>(R.id.til_age))
                return@setOnClickListener
            }
            val mQQ : Editable? = findViewById<AnimatedEditText>(R.id.et_qq).text
            val mPhone : Editable? = findViewById<AnimatedEditText>(R.id.et_phone).text
            if (mPhone == null || mPhone.isEmpty()) {
                findViewById<AnimatedInputLayout>(R.id.til_phone).showError("请输入手机号码")
                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AnimatedInputLayout>(R.id.til_phone))
                return@setOnClickListener
            }
            // Spaces are removed for the format check and for sending, so a number typed with
            // spaces still passes.
            val deletePhone = mPhone.toString().replace(" ","")
            if (!CheckUtils.isMobileNumber(deletePhone)) {
                findViewById<AnimatedInputLayout>(R.id.til_phone).showError("手机号码不正确")
                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AnimatedInputLayout>(R.id.til_phone))
                return@setOnClickListener
            }
            val mWechat : Editable? = findViewById<AnimatedEditText>(R.id.et_wechat).text
            if (mWechat == null || mWechat.isEmpty()) {
                findViewById<AnimatedInputLayout>(R.id.til_wechat).showError("请输入微信号")
                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AnimatedInputLayout>(R.id.til_wechat))
                return@setOnClickListener
            }
            // The self-introduction must be 1 to 100 characters and the expectation 1 to 40. Both
            // report problems with a toast instead of a field error.
            val mDesc : Editable? = findViewById<AppCompatEditText>(R.id.et_desc).text
            if (mDesc == null || mDesc.isEmpty()) {
                toast("请填写自我介绍")
                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AppCompatEditText>(R.id.et_desc))
                return@setOnClickListener
            }else if (mDesc.length > 100) {
                toast("请将自我介绍字数限制100内")
                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AppCompatEditText>(R.id.et_desc))
                return@setOnClickListener
            }
            val mExpect: Editable? = findViewById<AppCompatEditText>(R.id.et_expect).text
            if (mExpect == null || mExpect.isEmpty()) {
                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AppCompatEditText>(R.id.et_expect))
                toast("请输入交友对象要求")
                return@setOnClickListener
            }else if (mExpect.length > 40) {
                scrollToView(findViewById<NestedScrollView>(R.id.nestedScrollView), findViewById<AppCompatEditText>(R.id.et_expect))
                toast("请将交友对象要求字数限制40内")
                return@setOnClickListener
            }
            // The progress dialog stays up while the location is fetched, and
            // LocationChangeListener dismisses it on every outcome.
            mProgressDialog.show()
            // Gender is sent as "0" for "男" and "1" otherwise, matching how getDatingInfoDetail
            // reads it back. The phone is passed with its spaces removed.
            startLocation(mName.toString(), if (mGender.toString() == "男") "0" else "1", mAge.toString(), deletePhone, mWechat.toString(), mQQ.toString(), mDesc.toString(), mExpect.toString())
        }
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

    /**
     * These preference-backed properties read and write under the given keys. The token goes with
     * every NearbyApi call here.
     */
    var mUserId: Int by preference(instance, "userId", -1)

    var mUserToken: String by preference(instance, "userToken", "")

    /**
     * Longitude and latitude are written when a fix arrives and are read back by publishDating.
     */
    var mLongitude: String by preference(instance, "longitude", "")

    var mLatitude: String by preference(instance, "latitude", "")

    var mUserInfoStr: String by preference(instance, "userInfo", "")

    /**
     * mTotalItems backs the adapter and holds the images followed by mAddImageIconInfo while fewer
     * than three images exist. mSelectedImageInfoList holds the same images in the same order,
     * which lets one adapter position index both lists.
     */
    private var mMultiTypeAdapter: MultiTypeAdapter = MultiTypeAdapter()
    private var mTotalItems: Items = Items()
    private var mAddImageIconInfo = AddImageIconInfo()
    private var mSelectedImageInfoList: MutableList<SelectedImageInfo> = mutableListOf()

    /**
     * Builds the three-column photo grid, registers binders for image items and the add icon, and
     * starts the item list with the add icon alone.
     */
    fun initImagesAdapter() {
        //lay images
        val spanCount = 3 // 3 columns
        val layoutManager = GridLayoutManager(instance, spanCount, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.grid_recycler).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.grid_recycler).isNestedScrollingEnabled = true
        findViewById<RecyclerView>(R.id.grid_recycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.grid_recycler).addItemDecoration(SpacingItemDecoration(0,0,0,DensityUtil.dp2px(instance, 12.0f)))
        // index 1: preview the image, index 2: delete it
        mMultiTypeAdapter.register(SelectedImageInfo::class.java, SelectedImageViewBinder { index, _, adapterPosition ->
                when (index) {
                    1 -> {
                        // Opens a full-screen viewer over the selected images, starting at the
                        // tapped one. Each page loads the remote URL when present, else the local
                        // file path. Images always sit before the add icon, so the view holder at
                        // an image position is a SelectedImageViewBinder holder whose iv_image the
                        // viewer animates from, both at open and on each swipe.
                        viewer = StfalconImageViewer.Builder<SelectedImageInfo>(this, mSelectedImageInfoList) { view, mImageInfo ->
                            if (!mImageInfo.imageUrl.isNullOrEmpty()) {
                                ImageLoader.with(instance).load(mImageInfo.imageUrl).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(view)
                            } else {
                                ImageLoader.with(instance).load(mImageInfo.originalFilePath).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(view)
                            }
                        }
                            .withStartPosition(adapterPosition)
                            .withHiddenStatusBar(false)
                            //get imageView
                            .withTransitionFrom((findViewById<RecyclerView>(R.id.grid_recycler).findViewHolderForAdapterPosition(adapterPosition) as SelectedImageViewBinder.ViewHolder).itemView.findViewById<ImageView>(R.id.iv_image))
                            .withImageChangeListener { newPosition ->
                                viewer.updateTransitionImage((findViewById<RecyclerView>(R.id.grid_recycler).findViewHolderForAdapterPosition(newPosition) as SelectedImageViewBinder.ViewHolder).itemView.findViewById<ImageView>(R.id.iv_image))
                            }
                            .show()
                    }
                    2 -> {
                        //delete
                        mTotalItems.removeAt(adapterPosition)
                        // Removing the same position from both lists keeps them aligned.
                        mSelectedImageInfoList.removeAt(adapterPosition)
                        mMultiTypeAdapter.notifyItemRemoved(adapterPosition)
                        // bring the add icon back if it was removed at the maximum
                        val index = mTotalItems.indexOf(mAddImageIconInfo)
                        // The icon is missing only when the grid was full. For example, deleting
                        // one of three images leaves two, so the icon is appended at position 2.
                        if (index <= -1) {
                            mTotalItems.add(mAddImageIconInfo)
                            mMultiTypeAdapter.notifyItemInserted(mTotalItems.size - 1)
                        }
                    }
                }
            })

        // register our item ViewBinders
        mMultiTypeAdapter.register(AddImageIconInfo::class.java, AddImageViewBinder { _, _, _ ->  showBottomSheetDialog(instance) })
        // Tapping the add icon opens the camera or album bottom sheet.
        mTotalItems.add(mAddImageIconInfo)
        // The adapter is given this same list object, so in-place edits elsewhere show after a
        // notify call.
        mMultiTypeAdapter.items = mTotalItems
        findViewById<RecyclerView>(R.id.grid_recycler).adapter = mMultiTypeAdapter
    }

    private fun disableEditText(editText: EditText) {
        // TYPE_NULL keeps the soft keyboard from opening. Without focus, a tap reaches the click
        // listener instead of placing a cursor.
        editText.inputType = InputType.TYPE_NULL
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false
    }

    fun showGenderRadio(defaultGender : String) {
        val view = layoutInflater.inflate(R.layout.dialog_radio, null)
        val rgGender = view.findViewById<View>(R.id.rg_gender) as RadioGroup
        // The first radio button is checked when the current text is empty or "男", otherwise the
        // second.
        val genderIndex : RadioButton = if (defaultGender.isEmpty() || defaultGender == "男") rgGender.getChildAt(0) as RadioButton else rgGender.getChildAt(1) as RadioButton
        genderIndex.isChecked = true
        val builder = AlertDialog.Builder(instance, R.style.MyAlertDialog)
        // The custom title is 48 dp tall, 19 sp, in the accent colour, padded 16 dp left and 12 dp
        // top. The age dialog uses the same title setup.
        val title = TextView(instance)
        title.height = DensityUtil.dp2px(instance, 48.0f)
        title.setPadding(DensityUtil.dp2px(instance, 16.0f), DensityUtil.dp2px(
            instance, 12.0f), 0, 0)
        title.text = "性别"
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f)
        title.setTextColor(ContextCompat.getColor(instance, R.color.colorAccent))
        title.gravity = Gravity.CENTER_VERTICAL
        builder.setCustomTitle(title)
        builder.setPositiveButton("确定"){ _, _ ->
            //get selected row
            val id = rgGender.checkedRadioButtonId
            // The label of the checked button becomes the field text, which the submit handler
            // later compares with "男".
            val radioButton = rgGender.findViewById<View>(id) as RadioButton
            findViewById<AnimatedEditText>(R.id.et_gender).setText(radioButton.text.toString())
            findViewById<AnimatedInputLayout>(R.id.til_gender).hideError()
        }
        builder.setNegativeButton("取消") { dialogInterface, _ -> dialogInterface.dismiss() }
        builder.setView(view)
        builder.show()
    }

    fun showNumberPicker() {
        val view = layoutInflater.inflate(R.layout.dialog_picker_number, null)
        val numberPicker = view.findViewById<View>(R.id.picker_number) as NumberPicker
        numberPicker.minValue = 18
        numberPicker.maxValue = 65
        // Ages run from 18 to 65. With no wraparound the wheel stops at the ends, and since no
        // value is set it opens at 18.
        numberPicker.wrapSelectorWheel = false
        setDividerColor(numberPicker, ContextCompat.getColor(instance, R.color.colorAccent))
        val builder = AlertDialog.Builder(instance, R.style.MyAlertDialog)
        val title = TextView(instance)
        title.height = DensityUtil.dp2px(instance, 48.0f)
        title.setPadding(DensityUtil.dp2px(instance, 16.0f), DensityUtil.dp2px(instance, 12.0f), 0, 0)
        title.text = "年龄"
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f)
        title.setTextColor(ContextCompat.getColor(instance, R.color.colorAccent))
        title.gravity = Gravity.CENTER_VERTICAL

        builder.setCustomTitle(title)
        builder.setPositiveButton("设置") { _, _ ->
            findViewById<AnimatedEditText>(R.id.et_age).setText(numberPicker.value.toString())
            findViewById<AnimatedInputLayout>(R.id.til_age).hideError()
        }
        builder.setNegativeButton("取消") { dialogInterface, _ -> dialogInterface.dismiss() }
        builder.setView(view)
        builder.show()
    }

    //reflect NumberPicker select divider color
    @Suppress("SameParameterValue")
    private fun setDividerColor(picker: NumberPicker, color: Int) {
        // Uses reflection to find the picker's declared field named "mSelectionDivider" and
        // replaces it with a solid ColorDrawable. The loop stops after the first match and does
        // nothing when no field has that name.
        val pickerFields = NumberPicker::class.java.declaredFields
        for (pf in pickerFields) {
            if (pf.name == "mSelectionDivider") {
                pf.isAccessible = true
                try {
                    val colorDrawable = ColorDrawable(color)
                    pf.set(picker, colorDrawable)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
                break
            }
        }
    }

    fun getDatingInfoDetail() {
        mProgressDialog.show()
        // Loads the user's existing post with the token. doFinally dismisses the progress dialog
        // whether the call succeeds or fails.
        NearbyApi.create(instance)
            .getDatingInfoDetail(mUserToken)
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doFinally(Action {
                mProgressDialog.dismiss()
            })
            .subscribe(object : ResponseObserver<NearbyDetailInfo>() {
                override fun onSuccess(mNearbyDetailInfo: NearbyDetailInfo) {
                    // returnCode is a numeric string. Only 200 counts as success; any other code
                    // shows the server message.
                    val code = Integer.parseInt(mNearbyDetailInfo.returnCode)
                    if (code == 200) {
                        // Empty data means there is no post yet, so the form keeps its prefilled
                        // values. Otherwise only the first entry is used.
                        if (!mNearbyDetailInfo.data.isNullOrEmpty()) {
                            val details = mNearbyDetailInfo.data[0]
                            mInfoId = details.id.toString()
                            // A status of 0 or below sends the user to PendingActivity whatever
                            // isModify says, and this screen closes.
                            if (!details.status.isNullOrEmpty() && Integer.parseInt(details.status!!) <= 0) {
                                startActivity(Intent(instance, PendingActivity::class.java))
                                finish()
                                return
                            }
                            // A status of 1 also redirects, carrying type 2 and the post id,
                            // unless the screen was opened to modify.
                            if (isModify.not()) {
                                if (details.status?.toInt() == 1) {
                                    val intent = Intent(instance, PendingActivity::class.java)
                                    intent.putExtra("type", 2)
                                    intent.putExtra("info_id", mInfoId)
                                    startActivity(intent)
                                    finish()
                                    return
                                }
                            }
                            findViewById<AnimatedEditText>(R.id.et_name).setText(details.nickName)
                            // A sex starting with "1" shows "女", and anything else shows "男".
                            findViewById<AnimatedEditText>(R.id.et_gender).setText(if (details.sex.startsWith("1")) "女" else "男")
                            findViewById<AnimatedEditText>(R.id.et_age).setText(details.age)
                            findViewById<AnimatedEditText>(R.id.et_phone).setText(details.phone)
                            findViewById<AnimatedEditText>(R.id.et_wechat).setText(details.wechat)
                            findViewById<AnimatedEditText>(R.id.et_qq).setText(details.qq)
                            findViewById<AppCompatEditText>(R.id.et_desc).setText(details.selfIntroduction)
                            findViewById<AppCompatEditText>(R.id.et_expect).setText(details.requirements)
                            //images
                            if (!details.imgUrl.isNullOrEmpty()) {
                                // Stored images come as a comma-separated URL list. Empty pieces
                                // from doubled or trailing commas are skipped.
                                val images = details.imgUrl!!.split(",")
                                for (imageUrl in images) {
                                    Log.i(TAG,"--- imageUrl ---$imageUrl")
                                    if (imageUrl.isNotEmpty()) {
                                        // Only the URL is set, so previews and matchImageUrl treat
                                        // this image as already uploaded and it skips compression.
                                        val imageInfo = SelectedImageInfo(null, null, null, imageUrl)
                                        val maddImageIndex = mTotalItems.indexOf(mAddImageIconInfo)
                                        Log.i(TAG,"--- maddImageIndex ---$maddImageIndex")
                                        // A photo taken before the post came may have used the last place.
                                        if (maddImageIndex < 0) break
                                        // When the icon sits at index 2, the third image takes its
                                        // place, which caps the grid at three. For URLs a,b,c the
                                        // grid goes [icon], [a, icon], [a, b, icon], then [a, b,
                                        // c], and a fourth URL finds no icon and stops the loop.
                                        if (maddImageIndex == 2) {
                                            mTotalItems.removeAt(maddImageIndex)
                                        }
                                        mTotalItems.add(maddImageIndex, imageInfo)
                                        mSelectedImageInfoList.add(imageInfo)
                                        // The same list is reassigned and the whole set redrawn
                                        // after each insert.
                                        mMultiTypeAdapter.items = mTotalItems
                                        mMultiTypeAdapter.notifyDataSetChanged()
                                    }
                                }
                            }
                        }
                    } else {
                        toast(mNearbyDetailInfo.message)
                    }
                }

                override fun onFailure(responseException: HttpResponseException) {
                    super.onFailure(responseException)
                    toast(responseException.message.toString())
                }
            })
    }

    /**
     * Builds a bottom sheet with camera, album and cancel entries. Camera and album go through
     * getPermission with their request codes.
     */
    fun showBottomSheetDialog(context: Context) {
        //依次找控件
        dialog = BottomSheetDialog(context)
        val view = layoutInflater.inflate(R.layout.dialog_bottom_sheet_choose_picture, null)
        val itemCamera = view.findViewById<TextView>(R.id.dialog_navigation_camera)
        val itemAlbum = view.findViewById<TextView>(R.id.dialog_navigation_album)
        itemCamera.setOnClickListener { getPermission(REQUEST_CODE_CAMERA) } //跳去拍照
        itemAlbum.setOnClickListener { getPermission(REQUEST_CODE_ALBUM) } //跳去相册选择
        view.findViewById<TextView>(R.id.dialog_cancel).setOnClickListener {  dialog.dismiss() } //点取消，dialog消失
        dialog.setContentView(view)
        val window = dialog.window
        // design_bottom_sheet is the Material container in the dialog window. Making it
        // transparent leaves only the inflated layout's own background visible.
        val bottomSheet = window!!.findViewById<View>(R.id.design_bottom_sheet)
        bottomSheet.setBackgroundResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Requests the camera permission and both storage permissions in one call. The request code
     * picks camera or album only when all of them are granted.
     */
    private fun getPermission(requestCode: Int) {
        val permissionListener = object : PermissionListener {
            override fun permissionDenied(permission: Array<String>) {
                // Refusing any one of the three permissions lands here.
                toast("权限失败，无法操作")
            }

            override fun permissionGranted(permission: Array<String>) {
                // The granted array is checked by position, so it depends on the order the
                // permissions are passed to requestPermission below.
                if (permission[0] == Manifest.permission.CAMERA && permission[1] == Manifest.permission.READ_EXTERNAL_STORAGE && permission[2] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    if (requestCode == REQUEST_CODE_CAMERA) {
                        CameraHelper.openCamera(instance, REQUEST_CODE_CAMERA)
                    } else if (requestCode == REQUEST_CODE_ALBUM) {
                        CameraHelper.openAlbum(instance, REQUEST_CODE_ALBUM)
                    }
                } else {
                    toast("权限失败，无法操作")
                }
            }
        }
        PermissionsUtil.requestPermission(instance, permissionListener, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or album pick leaves both the grid and the
     * sheet as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The sheet closes here, not when an entry is tapped, so it stays open if the user
            // backs out.
            if (::dialog.isInitialized && dialog.isShowing) {
                dialog.dismiss()
            }
            if (requestCode == REQUEST_CODE_CAMERA) {
                // If CameraHelper holds no image URI, nothing is added. Otherwise the media scan
                // broadcast lets other apps see the new photo.
                val uri: Uri? = CameraHelper.imageUri
                if (uri != null) {
                    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                    val imageFilePath: String = CameraHelper.imageFilePath
                    Log.i(TAG,"--- camera imageFilePath ---$imageFilePath")
                    addImageInfo(imageFilePath)
                }
            } else if (requestCode == REQUEST_CODE_ALBUM) {
                // Handling ends when the result carries no URI. Otherwise the content URI is
                // resolved to a file path, with CameraHelper.imageDir passed to FilePathUtil.
                val mUri = data?.data ?: return
                val imageFilePath = FilePathUtil.getPath(instance, mUri, CameraHelper.imageDir)
                Log.i(TAG,"--- imageFilePath2 ---$imageFilePath")
                addImageInfo(imageFilePath)
            }
        }
    }

    /**
     * Inserts a local image just before the add icon, or in its place when the icon is at index 2,
     * so the grid never holds more than three images. For example, [a, b, icon] becomes [a, b,
     * new].
     */
    fun addImageInfo(filePath: String) {
        var maddImageIndex = mTotalItems.indexOf(mAddImageIconInfo)
        Log.i(TAG,"--- maddImageIndex ---$maddImageIndex")
        if (maddImageIndex == 2) mTotalItems.removeAt(maddImageIndex)
        // A local image has no URL, and that is what sends it to compression on submit.
        val imageInfo = SelectedImageInfo(filePath)
        mTotalItems.add(maddImageIndex, imageInfo)
        mSelectedImageInfoList.add(imageInfo)
        mMultiTypeAdapter.items = mTotalItems
        mMultiTypeAdapter.notifyDataSetChanged()
    }

    /**
     * Compresses with Luban into CameraHelper.imageDir. Files under 100 KB are skipped, and the
     * filter keeps GIFs and empty paths out. Results go to the listener.
     */
    fun doCompressImage(imageFilePath: String, onCompressListener: OnCompressListener) {
        Luban.with(this)
            .load(imageFilePath)
            .ignoreBy(100)
            .setTargetDir(CameraHelper.imageDir)
            .filter { path -> !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif")) }
            .setCompressListener(onCompressListener)
            .launch()
    }

    /**
     * Registers a listener that carries the checked form values, then starts positioning. Nothing
     * is sent until that listener receives a fix.
     */
    private fun startLocation(name: String, gender: String, age: String, phoneNumber: String, wechat: String, qq: String, desc: String, expect: String) {
        LocationHelper.getInstance().init(instance, LocationChangeListener(name, gender, age, phoneNumber, wechat, qq, desc, expect))
        LocationHelper.getInstance().startLocation()
    }

    /**
     * The form values are passed unchanged to the publish or upload call.
     */
    inner class LocationChangeListener(private val name: String, private val gender: String,
                                       private val age: String, private val phoneNumber: String,
                                       private val wechat: String, private val qq: String,
                                       private val desc: String, private val expect: String) : AMapLocationListener {
        /**
         * Error code 0 is a good fix and 12 gets a fixed prompt about location settings. Any other
         * code shows the SDK's error text, and every branch dismisses the progress dialog.
         */
        override fun onLocationChanged(location: AMapLocation) {
            when (location.errorCode) {
                0 -> {
                    mProgressDialog.dismiss()
                    // The coordinates are saved to preferences, where publishDating reads them.
                    mLongitude = location.longitude.toString()
                    mLatitude = location.latitude.toString()
                    LocationHelper.getInstance().stopLocation()
                    // With no images, the post is published with null images. Otherwise index
                    // counts finished items, shared by the URL branch and the compression
                    // callbacks, and whichever step brings it to the list size sends the form.
                    // builder collects the compressed paths, each followed by a comma.
                    if (!mSelectedImageInfoList.isNullOrEmpty()) {
                        var builder = StringBuilder()
                        var index = 0
                        mSelectedImageInfoList.forEach {
                            if (!it.imageUrl.isNullOrEmpty()) {
                                //已经有网络图片地址，不需要压缩处理
                                index++
                                if (index == mSelectedImageInfoList.size) {
                                    val filePaths = builder.toString()
                                    // An empty builder means every image already has a URL, so the
                                    // post is published directly. Otherwise the compressed files
                                    // are uploaded first.
                                    if (filePaths.isEmpty()) {
                                        publishDating(mUserToken, name, gender, age, phoneNumber, wechat, qq, desc, expect, matchImageUrl())
                                    } else {
                                        uploadImages(filePaths, name, gender, age, phoneNumber, wechat, qq, desc, expect)
                                    }
                                }
                            } else {
                                //图片处理
                                doCompressImage(it.originalFilePath!!, object : OnCompressListener {
                                    override fun onSuccess(file: File) {
                                        index++
                                        var imgUrl = ""
                                        // Commas are removed from the path because the paths are
                                        // joined with commas.
                                        if (file.path!!.contains(",")) {
                                            imgUrl = file.path.replace(",".toRegex(), "")
                                        } else {
                                            imgUrl = file.path
                                        }
                                        builder.append(imgUrl).append(",")
                                        // For example, with [local, url] the URL branch counts to
                                        // 1 right away, then this callback brings index to 2 and
                                        // uploads "path,".
                                        if (index == mSelectedImageInfoList.size) {
                                            val filePaths = builder.toString()
                                            uploadImages(filePaths, name, gender, age, phoneNumber, wechat, qq, desc, expect)
                                        }
                                    }

                                    override fun onStart() {
                                    }

                                    // After a failure, index never reaches the list size, so
                                    // neither upload nor publish runs and the user sees only this
                                    // toast.
                                    override fun onError(e: Throwable) {
                                        Log.i(TAG, "--- REQUEST_CODE_CAMERA onError ---" + e.message)
                                        toast("图片压缩失败")
                                    }
                                })
                            }
                        }
                    } else {
                        //没有图片,不需要压缩
                        publishDating(mUserToken, name, gender, age, phoneNumber, wechat, qq, desc, expect, null)
                    }
                }
                12 -> {
                    toast("请在手机设置-》安全和隐私-》定位服务中，将“访问我的位置信息”打开即可")
                    mProgressDialog.dismiss()
                }
                else -> {
                    toast(location.errorInfo)
                    mProgressDialog.dismiss()
                }
            }
        }
    }

    /**
     * Uploads the comma-separated compressed paths as multipart parts. On a 200 response with
     * non-empty data, it publishes with that data appended to the existing URLs by matchImageUrl;
     * any other result shows the server message.
     */
    fun uploadImages(imageFilePath: String, name: String, gender: String, age: String, phoneNumber: String, wechat: String, qq: String, desc: String, expect: String) {
        mProgressDialog.show()
        NearbyApi.create(instance)
            .uploadImages(UploadFileUtils.createFileParts(imageFilePath))
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doFinally(Action {
                mProgressDialog.dismiss()
            })
            .subscribe(object : ResponseObserver<UploadImagesInfo>() {
                override fun onSuccess(mUploadImagesInfo: UploadImagesInfo) {
                    val code = Integer.parseInt(mUploadImagesInfo.returnCode)
                    if (code == 200) {
                        //to publish
                        if (!mUploadImagesInfo.data.isNullOrEmpty()) {
                            publishDating(mUserToken, name, gender, age, phoneNumber, wechat, qq, desc, expect, matchImageUrl(mUploadImagesInfo.data))
                            return
                        }
                    }
                    toast(mUploadImagesInfo.message)
                }

                override fun onFailure(responseException: HttpResponseException) {
                    super.onFailure(responseException)
                    toast(responseException.message.toString())
                }
            })
    }

    /**
     * Sends the form with mInfoId, the saved coordinates and the image list. On 200 it opens
     * PendingActivity and finishes, toasting publish or edit success depending on mInfoId.
     */
    fun publishDating(userToken: String, name: String, gender: String, age: String, phoneNumber: String, wechat: String, qq: String, desc: String, expect: String, images: String?) {
        mProgressDialog.show()
        NearbyApi.create(instance)
            .publishDating(mInfoId, userToken, name, gender, age, phoneNumber, wechat, qq, desc, expect, images, mLatitude, mLongitude)
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doFinally(Action {
                mProgressDialog.dismiss()
            })
            .subscribe(object : ResponseObserver<CommonResultInfo>() {
                override fun onSuccess(mCommonResultInfo: CommonResultInfo) {
                    val code = Integer.parseInt(mCommonResultInfo.returnCode)
                    if (code == 200) {
                        startActivity(Intent(instance, PendingActivity::class.java))
                        toast(if (mInfoId.isNullOrEmpty()) "发布成功" else "修改成功")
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

    /**
     * Joins the remote URLs of the selected images with commas, skipping local-only images and
     * removing commas inside URLs, then appends imageUrl. For example, with [A, local] and
     * imageUrl "U", A is not last so "A," is written, the local image is skipped, and "U" follows
     * with no extra comma, giving "A,U".
     */
    fun matchImageUrl(imageUrl: String? = null): String {
        val mImageUrls = StringBuilder()
        // For an empty list the range 0..-1 is empty, so the result is just imageUrl or "".
        for (i in 0..(mSelectedImageInfoList.size - 1)) {
            val info = mSelectedImageInfoList[i]
            if (info.imageUrl != null && info.imageUrl!!.isNotEmpty()) {
                if (i < mSelectedImageInfoList.size - 1) {
                    mImageUrls.append(if (info.imageUrl!!.contains(",")) info.imageUrl!!.replace(",", "") else info.imageUrl)
                    mImageUrls.append(",")
                } else {
                    mImageUrls.append(if (info.imageUrl!!.contains(",")) info.imageUrl!!.replace(",", "") else info.imageUrl)
                }
            }
        }
        if (imageUrl != null && imageUrl.isNotEmpty()) {
            // A stored URL that follows a local photo is last in the loop, so the comma comes here.
            mImageUrls.append(if (mImageUrls.isEmpty() || mImageUrls.endsWith(",")) "" else ",").append(imageUrl)
        }
        return mImageUrls.toString()
    }
}
