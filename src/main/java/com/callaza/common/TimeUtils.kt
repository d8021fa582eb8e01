package com.callaza.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimeUtils {
    companion object {
        /**
         * Current time in milliseconds.
         */
        fun now(): Long = System.currentTimeMillis()

        /**
         * Milliseconds of a server time written "yyyy-MM-dd HH:mm:ss".
         */
        fun convert2MillisTime(time: String?): Long =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time).time

        fun format(time: Long, format: SimpleDateFormat): String = format.format(Date(time))
    }
}
