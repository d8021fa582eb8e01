/*
 * Luban compression predicate that returns true only for non-empty paths not ending in ".gif",
 * compared in lowercase.
 */
package com.callaza

import android.text.TextUtils

import top.zibin.luban.CompressionPredicate

internal object NotGifFilter : CompressionPredicate {
    override fun apply(path: String?): Boolean {
        return !(TextUtils.isEmpty(path) || path!!.toLowerCase().endsWith(".gif"))
    }
}
