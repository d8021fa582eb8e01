/*
 * Measures and empties the app's internal and external cache directories. Sizes are summed over
 * every file found by walking each tree, and the total is turned into a short text with a unit.
 */
package com.callaza.common

import android.content.Context
import java.io.File

class CacheUtils {
    companion object {
        /**
         * Size of the internal and external cache dirs, e.g. "0K", "12.50KB", "3.20MB".
         */
        fun getTotalCacheSize(context: Context): String {
            var size = getFolderSize(context.cacheDir)
            context.externalCacheDir?.let { size += getFolderSize(it) }
            return getFormatSize(size)
        }

        fun clearAllCache(context: Context) {
            deleteContents(context.cacheDir)
            // Only the contents are deleted, so the cache directories themselves remain; a null
            // external cache dir is skipped.
            context.externalCacheDir?.let { deleteContents(it) }
        }

        private fun getFolderSize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

        private fun deleteContents(dir: File) {
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }

        private fun getFormatSize(size: Long): String {
            val kiloByte = size / 1024.0
            // For example 1,572,864 bytes is 1536 KB, then 1.5 MB, giving "1.50MB"; anything under
            // 1024 bytes is "0K".
            if (kiloByte < 1) return "0K"
            val megaByte = kiloByte / 1024
            if (megaByte < 1) return String.format("%.2fKB", kiloByte)
            val gigaByte = megaByte / 1024
            if (gigaByte < 1) return String.format("%.2fMB", megaByte)
            return String.format("%.2fGB", gigaByte)
        }
    }
}
