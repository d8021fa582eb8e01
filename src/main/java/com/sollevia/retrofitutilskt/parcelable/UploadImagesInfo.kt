package com.sollevia.retrofitutilskt.parcelable

/**
 * Response of uploadImages; data holds the uploaded images' addresses, comma-separated.
 */
class UploadImagesInfo(val returnCode: String,
                       val message: String,
                       val data: String?)
