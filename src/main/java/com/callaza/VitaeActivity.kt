/*
 * Lets a user fill in or edit a job-seeking résumé and submit it to the server. The résumé holds
 * name, gender, age, phone, certificate, experience, expectations, a two-level job category and up
 * to three photos. On start the screen loads the category list, and the first successful load
 * builds the picker and then fetches the user's existing résumé, which either sends the user to
 * PendingActivity or fills the form and photo grid. Photos come from the camera or album through a
 * bottom sheet, a permission request and onActivityResult, and are kept in two lists that stay in
 * step: the grid's rows with a trailing add icon, and the images alone. The done button validates
 * the fields in order, shows the progress dialog and starts a location fix whose listener carries
 * the form values, while uploadImages sends one file and then calls publishVitae with the joined
 * image URLs.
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
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.qqtheme.framework.picker.DoubleTPicker
import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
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
import com.callaza.widget.CustomProgressDialog
import com.callaza.widget.SpacingItemDecoration
import com.callaza.widget.TouchDrawableListener
import com.stfalcon.imageviewer.StfalconImageViewer
import kotlinx.android.synthetic.main.activity_vitae.*
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import java.lang.reflect.Field
import java.util.Locale

/**
 * Several lateinit fields are filled only by later callbacks, so the code reads them after an
 * isInitialized check or after validation has shown they are set.
 */
class VitaeActivity : BaseActivity() {

    val TAG: String = VitaeActivity::class.java.simpleName
    /**
     * The activity itself, used as the Context inside listeners and anonymous objects, where this
     * would mean the listener.
     */
    val instance by lazy { this }
    /**
     * These request codes tell getPermission which source to open, and come back unchanged to
     * onActivityResult so it knows how to read the result.
     */
    val REQUEST_CODE_CAMERA = 999
    val REQUEST_CODE_ALBUM = 998
    /**
     * Created in onCreate, shown by done and by each request, and dismissed in each request's
     * doFinally.
     */
    lateinit var mProgressDialog: CustomProgressDialog
    /**
     * Replaced by a new sheet each time the add icon is tapped, and onActivityResult closes
     * whichever sheet is current.
     */
    lateinit var dialog: BottomSheetDialog
    /**
     * Assigned when a photo is tapped, and its own image-change listener reads it to move the
     * transition target while the user swipes.
     */
    private lateinit var viewer: StfalconImageViewer<SelectedImageInfo>
    /**
     * Built on the first successful category load and rebuilt on each later one. The type field
     * reuses it, or loads the categories again with isShow true if it is missing or has no window.
     */
    lateinit var mCategoryPicker: DoubleTPicker<String>
    /**
     * This field and the next are set together by the picker or by matching a loaded résumé's ids.
     * Done refuses to submit until both are set, and publishVitae sends both ids.
     */
    lateinit var mSelectedCategoryInfo: CategoryInfoDataBean
    lateinit var mSelectedCategoryChildInfo: CategoryChildrenDataBean
    /**
     * Null for a new résumé and set to the loaded résumé's id otherwise. It is sent with
     * publishVitae and makes the success text "修改成功" instead of "发布成功".
     */
    var mInfoId: String? = null
    /**
     * Read from the intent extra "isModify" in onCreate, false when absent. When false, a loaded
     * résumé with status 1 sends the user to PendingActivity instead of the form.
     */
    var isModify = false
        private set

    /**
     * Of these values, mUserToken is sent with the detail and publish requests, and mLatitude and
     * mLongitude with publish.
     */
    var mUserId by preference(instance, "userId", -1)
    var mUserToken by preference(instance, "userToken", "")
    var mLongitude by preference(instance, "longitude", "")
    var mLatitude by preference(instance, "latitude", "")

    private val mMultiTypeAdapter = MultiTypeAdapter()
    /**
     * The grid's rows: the chosen images in order, then addImageIconInfo while fewer than three
     * images are held. mSelectedImageInfoList holds the same images in the same order without the
     * icon, so an image's row index is also its index there, and removal and the viewer depend on
     * that.
     */
    private val mSelectedItems: Items = Items()
    /**
     * A single shared object. Its row position, found with indexOf, marks where the next image
     * goes and whether a place is left.
     */
    private val addImageIconInfo = AddImageIconInfo()
    val mSelectedImageInfoList: MutableList<SelectedImageInfo> = mutableListOf()

