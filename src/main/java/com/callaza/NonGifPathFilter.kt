/*
 * Lets image compression run only for non-empty paths that don't end in ".gif", compared
 * case-insensitively.
 */
package com.callaza

import android.annotation.SuppressLint
import android.text.TextUtils
import top.zibin.luban.CompressionPredicate

object NonGifPathFilter : CompressionPredicate {
    @SuppressLint("DefaultLocale")
    override fun apply(path: String?): Boolean {
        return !(TextUtils.isEmpty(path) || path!!.toLowerCase().endsWith(".gif"))
    }
}
