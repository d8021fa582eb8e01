package com.callaza.application

import android.app.Application
import cn.jpush.android.api.JPushInterface
import com.callaza.common.Constant
import io.rong.imkit.RongIM

/**
 * The Application class: initialises IM and push before the launcher runs.
 */
class CallaZaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RongIM.init(this, Constant.imAppKey)
        JPushInterface.init(this)
    }
}