    /**
     * Acts only on RESULT_OK, so any other result leaves the sheet, the lists and the grid
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {

            // The picture sheet closes only when a picture came back. A cancelled pick leaves it
            // open. A recreated screen has no sheet.
            if (::dialog.isInitialized && dialog.isShowing) dialog.dismiss()

            when (requestCode) {
                REQUEST_CODE_CAMERA -> {
                    // The camera result is read from the Uri and path held by CameraHelper, not
                    // from data.
                    val uri: Uri? = CameraHelper.imageUri
                    if (uri != null) {
                        // The media scanner broadcast asks the system to index the new photo file.
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                        val imageFilePath = CameraHelper.imageFilePath
                        Log.i(TAG, "--- camera imageFilePath ---$imageFilePath")
                        addImageInfo(imageFilePath)
                    }
                }
                REQUEST_CODE_ALBUM -> {
                    // No data means no chosen picture, and the sheet has already been closed
                    // above.
                    if (data == null) return

                    val uri = data.data
                    if (uri != null) {
                        // FilePathUtil turns the content Uri into a file path, and it is also
                        // given CameraHelper.imageDir.
                        val imageFilePath = FilePathUtil.getPath(instance, uri, CameraHelper.imageDir)
                        Log.i(TAG, "--- imageFilePath2 ---$imageFilePath")
                        addImageInfo(imageFilePath)
                    }
                }
            }
        }
    }

    /**
     * Wires the form: the read-only fields open pickers, the category list starts loading, and
     * done runs validation and then submission.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vitae)

        initToolbar(toolbar, "个人简历")

        setupUI(this, container)

        mProgressDialog = getProgressDialog(this)

        initEditText(et_type)

        initImagesAdapter()

        // Read before the category request is sent, because that response decides through
        // getVitaeInfoDetail whether the form is shown at all.
        isModify = intent.getBooleanExtra("isModify", false)

        // Loads the categories without showing the picker, and the first success also loads the
        // existing résumé.
        getCategoryList(2, false)

        // These three fields take no typing or focus, so their text changes only through the
        // picker dialogs or a loaded résumé.
        disableEditText(et_type)
        disableEditText(et_age)
        disableEditText(et_gender)

        // Tapping the right drawable and clicking the field do the same thing. The picker is
        // reused when it exists and has a window; otherwise the categories are fetched again and
        // the picker is shown once it is built.
        et_type.setOnTouchListener(object : TouchDrawableListener.RightDrawableListener(et_type) {
            override fun onDrawableClick(): Boolean {
                if (::mCategoryPicker.isInitialized && mCategoryPicker.window != null)
                    mCategoryPicker.show()
                else
                    getCategoryList(2, true)
                return true
            }
        })

        et_type.setOnClickListener {
            if (::mCategoryPicker.isInitialized && mCategoryPicker.window != null)
                mCategoryPicker.show()
            else
                getCategoryList(2, true)
        }

        // Age and gender follow the same pattern, and each tap builds a new dialog.
        et_age.setOnTouchListener(object : TouchDrawableListener.RightDrawableListener(et_age) {
            override fun onDrawableClick(): Boolean {
                showNumberPicker()
                return true
            }
        })

        et_age.setOnClickListener {
            showNumberPicker()
        }

        et_gender.setOnTouchListener(object : TouchDrawableListener.RightDrawableListener(et_gender) {
            override fun onDrawableClick(): Boolean {
                showGenderRadio(et_gender.text.toString())
                return true
            }
        })

        et_gender.setOnClickListener { showGenderRadio(et_gender.text.toString()) }

        // Checks run in a fixed order and stop at the first failure: name, gender, age, phone
        // present, phone format, experience present and at most 60 chars, expectations present and
        // at most 40, then category. The certificate is optional.
        done_btn.setOnClickListener {

            // validate required
            val mName = et_name.text
            if (mName.isNullOrEmpty()) {
                // Inline errors show on the text layout, and the scroll brings that layout into
                // view.
                til_name.showError("请输入姓名")
                scrollToView(nestedScrollView, til_name)
                return@setOnClickListener
            }

            val mGender = et_gender.text
            if (mGender.isNullOrEmpty()) {
                til_gender.showError("请选择性别")
                scrollToView(nestedScrollView, til_gender)
                return@setOnClickListener
            }

            val mAge = et_age.text
            if (mAge.isNullOrEmpty()) {
                til_age.showError("请输入年龄")
                scrollToView(nestedScrollView, til_age)
                return@setOnClickListener
            }

            val mPhone = et_phone.text
            if (mPhone.isNullOrEmpty()) {
                til_phone.showError("请输入手机号码")
                scrollToView(nestedScrollView, til_phone)
                return@setOnClickListener
            }
            // Spaces are removed before the phone number check and before it is sent, so
            // "138 0000 0000" is checked and sent as "13800000000".
            if (!CheckUtils.isMobileNumber(mPhone.toString().replace(" ", ""))) {
                til_phone.showError("手机号码不正确")
                scrollToView(nestedScrollView, til_phone)
                return@setOnClickListener
            }

            val mCertificate = et_certificate.text

            val mDesc = et_desc.text
            if (mDesc.isNullOrEmpty()) {
                // The two long fields report through an alert and move focus to their layout
                // instead of showing an inline error.
                showAlert("请输入职业经历")
                til_desc.requestFocus()
                scrollToView(nestedScrollView, til_desc)
                return@setOnClickListener
            }
            // This is the Editable's char count, so 60 Chinese characters pass and 61 fail.
            if (mDesc.length > 60) {
                showAlert("请将职业经历字数限制在60内")
                til_desc.requestFocus()
                scrollToView(nestedScrollView, til_desc)
                return@setOnClickListener
            }

            val mExpect = et_expect.text
            if (mExpect.isNullOrEmpty()) {
                showAlert("请输入期望工作要求")
                til_expect.requestFocus()
                scrollToView(nestedScrollView, til_expect)
                return@setOnClickListener
            }
            if (mExpect.length > 40) {
                showAlert("请将工作要求字数限制在40内")
                til_expect.requestFocus()
                scrollToView(nestedScrollView, til_expect)
                return@setOnClickListener
            }

            // Both must be set. A loaded résumé whose parent id matched but whose child id did not
            // sets only the first, and still fails here.
            if (!::mSelectedCategoryInfo.isInitialized || !::mSelectedCategoryChildInfo.isInitialized) {
                showAlert("请选择职位类型")
                scrollToView(nestedScrollView, til_type)
                return@setOnClickListener
            }

            // Stays visible until the location result, which dismisses it. Upload and publish show
            // it again, and the doFinally of each request dismisses it.
            mProgressDialog.show()

            // Gender is sent as "0" only for the exact text "男" and as "1" for anything else, the
            // same mapping used when a résumé is loaded.
            startLocation(
                mName!!.toString(),
                if (mGender.toString() == "男") "0" else "1",
                mAge!!.toString(),
                mPhone.toString().replace(" ", ""),
                mCertificate.toString(),
                mDesc.toString(),
                mExpect.toString()
            )

        }
    }

    /**
     * The toolbar's home button behaves like the back key, and other items are left unhandled.
     */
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
     * Makes the field act as a button: with no input type and no focus, a tap goes straight to the
     * click and touch listeners and no keyboard opens.
     */
    private fun disableEditText(editText: EditText) {
        editText.inputType = InputType.TYPE_NULL
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false
    }

