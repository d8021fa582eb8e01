/*
 * Settings screen that shows and clears the cache size, switches IM notifications, logs out, opens
 * sharing and agreement pages, and checks for app updates. User id, token, info and the
 * notification flag are properties delegated to preference under fixed keys, and the click
 * listeners set in onCreate read and reset them. An update check runs checkAppVersion, then
 * showDialog, then getFilePermission when storage access is missing, then downloadApkFile.
 * showDialog decides between installing an APK already in the apk directory and downloading it. A
 * download is saved under a temporary name and renamed to the final versioned name only after it
 * succeeds.
 */
package com.callaza

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qzone.QZone
import cn.sharesdk.wechat.favorite.WechatFavorite
import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.download.DownloadManager
import com.sollevia.retrofitutilskt.download.listener.DownloadListener
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.AppVersionInfo
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.interactive.sharesdk.onekeyshare.OnekeyShare
import com.callaza.common.ApkInstaller
import com.callaza.common.CacheUtils
import com.callaza.common.Constant
import com.callaza.common.TimeUtils
import com.callaza.utils.io.StorageDirs
import com.callaza.widget.CenteredToolbar
import com.callaza.widget.FancyAlertDialog
import io.reactivex.functions.Action
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import kotlinx.android.synthetic.main.activity_settings.*
import java.io.File
import java.util.regex.Pattern

class SettingsActivity : BaseActivity(){

    val TAG=DatingActivity::class.java.simpleName

    /**
     * Lazy reference to this activity itself, used as the Context inside listeners and callbacks
     * where a bare this would mean the anonymous object.
     */
    val instance: SettingsActivity by lazy { this }

    /**
     * Each user property passes its preference key and default value; logout writes these same
     * defaults back (-1 and empty strings).
     */
    var mUserId: Int by preference(instance, "userId", -1)
    var mUserToken: String by preference(instance, "userToken", "")
    var mUserInfoStr: String by preference(instance, "userInfo", "")
    /**
     * True while quiet hours are not set; it only changes after the IM client reports success, so
     * it follows the server-side state.
     */
    var isNotification: Boolean by preference(instance, "isNotification", true)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val toolbar = findViewById<View>(R.id.toolbar) as CenteredToolbar
        initToolbar(toolbar, "常规设置")
        // If reading the cache size throws, the label keeps whatever text the layout gave it.
        try {
            val totalCacheSize = CacheUtils.getTotalCacheSize(instance)
            tv_cache_size.text = totalCacheSize
        } catch (e: Exception) {
            e.printStackTrace()
        }

