/*
 * Static helpers that check strings, phone numbers, network state and activity lifecycle. Each
 * call stands alone, and no state is shared between them.
 */
package com.callaza.common

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.util.regex.Pattern

class CheckUtils {
    companion object {
        @JvmStatic fun isBlank(strValue: String?): Boolean {
            //检查字符串是否是空白：Null，"","   "
            if (strValue == null) {
                return true
            } else if (strValue.isEmpty()) {
                return true
            } else {
                val length = strValue.length
                var start = 0
                var end = length - 1
                // While startFlag is false, start moves right past every character at or below a
                // space, control characters included. The first other character sets the flag, and
                // end then moves left until it also reaches a non-blank.
                var startFlag = false

                while (start <= end) {
                    //index从头开始，还是从尾部开始检查
                    val index = if (startFlag) end else start
                    //检查是否空白字符
                    if (strValue[index] <= ' ') {
                        if (startFlag) {
                            end--
                        } else {
                            start++
                        }
                    } else {
                        if (startFlag) break
                        startFlag = true
                    }
                }
                // Trace for "  a ": start stops at 2 and end drops from 3 to 2, so the slice is
                // "a" and the result is false. For "   ", start passes end, so the slice is empty
                // and the result is true.
                return strValue.subSequence(start, end + 1).toString().isEmpty()
            }
        }

        fun isMobileNumber(mobiles: String): Boolean {
            val telRegex = "[1][3456789]\\d{9}" //"[1]"代表第1位为数字1，"[3456789]"代表第二位可以为3、4、5、6、7、8或9，"\\d{9}"代表后面是9个数字（\d代表任意数字）。
            // matches() must cover the whole input, so only exactly 11 digits starting with 1 and
            // then 3 to 9 pass, e.g. 13812345678.
            return Pattern.compile(telRegex).matcher(mobiles).matches()
        }

        /**
         * @param context 上下文
         * @description 判断网络连接是否正常
         */
        @JvmStatic fun isNetworkConnected(context: Context): Boolean {
            val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo

            return networkInfo != null && networkInfo.isConnected
        }

        fun isActivityDead(activity: Activity?): Boolean {
            return activity == null || activity.isFinishing || activity.isDestroyed
        }
    }
}
