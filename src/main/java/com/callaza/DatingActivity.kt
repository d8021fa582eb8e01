package com.callaza

import android.content.DialogInterface
import android.text.TextUtils
import android.util.Log
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import java.io.File
import top.zibin.luban.CompressionPredicate
import top.zibin.luban.OnCompressListener

class DatingActivity {

    object NotGifPredicate : CompressionPredicate {
        override fun apply(path: String?): Boolean {
            // Only a non-empty path not ending in ".gif", in any letter case, is passed for
            // compression.
            return !TextUtils.isEmpty(path) && !path!!.toLowerCase().endsWith(".gif")
        }
    }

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

    /**
     * value1 to value8 are passed unchanged to the publish or upload call.
     */
    inner class LocationChangeListener(private val value1: String, private val value2: String,
                                       private val value3: String, private val value4: String,
                                       private val value5: String, private val value6: String,
                                       private val value7: String, private val value8: String) : AMapLocationListener {
        override fun onLocationChanged(location: AMapLocation) {
            // Error code 0 is success. On every branch the progress dialog is dismissed.
            when (location.errorCode) {
                0 -> {
                    mProgressDialog.dismiss()
                    mLongitude = location.longitude.toString()
                    mLatitude = location.latitude.toString()
                    if (!selectedImageInfoList.isNullOrEmpty()) {
                        var builder = StringBuilder()
                        // Counts images that are done. Work continues only when the count reaches
                        // the list size, whichever image finishes last.
                        var index = 0
                        selectedImageInfoList.forEach {
                            if (!it.imageUrl.isNullOrEmpty()) {
                                //已经有网络图片地址，不需要压缩处理
                                index++
                                if (index == selectedImageInfoList.size) {
                                    val filePaths = builder.toString()
                                    // An empty builder means every image already had a URL, so the
                                    // stored URLs are published without an upload.
                                    if (filePaths.isEmpty()) {
                                        publishDating(mUserToken2, value1, value2, value3, value4, value5, value6, value7, value8, collectImageUrls())
                                    } else {
                                        uploadImages(filePaths, value1, value2, value3, value4, value5, value6, value7, value8)
                                    }
                                }
                            } else {
                                //图片处理
                                doCompressImage(it.originalFilePath!!, object : OnCompressListener {
                                    override fun onSuccess(file: File) {
                                        index++
                                        var imgUrl = ""
                                        // Commas are stripped because each path is joined to the
                                        // next with ",", and a comma inside a path would split it
                                        // in two.
                                        if (file.path!!.contains(",")) {
                                            imgUrl = file.path.replace(",".toRegex(), "")
                                        } else {
                                            imgUrl = file.path
                                        }
                                        // Each path is followed by ",", so two files give
                                        // "a.jpg,b.jpg,".
                                        builder.append(imgUrl).append(",")
                                        if (index == selectedImageInfoList.size) {
                                            val filePaths = builder.toString()
                                            uploadImages(filePaths, value1, value2, value3, value4, value5, value6, value7, value8)
                                        }
                                    }

                                    override fun onStart() {
                                    }

                                    override fun onError(e: Throwable) {
                                        Log.i(TAG, "--- REQUEST_CODE_CAMERA onError ---" + e.message)
                                    }
                                })
                            }
                        }
                    } else {
                        //没有图片,不需要压缩
                        publishDating(mUserToken2, value1, value2, value3, value4, value5, value6, value7, value8, null)
                    }
                }
                // Code 12 shows the prompt to turn on location access in system settings.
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
}