    /**
     * modify numberPicker interval color
     */
    private fun setDividerColor(picker: NumberPicker, color: Int) {
        // Looks up NumberPicker's declared field named "mSelectionDivider" by reflection and
        // replaces it with a plain ColorDrawable. If no such field exists, the loop ends and the
        // picker keeps its own divider.
        val pickerFields = NumberPicker::class.java.declaredFields
        for (pf: Field in pickerFields) {
            if (pf.name == "mSelectionDivider") {
                pf.isAccessible = true
                // Failures are printed and ignored, so the dialog still opens with the default
                // divider.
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
                // Stops after the first field with that name.
                break
            }
        }
    }

    /**
     * show number picker
     */
    fun showNumberPicker() {

        // A new dialog is built on each call. The range is 18 to 65 with no wrap, and the wheel
        // starts at 18 rather than the current age, because setting minValue raises the default
        // value to it.
        val view = layoutInflater.inflate(R.layout.dialog_picker_number, null)
        val mNumberPicker = view.findViewById<NumberPicker>(R.id.picker_number)
        mNumberPicker.minValue = 18
        mNumberPicker.maxValue = 65
        mNumberPicker.wrapSelectorWheel = false
        setDividerColor(
            mNumberPicker,
            ContextCompat.getColor(
                instance,
                R.color.colorAccent
            )
        )
        // The custom title view gives the dialog a 48dp-high accent-coloured title, and
        // showGenderRadio repeats the same setup.
        val builder = AlertDialog.Builder(instance, R.style.MyAlertDialog)
        val dialogTitle = TextView(instance)
        dialogTitle.height = DensityUtil.dp2px(instance, 48F)
        dialogTitle.setPadding(DensityUtil.dp2px(instance, 16F), DensityUtil.dp2px(instance, 12F), 0, 0)
        dialogTitle.text = "年龄"
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19F)
        dialogTitle.setTextColor(ContextCompat.getColor(instance, R.color.colorAccent))
        dialogTitle.gravity = Gravity.CENTER_VERTICAL
        builder.setCustomTitle(dialogTitle)
        builder.setPositiveButton(
            "设置"
        ) { _, _ ->
            et_age.setText(mNumberPicker.value.toString())
            til_age.hideError()
        }
        builder.setNegativeButton("取消") { dialogInterface, _ -> dialogInterface.cancel() }
        builder.setView(view)
        builder.show()
    }

    /**
     * show radio dialog
     */
    fun showGenderRadio(defaultGender: String) {

        // Checks the first radio child when the current text is "男" or empty, and the second for
        // any other text. Both children are cast to RadioButton, so the group must hold them in
        // that order.
        val view = layoutInflater.inflate(R.layout.dialog_radio, null)
        val radioGroup = view.findViewById<RadioGroup>(R.id.rg_gender)
        if (defaultGender.isNotEmpty()) {
            if (defaultGender == "男") {
                val radioButton = radioGroup.getChildAt(0) as RadioButton
                radioButton.isChecked = true
            } else {
                val radioButton = radioGroup.getChildAt(1) as RadioButton
                radioButton.isChecked = true
            }
        } else {
            val radioButton = radioGroup.getChildAt(0) as RadioButton
            radioButton.isChecked = true
        }
        val builder = AlertDialog.Builder(instance, R.style.MyAlertDialog)
        val dialogTitle = TextView(instance)
        dialogTitle.height = DensityUtil.dp2px(instance, 48F)
        dialogTitle.setPadding(DensityUtil.dp2px(instance, 16F), DensityUtil.dp2px(instance, 12F), 0, 0)
        dialogTitle.text = "性别"
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19F)
        dialogTitle.setTextColor(ContextCompat.getColor(instance, R.color.colorAccent))
        dialogTitle.gravity = Gravity.CENTER_VERTICAL
        builder.setCustomTitle(dialogTitle)
        builder.setPositiveButton(
            "确定"
        ) { _, _ ->
            val id = radioGroup.checkedRadioButtonId
            val radioButton = radioGroup.findViewById<RadioButton>(id)
            et_gender.setText(radioButton.text.toString())
            til_gender.hideError()
        }
        builder.setNegativeButton("取消") { dialogInterface, _ -> dialogInterface.dismiss() }
        builder.setView(view)
        builder.show()
    }

    /**
     * Inserts the image at the add icon's row, right after the last image, and appends it to
     * mSelectedImageInfoList so both lists keep the same order. With the icon at index 2, this
     * third image takes its place: [a, icon] becomes [a, b, icon], and [a, b, icon] becomes [a, b,
     * c] with no icon, which caps the grid at three.
     */
    fun addImageInfo(filePath: String) {
        val maddImageIndex = mSelectedItems.indexOf(addImageIconInfo)
        Log.i(TAG, "--- maddImageIndex ---$maddImageIndex")
        if (maddImageIndex == 2) mSelectedItems.removeAt(maddImageIndex)
        val info = SelectedImageInfo(filePath)
        mSelectedItems.add(maddImageIndex, info)
        mSelectedImageInfoList.add(info)
        // The adapter is handed the same list object, and the full refresh also redraws the moved
        // or removed icon.
        mMultiTypeAdapter.items = mSelectedItems
        mMultiTypeAdapter.notifyDataSetChanged()
    }

    /**
     * Builds a new sheet every time and stores it in dialog, which onActivityResult closes once a
     * picture arrives. Camera and album both go through getPermission with their own request code.
     */
    fun showBottomSheetDialog(context: Context) {
        dialog = BottomSheetDialog(context)
        val bottomSheetView =
            layoutInflater.inflate(R.layout.dialog_bottom_sheet_choose_picture, null)

        val navigationCamera = bottomSheetView.findViewById<TextView>(R.id.dialog_navigation_camera)
        val navigationAlbum = bottomSheetView.findViewById<TextView>(R.id.dialog_navigation_album)

        navigationCamera.setOnClickListener {
            getPermission(REQUEST_CODE_CAMERA)
        }
        navigationAlbum.setOnClickListener {
            getPermission(REQUEST_CODE_ALBUM)
        }
        bottomSheetView.findViewById<TextView>(R.id.dialog_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(bottomSheetView)
        // The bottom sheet container gets a transparent background, so only the inflated layout's
        // own background shows.
        dialog.window!!.findViewById<View>(R.id.design_bottom_sheet)
            .setBackgroundResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Compresses one image with Luban into CameraHelper.imageDir and reports through the given
     * listener. Files under 100 KB are left as they are, and the filter also passes over empty
     * paths and any path ending in ".gif" in any letter case, such as "A.GIF".
     */
    fun doCompressImage(imageFilePath: String, onCompressListener: OnCompressListener) {
        Luban.with(this)
            .load(imageFilePath)
            .ignoreBy(100)
            .setTargetDir(CameraHelper.imageDir)
            .filter { path ->
                if (TextUtils.isEmpty(path)) {
                    false
                } else !path!!.toLowerCase(Locale.getDefault()).endsWith(".gif") // 图片后缀为.gif
            }
            .setCompressListener(onCompressListener)
            .launch()
    }

    /**
     * join the uploaded image urls with the given one, separated by commas
     */
    fun matchImageUrl(imageUrl: String? = null): String {
        // Strips commas out of each URL, because the joined string is split on "," when an
        // existing résumé is loaded. The extra imageUrl gets a separator only when the last URL
        // has none. For example, if [a uploaded, b local] and the upload returns c, the result is
        // "a," + "c" = "a,c"; [b local, a uploaded] gives "a" + "," + "c".
        val stringBuilder = StringBuilder()
        val size = mSelectedImageInfoList.size
        for (i in 0 until size) {
            val info = mSelectedImageInfoList[i]
            // Entries without an imageUrl add nothing at all, not even a separator.
            if (!info.imageUrl.isNullOrEmpty()) {
                // The separator depends on list position, not on whether a later entry has a URL,
                // so the string can end with ",", which the final check looks for.
                if (i < mSelectedImageInfoList.size - 1) {
                    stringBuilder.append(
                        if (info.imageUrl!!.contains(",")) info.imageUrl!!.replace(Regex(","), "") else info.imageUrl
                    )
                    stringBuilder.append(",")
                } else {
                    stringBuilder.append(
                        if (info.imageUrl!!.contains(",")) info.imageUrl!!.replace(Regex(","), "") else info.imageUrl
                    )
                }
            }
        }
        if (!imageUrl.isNullOrEmpty()) {
            stringBuilder.append(if (stringBuilder.isEmpty() || stringBuilder.endsWith(",")) "" else ",").append(imageUrl)
        }
        return stringBuilder.toString()
    }

    /**
     * Hands the validated form values to a LocationResultListener and starts a location request
     * with it. The values are taken as strings now, so edits made while waiting do not reach the
     * submission. init attaches the listener before startLocation runs.
     */
    private fun startLocation(
        mName: String,
        mGender: String,
        mAge: String,
        mPhone: String,
        mCertificate: String,
        mDesc: String,
        mExpect: String
    ) {
        LocationHelper.getInstance().init(
            instance,
            LocationResultListener(instance, mName, mGender, mAge, mPhone, mCertificate, mDesc, mExpect)
        )
        LocationHelper.getInstance().startLocation()
    }

    /**
     * Uploads one file and, on return code 200 with non-empty data, publishes the résumé. The
     * images come from matchImageUrl: the URLs already held plus the returned one. A non-200 code
     * or empty data shows the server message and publishes nothing.
     */
    fun uploadImages(
        imageFilePath: String,
        name: String,
        gender: String,
        age: String,
        phoneNumber: String,
        certificate: String,
        desc: String,
        expect: String
    ) {

        mProgressDialog.show()

        NearbyApi.create(instance).uploadImages(
            UploadFileUtils.createFileParts(imageFilePath)
        )
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doFinally {
                mProgressDialog.dismiss()
            }
            .subscribe(object : ResponseObserver<UploadImagesInfo>() {
                override fun onSuccess(mUploadImagesInfo: UploadImagesInfo) {
                    if (mUploadImagesInfo.returnCode.toInt() == 200 && !mUploadImagesInfo.data.isNullOrEmpty()) {
                        publishVitae(
                            mUserToken,
                            name,
                            gender,
                            age,
                            phoneNumber,
                            certificate,
                            desc,
                            expect,
                            matchImageUrl(mUploadImagesInfo.data)
                        )
                    } else {
                        showAlert(mUploadImagesInfo.message)
                    }
                }

                override fun onFailure(responseException: HttpResponseException) {
                    // The base failure handling runs first, then the exception message is shown in
                    // an alert, as in the other requests here.
                    super.onFailure(responseException)
                    showAlert(responseException.message.toString())
                }
            });
    }

    /**
     * Sends the whole résumé with mInfoId, which is null for a new one, the stored coordinates and
     * the ids of both chosen categories. Done has checked that both categories are set before any
     * call chain reaches this.
     */
    fun publishVitae(
        userToken: String,
        name: String,
        gender: String,
        age: String,
        phoneNumber: String,
        certificate: String,
        desc: String,
        expect: String,
        images: String?
    ) {

        mProgressDialog.show()

        // publish
        NearbyApi.create(instance).publishVitae(
            mInfoId,
            userToken,
            name,
            gender,
            age,
            phoneNumber,
            certificate,
            desc,
            expect,
            images,
            mLatitude,
            mLongitude,
            mSelectedCategoryInfo.id.toString(),
            mSelectedCategoryChildInfo.id.toString()
        )
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doFinally {
                mProgressDialog.dismiss()
            }
            .subscribe(object : ResponseObserver<CommonResultInfo>() {
                override fun onSuccess(mCommonResultInfo: CommonResultInfo) {
                    // On success the pending screen is started before finish closes this one, and
                    // the alert text depends on whether mInfoId was set.
                    if (mCommonResultInfo.returnCode.toInt() == 200) {
                        startActivity(Intent(instance, PendingActivity::class.java))
                        showAlert(
                            if (mInfoId.isNullOrEmpty()) "发布成功" else "修改成功"
                        )
                        finish()
                    } else {
                        showAlert(mCommonResultInfo.message)
                    }
                }

                override fun onFailure(responseException: HttpResponseException) {
                    super.onFailure(responseException)
                    showAlert(responseException.message.toString())
                }
            })
    }

    /**
     * Loads the user's existing résumé by token. categoryInfoList is the freshly loaded category
     * tree, used to turn the stored category ids back into picker selections. An empty data list
     * leaves the form blank for a new résumé.
     */
    fun getVitaeInfoDetail(categoryInfoList: List<CategoryInfoDataBean>) {

        mProgressDialog.show()

        NearbyApi.create(instance).getVitaeInfoDetail(
            mUserToken
        )
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doFinally {
                mProgressDialog.dismiss()
            }
            .subscribe(object : ResponseObserver<NearbyDetailInfo>() {
                override fun onSuccess(mNearbyDetailInfo: NearbyDetailInfo) {
                    if (mNearbyDetailInfo.returnCode.toInt() == 200) {
                        if (!mNearbyDetailInfo.data.isNullOrEmpty()) {
                            // Only the first entry is used, and its id becomes mInfoId before any
                            // redirect.
                            val info = mNearbyDetailInfo.data[0]
                            mInfoId = info.id.toString()

                            // goto pending activity
                            if (!info.status.isNullOrEmpty() && info.status!!.toInt() <= 0) {
                                startActivity(Intent(instance, PendingActivity::class.java))
                                finish()
                                return
                            }
                            if (!isModify && info.status?.toInt() == 1) {
                                val intent = Intent(instance, PendingActivity::class.java)
                                intent.putExtra("type", 1)
                                intent.putExtra("info_id", mInfoId)
                                startActivity(intent)
                                finish()
                                return
                            }

                            // Finds the parent by proParentCategory, then the child inside it by
                            // proSubCategory. The type text is set only when both match; a
                            // matching parent "A" and child "B" show "A-B". A parent match alone
                            // still sets mSelectedCategoryInfo.
                            for (item in categoryInfoList) {
                                if (item.id == info.proParentCategory!!.toInt()) {
                                    mSelectedCategoryInfo = item
                                    for (itemChild in mSelectedCategoryInfo.children!!) {
                                        if (itemChild.id == info.proSubCategory!!.toInt()) {
                                            mSelectedCategoryChildInfo = itemChild
                                            et_type.setText(mSelectedCategoryInfo.name + "-" + mSelectedCategoryChildInfo.name)
                                            break
                                        }
                                    }
                                    break
                                }
                            }

                            et_name.setText(info.name)
                            // Sex 0 shows "男" and any other number "女", mirroring the gender code
                            // done sends.
                            et_gender.setText(if (info.sex!!.toInt() == 0) "男" else "女")
                            et_age.setText(info.age)
                            et_phone.setText(info.phone)
                            et_certificate.setText(info.skillCertificate)
                            et_desc.setText(info.occupation)
                            et_expect.setText(info.requirements)

                            if (!info.imgUrl.isNullOrEmpty()) {
                                // The stored URLs are split on ",", and empty pieces, such as the
                                // one after a trailing comma, are skipped. Each piece becomes a
                                // SelectedImageInfo built from that URL alone.
                                val imageUrlList = info.imgUrl!!.split(",")
                                for (imageUrl in imageUrlList) {
                                    Log.i(TAG, "--- imageUrl ---$imageUrl")
                                    if (imageUrl.isNotEmpty()) {
                                        val imageInfo = SelectedImageInfo(null, null, null, imageUrl)
                                        val maddImageIndex = mSelectedItems.indexOf(addImageIconInfo)
                                        Log.i(TAG, "--- maddImageIndex ---$maddImageIndex")
                                        // A photo taken before the résumé came may have used the last place.
                                        if (maddImageIndex < 0) break
                                        // Same placement rule as addImageInfo: a third image
                                        // replaces the icon.
                                        if (maddImageIndex == 2) mSelectedItems.removeAt(maddImageIndex)
                                        mSelectedItems.add(maddImageIndex, imageInfo)
                                        mSelectedImageInfoList.add(imageInfo)
                                        mMultiTypeAdapter.items = mSelectedItems
                                        mMultiTypeAdapter.notifyDataSetChanged()
                                    }
                                }
                            }
                        }
                    } else {
                        showAlert(mNearbyDetailInfo.message)
                    }
                }

                override fun onFailure(responseException: HttpResponseException) {
                    super.onFailure(responseException)
                    showAlert(responseException.message.toString())
                }
            });
    }

    /**
     * Fetches the category tree of the given type. On 200 it rebuilds the picker from the tree and
     * shows it when isShow is true. The first wheel lists all parents, and the second starts with
     * the first parent's children.
     */
    fun getCategoryList(type: Int, isShow: Boolean) {

        NearbyApi.create(instance).getCategory(type)
            .compose(bindToLifecycle())
            .compose(MainSchedulers.ioToMain())
            .doFinally { }
            .subscribe(object : ResponseObserver<CategoryInfo>() {
                override fun onSuccess(mCategoryInfo: CategoryInfo) {
                    if (mCategoryInfo.returnCode.toInt() == 200) {
                        // The résumé is fetched after the first successful category load, because
                        // its category ids can only be matched against this data.
                        if (!::mCategoryPicker.isInitialized) getVitaeInfoDetail(mCategoryInfo.data)

                        val parentList: MutableList<String> = mutableListOf()
                        val childList: MutableList<String> = mutableListOf()

                        // first set parent list, then set child list
                        for (item in mCategoryInfo.data) {
                            parentList.add(item.name)
                        }
                        if (!mCategoryInfo.data[0].children.isNullOrEmpty()) {
                            for (item in mCategoryInfo.data[0].children!!) {
                                childList.add(item.name)
                            }
                        }

                        // A new picker replaces any earlier one, so the listeners below always
                        // read this response's data.
                        mCategoryPicker = DoubleTPicker<String>(instance, parentList, childList)
                        mCategoryPicker.setCanceledOnTouchOutside(false)
                        mCategoryPicker.setTopLineColor(ContextCompat.getColor(instance, R.color.colorAccent))
                        mCategoryPicker.setCancelTextColor(ContextCompat.getColor(instance, R.color.colorAccent))
                        mCategoryPicker.setSubmitTextColor(ContextCompat.getColor(instance, R.color.colorAccent))
                        mCategoryPicker.setTitleTextColor(ContextCompat.getColor(instance, R.color.colorAccent))
                        mCategoryPicker.setTextColor(ContextCompat.getColor(instance, R.color.colorAccent))
                        mCategoryPicker.setDividerColor(ContextCompat.getColor(instance, R.color.colorAccent))
                        // Opens on the first parent and its first child, and the wheels do not
                        // wrap.
                        mCategoryPicker.setSelectedIndex(0, 0)
                        mCategoryPicker.setCycleDisable(true)

                        mCategoryPicker.setOnWheelListener(object :
                            DoubleTPicker.OnWheelListener<String> {
                            // Turning the parent wheel reloads the second wheel with that parent's
                            // children and selects the first. A parent with none gets an empty
                            // wheel, which onPicked then refuses.
                            override fun onFirstWheeled(i: Int, parent: String?) {
                                val tempChildList: MutableList<String> = mutableListOf()
                                if (!mCategoryInfo.data[i].children.isNullOrEmpty()) {
                                    for (item in mCategoryInfo.data[i].children!!) {
                                        tempChildList.add(item.name)
                                    }
                                }
                                mCategoryPicker.setSecondData(tempChildList, 0)
                            }

                            override fun onSecondWheeled(i: Int, child: String?) {
                            }
                        })

                        mCategoryPicker.setOnPickListener(object : DoubleTPicker.OnPickListener {
                            override fun onPicked(selectedParentIndex: Int, selectedChildIndex: Int) {
                                // Both indexes point into mCategoryInfo.data and its children. A
                                // parent without children can't be chosen: the résumé needs both.
                                if (mCategoryInfo.data[selectedParentIndex].children.isNullOrEmpty()) return
                                mSelectedCategoryInfo = mCategoryInfo.data[selectedParentIndex]
                                mSelectedCategoryChildInfo = mSelectedCategoryInfo.children!![selectedChildIndex]
                                et_type.setText(mCategoryPicker.selectedFirstItem.toString() + "-" + mCategoryPicker.selectedSecondItem.toString())
                            }
                        })

                        // Shown only when the user asked for it, while the load from onCreate just
                        // prepares the picker.
                        if (isShow) mCategoryPicker.show()
                    } else {
                        showAlert(mCategoryInfo.message)
                    }
                }

                override fun onFailure(responseException: HttpResponseException) {
                    super.onFailure(responseException)
                    showAlert(responseException.message.toString())
                }
            });
    }

    /**
     * Sets up a three-column grid whose rows come from mSelectedItems. One binder handles images
     * and one handles the add icon, and the icon is then added as the only row.
     */
    fun initImagesAdapter() {
        val gridLayoutManager = GridLayoutManager(instance, 3, RecyclerView.VERTICAL, false)
        grid_recycler.layoutManager = gridLayoutManager
        grid_recycler.isNestedScrollingEnabled = true
        grid_recycler.setHasFixedSize(true)
        grid_recycler.addItemDecoration(
            SpacingItemDecoration(
                0,
                0,
                0,
                DensityUtil.dp2px(instance, 12F)
            )
        )

        mMultiTypeAdapter.register(
            SelectedImageInfo::class.java,
            SelectedImageViewBinder { actionIndex, info, position ->
                when (actionIndex) {
                    // Action 1 opens a full-screen viewer over all images, starting at the tapped
                    // one. It loads the local originalFilePath when an image has no URL yet and
                    // the URL otherwise. The transition view is the tapped row's image view and
                    // follows the user's swipes; both casts need a laid-out view holder at that
                    // position.
                    1 -> {
                        viewer = StfalconImageViewer.Builder<SelectedImageInfo>(this, mSelectedImageInfoList) { view, info ->
                            if (info.imageUrl.isNullOrEmpty()) {
                                ImageLoader.with(instance).load(info.originalFilePath)
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.placeholder)
                                    .into(view)
                            } else {
                                ImageLoader.with(instance).load(info.imageUrl)
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.placeholder)
                                    .into(view)
                            }
                        }
                            .withStartPosition(position)
                            .withHiddenStatusBar(false)
                            .withTransitionFrom(
                                (grid_recycler.findViewHolderForAdapterPosition(position) as SelectedImageViewBinder.ViewHolder)
                                    .itemView
                                    .findViewById<ImageView>(R.id.iv_image)
                            )
                            .withImageChangeListener { pos ->
                                viewer.updateTransitionImage(
                                    (grid_recycler.findViewHolderForAdapterPosition(pos) as SelectedImageViewBinder.ViewHolder)
                                        .itemView
                                        .findViewById<ImageView>(R.id.iv_image)
                                )
                            }
                            .show()
                    }
                    // Action 2 removes the same index from both lists, which lines up because
                    // images come before the icon in mSelectedItems. If a third image had taken
                    // the icon's place, the icon is appended again: [a, b, c] after removing b
                    // becomes [a, c, icon].
                    2 -> {
                        mSelectedItems.removeAt(position)
                        mSelectedImageInfoList.removeAt(position)
                        mMultiTypeAdapter.notifyItemRemoved(position)

                        val maddImageIndex = mSelectedItems.indexOf(addImageIconInfo)
                        if (maddImageIndex <= -1) {
                            mSelectedItems.add(addImageIconInfo)
                            mMultiTypeAdapter.notifyItemInserted(mSelectedItems.size - 1)
                        }
                    }
                }
            }
        )
        // Tapping the add icon opens the picture source sheet.
        mMultiTypeAdapter.register(AddImageIconInfo::class.java, AddImageViewBinder { _, _, _ ->
            showBottomSheetDialog(instance)
        })
        // The icon starts as the only row, so the first image goes to index 0.
        mSelectedItems.add(addImageIconInfo)
        mMultiTypeAdapter.items = mSelectedItems
        grid_recycler.adapter = mMultiTypeAdapter
    }

    /**
     * Camera and album both ask for camera, read and write storage together. The grant callback
     * checks that the array holds them in that order before opening the camera or album with the
     * request code, so the result returns to onActivityResult with the same code. A denial, or an
     * array in any other order, shows an alert.
     */
    private fun getPermission(requestCode: Int) {
        PermissionsUtil.requestPermission(instance,
            object : PermissionListener {
                override fun permissionDenied(permission: Array<String>) {
                    showAlert("权限失败，无法操作")
                }

                override fun permissionGranted(permission: Array<String>) {
                    if (permission[0] == Manifest.permission.CAMERA
                        && permission[1] == Manifest.permission.READ_EXTERNAL_STORAGE
                        && permission[2] == Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) {
                        when (requestCode) {
                            REQUEST_CODE_CAMERA -> {
                                CameraHelper.openCamera(instance, REQUEST_CODE_CAMERA)
                            }
                            REQUEST_CODE_ALBUM -> {
                                CameraHelper.openAlbum(
                                    instance,
                                    REQUEST_CODE_ALBUM
                                )
                            }
                        }
                    } else {
                        showAlert("权限失败，无法操作")
                    }
                }
            }, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}
