package com.callaza.common

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import com.callaza.utils.io.StreamCopier
import java.io.File
import java.io.FileOutputStream

class FilePathUtil {
    companion object {
        /**
         * Copies the picked image into dir and returns the copy's path, so later steps (crop,
         * compress) never touch the album's own file.
         */
        fun getPath(context: Context, uri: Uri, dir: String): String {
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri)) ?: "jpg"
            val file = File(dir, "IMG_" + TimeUtils.now() + "." + extension)
            StreamCopier.copy(context.contentResolver.openInputStream(uri)!!, FileOutputStream(file))
            return file.absolutePath
        }
    }
}
