/*
 * Reacts to one location result from the AMap SDK by publishing a résumé on VitaeActivity. A
 * success stores the coordinates and then either publishes plain text or first compresses each
 * local image, collects the compressed paths, and uploads them together with the form fields held
 * in the constructor. Compression callbacks and already-hosted images share one counter, so
 * publishing waits until every image is accounted for. A failure only dismisses the progress
 * dialog and shows a toast.
 */
package com.callaza

import android.util.Log
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import java.io.File
import top.zibin.luban.OnCompressListener

@Suppress("unused", "PropertyName")
internal class LocationResultListener(private val activity: VitaeActivity,
                                             private val name: String,
                                             private val gender: String,
                                             private val age: String,
                                             private val phone: String,
                                             private val certificate: String,
                                             private val desc: String,
                                             private val expect: String) : AMapLocationListener {
    override fun onLocationChanged(location: AMapLocation) {
        when (location.errorCode) {
            // Error code 0 is a successful fix, so the coordinates are stored on the activity
            // before any publish or upload call below runs.
            0 -> {
                activity.mProgressDialog.dismiss()
                activity.mLongitude = location.longitude.toString() //获取经度
                activity.mLatitude = location.latitude.toString() //获取纬度
                // A null or empty image list skips compression entirely and publishes with a null
                // image argument.
                if (!activity.mSelectedImageInfoList.isNullOrEmpty()) {
                    // 使用 mSelectedImageInfoList 来逐张压缩图片
                    val filePath = StringBuilder()
                    // This counts finished images across both branches. The loop never waits for
                    // compressions, so completion is judged by this count reaching the list size
                    // rather than by the loop ending.
                    var index = 0
                    for (selectedImageInfo in activity.mSelectedImageInfoList) {
                        if (selectedImageInfo.imageUrl.isNullOrEmpty()) {  // 没有网络地址的图片先压缩
                            val selectedImage = selectedImageInfo.originalFilePath
                            // The `!!` throws if an image has neither a URL nor an original file
                            // path.
                            activity.doCompressImage(selectedImage!!, object: OnCompressListener {
                                override fun onSuccess(file: File) {
                                    Log.i(activity.TAG, "--- REQUEST_CODE_CAMERA onSuccess ---" + file.path)
                                    index++
                                    Log.i(activity.TAG, "--- index ---$index")
                                    // Commas are stripped from each path because the list is
                                    // comma-separated, and every entry gets a trailing comma. For
                                    // example, "/a/x.jpg" then "/b/y,1.jpg" yields
                                    // "/a/x.jpg,/b/y1.jpg,".
                                    filePath.append((if (file.path!!.contains(",")) file.path.replace(",".toRegex(), "") else file.path)).append(",")
                                    // With two local images, the first success sets index to 1 and
                                    // the second sets it to 2, which equals the size and triggers
                                    // the single upload call.
                                    if (index == activity.mSelectedImageInfoList.size) {
                                        Log.i(activity.TAG, "--- filePath ---$filePath")
                                        activity.uploadImages(filePath.toString(), name, gender, age, phone, certificate, desc, expect)
                                    }
                                }

                                // A failed compression never advances index, so it cannot trigger
                                // the upload; the user is told instead.
                                override fun onError(e: Throwable) {
                                    Log.i(activity.TAG, "--- REQUEST_CODE_CAMERA onError ---" + e.message)
                                    activity.toast("图片压缩失败")
                                }

                                override fun onStart() {
                                    Log.i(activity.TAG, "--- REQUEST_CODE_CAMERA onStart ---")
                                }
                            })
                        } else {  // 已有网络地址的图片不再上传
                            // Images that already have a URL add nothing to filePath. If no image
                            // needed compression the string stays empty and the post is published
                            // directly with matchImageUrl().
                            if (++index == activity.mSelectedImageInfoList.size) {
                                val fileUrl = filePath.toString()
                                if (fileUrl.isEmpty())
                                    activity.publishVitae(activity.mUserToken, name, gender, age, phone, certificate, desc, expect, activity.matchImageUrl())
                                else
                                    activity.uploadImages(filePath.toString(), name, gender, age, phone, certificate, desc, expect)
                            }
                        }
                    }
                } else
                    activity.publishVitae(activity.mUserToken, name, gender, age, phone, certificate, desc, expect, null)  // 纯文本新增
            }
            // Both failure branches dismiss the progress dialog and publish nothing.
            12 ->                 //没有权限时的情况
            {
                activity.toast("请在手机设置-》安全和隐私-》定位服务中，将“访问我的位置信息”打开即可")
                activity.mProgressDialog.dismiss()
            }
            else -> {
                // For any other code, the SDK's own error text is shown to the user.
                val errorInfo = location.errorInfo
                activity.toast(errorInfo)
                activity.mProgressDialog.dismiss()
            }
        }
    }
}
