package com.callaza.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.callaza.utils.io.FileProvider
import com.callaza.utils.io.StorageDirs
import java.io.File

class CameraHelper {
    companion object {
        /** The last camera photo, shared through the app's FileProvider. */
        var imageUri: Uri? = null
        /** The last camera photo's file path. */
        var imageFilePath: String = ""
        /** Working dir for photos, album copies and compressed images; set when camera or album opens. */
        var imageDir: String = ""

        fun openCamera(activity: Activity, requestCode: Int) {
            imageDir = StorageDirs.getStorageDirPath(activity, "images", false)
            val file = File(imageDir, "IMG_" + TimeUtils.now() + ".jpg")
            imageFilePath = file.absolutePath
            imageUri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            activity.startActivityForResult(intent, requestCode)
        }

        fun openAlbum(activity: Activity, requestCode: Int) {
            imageDir = StorageDirs.getStorageDirPath(activity, "images", false)
            activity.startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode)
        }
    }
}
