/*
 * Hands work to other apps through intents: reading this app's version code, opening the package
 * installer on an APK file, and opening the dialer with a number.
 */
package com.callaza.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.callaza.utils.io.FileProvider
import java.io.File

class ApkInstaller {
    companion object {
        fun getVersionCode(context: Context): Int =
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode

        /**
         * Opens the system installer for the APK, shared through the app's FileProvider.
         */
        fun installApk(context: Context, file: File) {
            val intent = Intent(Intent.ACTION_VIEW)
            // The authority is the package name plus ".fileprovider", which has to match the
            // provider declared for the app.
            intent.setDataAndType(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file),
                "application/vnd.android.package-archive")
            // NEW_TASK lets a non-Activity context start the installer; the read grant lets it
            // open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        }

        /**
         * Opens the dialer with the number filled in.
         */
        fun callPhone(activity: Activity, phoneNumber: String) {
            // ACTION_DIAL only fills in the number; the user still places the call.
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
        }
    }
}