        layout_clear_cache.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The size is read again after clearing, so the label shows whatever is left
                // rather than assuming zero. This second read is not inside a try block.
                CacheUtils.clearAllCache(instance)
                this@SettingsActivity.toast("已清除")
                val totalCacheSize = CacheUtils.getTotalCacheSize(instance)
                tv_cache_size.text = totalCacheSize
            }
        })

        // The switch cannot be toggled directly: only the row click below changes it, and only
        // inside the IM success callbacks.
        sw_notification.isClickable=false
        if (isNotification){
            sw_notification.isChecked=true
        }else{
            sw_notification.isChecked=false
        }

        //消息通知
        layout_notification.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val swNot=sw_notification

                if (swNot.isChecked){
                    // Quiet hours start at 00:00:00 and last 24*60-1 = 1439 minutes, which mutes
                    // the whole day. On error the switch and the stored flag stay as they were.
                    RongIM.getInstance().setNotificationQuietHours("00:00:00",24*60-1,object : RongIMClient.OperationCallback() {
                        override fun onSuccess() {
                            swNot.isChecked=false
                            isNotification=false
                            this@SettingsActivity.toast("已关闭")
                        }
                        override fun onError(errorCode: RongIMClient.ErrorCode?) {
                        }
                    })
                }else{
                    // Removing the quiet hours turns notifications back on; an error here also
                    // leaves the state unchanged.
                    RongIM.getInstance().removeNotificationQuietHours(object : RongIMClient.OperationCallback() {
                        override fun onSuccess() {
                            swNot.isChecked=true
                            isNotification=true
                            this@SettingsActivity.toast("已开启")
                        }
                        override fun onError(errorCode: RongIMClient.ErrorCode?) {

                        }
                    })
                }
            }

        })

        //退出登录
        layout_logout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Only the confirm button logs out. It resets the stored user fields, posts
                // loginOutEvent on RxBus for subscribers elsewhere, opens SplashActivity and
                // finishes this screen.
                this@SettingsActivity.showAlert("提示：","确定退出当前账号吗？","确定",
                        DialogInterface.OnClickListener { dialog, which ->
                            mUserId=-1
                            mUserToken=""
                            mUserInfoStr=""
                            RxBus.getInstance().post(Constant.loginOutEvent)
                            startActivity(Intent(instance,SplashActivity::class.java))
                            finish()
                        }, "取消",CancelClickListener())
            }

        })

        //分享
        layout_share.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showShare()
            }

        })
        //更新
        layout_update.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                checkAppVersion()
            }
        })
        //注册协议条款
        layout_agreement_service.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Both agreement rows open AgreementActivity in the same way; the only difference
                // is the "title" extra.
                val intent = Intent(instance, AgreementActivity::class.java)
                val bundle = Bundle()
                bundle.putString("title", "注册协议条款")
                intent.putExtras(bundle)
                startActivity(intent)
            }

        })
        //隐私政策
        layout_agreement_privacy.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(instance, AgreementActivity::class.java)
                val bundle = Bundle()
                bundle.putString("title", "隐私政策")
                intent.putExtras(bundle)
                startActivity(intent)            }

        })

    }

    /**
     * The toolbar home button acts like back; other items return false so they are left unhandled
     * here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }
    /**
     *处理版本更新
     * */
    private fun checkAppVersion() {
        // bindToLifecycle ties the request to this activity's lifecycle, and ioToMain runs the
        // network call on an IO thread and delivers the result on the main thread.
        NearbyApi.create(instance).checkAppVersion()
                .compose(bindToLifecycle())
                .compose(MainSchedulers.ioToMain())
                .doFinally(object : Action {
                    override fun run() {

                    }
                })
                .subscribe(object : ResponseObserver<AppVersionInfo>(){
                    override fun onSuccess(mAppVersionInfo: AppVersionInfo) {
                        // Only returnCode 200 is handled; any other code ends silently with no
                        // toast.
                        if (mAppVersionInfo.returnCode.toInt()==200){
                            val curVersionCode=ApkInstaller.getVersionCode(instance)
                            val versionCode=mAppVersionInfo.data.version.toInt()
                            val versionDesc=mAppVersionInfo.data.versionDesc
                            val downloadUrl:String
                            // A URL that starts with http, https or ftp and a colon-slash-slash is
                            // used as is. Anything else counts as a relative path, so "/apk/a.apk"
                            // becomes ApiService.baseUrl + "/apk/a.apk".
                            val pattern="^(http|https|ftp)://.*$"
                            val patter=Pattern.compile(pattern)
                            val matcher=patter.matcher(mAppVersionInfo.data.url)
                            downloadUrl = if (matcher.find()) mAppVersionInfo.data.url else ApiService.baseUrl + mAppVersionInfo.data.url
                            // The dialog opens only when the server version code is strictly
                            // greater than the installed one. An isUpdate value above 0 marks the
                            // update as mandatory.
                            if (curVersionCode<versionCode){
                                val isCoerce=mAppVersionInfo.data.isUpdate.toInt()>0
                                showDialog(versionDesc,versionCode.toString(),mAppVersionInfo.data.versionName,downloadUrl, isCoerce)
                            }else{
                                this@SettingsActivity.toast("当前已是最新版本")
                            }
                        }
                    }
                    override fun onFailure(responseException: HttpResponseException) {
                        super.onFailure(responseException)
                    }
                })
    }

    /**
     * Builds the share sheet with fixed title, text, image and links, and hides three platforms
     * from the list of targets.
     */
    fun showShare() {
        val oks= OnekeyShare ()
        // 配置一键分享内容
        oks.disableSSOWhenAuthorize()

        oks.setTitle("附近通邀请您加入！")
        oks.setTitleUrl("http://www.share-page.example/app/index.html")
        oks.setText("附近通有您一切想要的信息！")
        oks.setImageUrl("http://file.market.xiaomi.com/thumbnail/PNG/l114/AppStore/03fc341a5e7baf363815504b157f394acfa4334b2")
        oks.setUrl("http://www.share-page.example/app/index.html")
        oks.setUrl("http://www.share-page.example/app/index.html")
        oks.setComment("附近通有您一切想要的信息！")
        oks.setSite("附近通有您一切想要的信息！")
        oks.setSiteUrl("http://www.share-page.example/app/index.html")
        oks.addHiddenPlatform(SinaWeibo.NAME);
        oks.addHiddenPlatform(QZone.NAME);
        oks.addHiddenPlatform(WechatFavorite.NAME);
        oks.show(this)
    }
    /**
     * 权限授权申请
     * */
    private fun getFilePermission(dialog:Dialog,versionName:String,downloadUrl: String, apkPath: String, apkName: String,isDownloaded:Boolean){
        // Asks for read and then write external storage. A grant counts only if the returned array
        // holds those two permissions in that order. When the APK is already cached it is
        // installed and the update dialog stays open; the dialog is dismissed only when a download
        // starts.
        PermissionsUtil.requestPermission(application, object : PermissionListener {
            override fun permissionDenied(permission: Array<String>) {
                //授权失败
                this@SettingsActivity.toast("授权失败，无法操作")
            }

            override fun permissionGranted(permission: Array<String>) {
                val isStorageGranted=permission[0].equals("android.permission.READ_EXTERNAL_STORAGE") && permission[1].equals("android.permission.WRITE_EXTERNAL_STORAGE")
                if (isStorageGranted){
                    if (isDownloaded){
                        ApkInstaller.installApk(instance,File(apkPath,apkName))
                    }else{
                        downloadApkFile(versionName,downloadUrl, apkPath, apkName)
                        dialog.dismiss()
                    }
                } else {
                    this@SettingsActivity.toast("授权失败，无法操作")
                }
            }
        }, *arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"))
    }

    /**
     *自定义dialog提示用户更新
     * */

    private fun showDialog(versionDesc:String, versionCode:String, versionName:String,downloadUrl: String, isCoerce: Boolean){
        // Skips the dialog when the activity was destroyed before the version response arrived.
        if (!instance.isDestroyed) {
            val apkPath=StorageDirs.getStorageDirPath(instance,"apk",true)
            // The version name loses its dots, so "1.2.3" gives "callaza_123.apk"; the download is
            // later renamed to this name.
            var apkName = "callaza_"+versionName.replace(".","")+".apk"
            val file= File(apkPath,apkName)
            if (file.exists()){
                // A file of 5120 bytes or less is treated as a broken download and deleted, so
                // isDownloaded is true only for a larger file.
                if(file.length()<=5120){
                    file.delete()
                }
            }
            val isDownloaded=file.exists()
            val builder = FancyAlertDialog.Builder(instance)
                    .setIconDrawable(resources.getDrawable(R.drawable.ic_cloud_computing))
                    .setTitleText("发现新版本")
                    .setSubTitleText(String.format("版本号：%s", versionName))
                    .setBodyText(versionDesc)
                    .setPositionText(if (isDownloaded)"立即安装" else "立即下载")
                    .setCancelable(false)
                    .setPositionListener(object :FancyAlertDialog.OnPositionClickListener{
                        override fun onClick(v: View, dialog: Dialog) {

                            // Without storage permission the click goes to getFilePermission and
                            // returns. The dialog is not cancelable, so it stays open while the
                            // request runs.
                            val isStoragePermission=PermissionsUtil.hasPermission(instance, *arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"))
                            if (!isStoragePermission){
                                getFilePermission(dialog,versionName,downloadUrl, apkPath, apkName, isDownloaded)
                                return
                            }
                            if (isDownloaded){
                                ApkInstaller.installApk(instance,File(apkPath,apkName))
                            }else{
                                downloadApkFile(versionName,downloadUrl,apkPath,apkName)
                                dialog.dismiss()
                            }
                        }

                    })
            builder.build()
            // Only optional updates get the negative button. A mandatory update dialog offers only
            // the install or download action.
            if (!isCoerce){
                builder.setNegativeText("下次再说")
                builder.setNegativeListener(DismissListener())
            }
            builder.show()

        }
    }

    /**
     * Negative-button handler that simply dismisses the update dialog.
     */
    class DismissListener : FancyAlertDialog.OnNegativeClickListener{
        override fun onClick(v: View, dialog: Dialog) {
            dialog.dismiss()
        }

    }

    /**
     * Shows a non-cancelable progress dialog and downloads into the apk directory under a
     * temporary name. On success the file is renamed to apkName and installed; on failure the
     * temporary file is deleted.
     */
    fun downloadApkFile(versionName:String,downloadUrl:String,apkPath:String,apkName:String){
        //更新界面
        val view = LayoutInflater.from(instance).inflate(R.layout.dialog_softupdate_progress, null)
        //进度条
        val pb = view.findViewById<View>(R.id.update_progress) as ProgressBar
        (view.findViewById<View>(R.id.sub_title) as TextView).text ="版本号：$versionName"
        //对话框
        val alertDialog = AlertDialog.Builder(instance).create()
        // ColorDrawable(0) makes the window background fully transparent. The no-title feature is
        // requested before show() because window features must be set before the content exists.
        // The custom view is set after show().
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        alertDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        alertDialog.show()
        alertDialog.window!!.setContentView(view)
        alertDialog.setCancelable(false)

        // The timestamped temporary name keeps an unfinished download from taking the final name
        // that showDialog checks for.
        var tempName="callaza_downloading_"+TimeUtils.now()+".apk"
        val downloadManager=DownloadManager(downloadUrl,apkPath,tempName)
        downloadManager.download(object :DownloadListener{
            override fun onSuccess(file: File?) {
                this@SettingsActivity.toast("下载完毕，请进行安装")
                alertDialog.dismiss()
                if (file!!.exists()){
                    val apkFile=File(apkPath,apkName)
                    // Installation happens only when the rename to the final name succeeds;
                    // otherwise the file stays under its temporary name.
                    if (file.renameTo(apkFile))
                    ApkInstaller.installApk(instance,apkFile)
                }

            }

            override fun onProgress(current: Long, total: Long) {
                // The bar's maximum is reset to the total on every callback, and both values are
                // narrowed from Long to Int.
                pb.max = total.toInt()
                pb.progress=current.toInt()
            }

            override fun onFailure(e: Throwable?) {
                alertDialog.dismiss()
                this@SettingsActivity.toast("下载失败:${e!!.message}")
                val tempFile=File(apkPath,tempName)
                if (tempFile.exists())
                tempFile.delete()
            }

        })
    }

    /**
     * Negative-button handler for the logout confirmation; it cancels the dialog without touching
     * the stored user data.
     */
    class CancelClickListener:DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog!!.cancel()
        }
    }
}
