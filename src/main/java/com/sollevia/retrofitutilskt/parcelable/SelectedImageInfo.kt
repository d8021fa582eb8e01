package com.sollevia.retrofitutilskt.parcelable

/**
 * An image picked for publishing: a local file (originalFilePath) not yet uploaded, or an
 * uploaded one (imageUrl).
 */
class SelectedImageInfo(val originalFilePath: String?,
                        val compressedFilePath: String? = null,
                        val croppedFilePath: String? = null,
                        val imageUrl: String? = null)
