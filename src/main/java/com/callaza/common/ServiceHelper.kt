package com.callaza.common

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

class ServiceHelper {
    companion object {

        /**
         * Returns 1 when the first task's top activity is from packageName, 2 when another of the
         * first 20 tasks' is, else 0 (also when no task is listed).
         */
        @JvmStatic
        fun getTopAppState(context: Context, packageName: String): Int {
            val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningTaskInfos: List<ActivityManager.RunningTaskInfo> = manager.getRunningTasks(20)
            val componentName: ComponentName = runningTaskInfos.firstOrNull()?.topActivity ?: return 0

            return if (componentName.packageName == packageName) {           //处于栈顶表示在前台
                1
            } else {
                runningTaskInfos.forEach {
                    if (it.topActivity!!.packageName == packageName)
                        return 2
                }
                0
            }
        }

        @JvmStatic
        fun startMainApp(context: Context, intent: Intent) {
            val packageManager: PackageManager = context.packageManager
            val launchIntent: Intent = packageManager.getLaunchIntentForPackage("com.callaza")!!
            // NEW_TASK lets a non-Activity context start it; the given intent's extras, if any, are
            // carried over.
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            launchIntent.putExtras(intent)
            context.startActivity(launchIntent)
        }
    }
}
