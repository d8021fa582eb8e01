/*
 * Converts dp to pixels and reads screen and status bar sizes from the context's display metrics
 * and resources.
 */
package com.callaza.common

import android.content.Context

class DensityUtil {
    companion object {
        /**
         * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
         * plus 0.5 gives 28.
         */
        fun dp2px(context: Context, dpValue: Float): Int =
            (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()

        fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

        fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

        fun getStatusBarHeight(context: Context): Int {
            // getIdentifier returns 0 when the system has no such dimen, and the height is then 0.
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
        }
    }
}
