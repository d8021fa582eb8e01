/*
 * Turns a comma-separated string of file paths into multipart parts, each under the form name
 * "files".
 */
package com.sollevia.retrofitutilskt.upload

import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UploadFileUtils {
    companion object {
        //创建文件Part数组
        fun createFileParts(imagePath: String): MutableList<MultipartBody.Part> {
            val parts = ArrayList<MultipartBody.Part>()
            // Trailing empty entries are dropped, so "a.jpg,b.jpg," gives two parts and "" gives
            // none. Both branches build the same parts.
            val files: Array<String> = imagePath.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (files.size == 1) {
                parts.add(createFilePart("files", files[0]))
            } else {
                for (path in files) {
                    parts.add(createFilePart("files", path))
                }
            }
            return parts
        }

        //创建单个文件Part
        fun createFilePart(keyName: String, filePath: String): MultipartBody.Part {
            val file = File(filePath)
            // Each part carries the file's own name, taken from the last segment of the path.
            val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            return MultipartBody.Part.createFormData(keyName, file.name, requestBody)
        }
    }
}
