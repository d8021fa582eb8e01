package com.callaza

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.callaza.common.Constant
import com.callaza.service.JPushOperatorHandler
import com.callaza.service.NotificationReceiver
import com.callaza.service.PushService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.sollevia.retrofitutilskt.rxbus.RxBus
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

class PushReceiverTest : AppTest() {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A push as the push service broadcasts it to the app's receivers. */
    private fun push(action: String, alert: String? = "您的信息审核通过", extra: String = "{\"id\":\"5\"}") =
            Intent(action).setPackage("com.callaza").addCategory("com.callaza")
                    .putExtra("cn.jpush.android.MESSAGE", "新消息").putExtra("cn.jpush.android.ALERT", alert)
                    .putExtra("cn.jpush.android.EXTRA", extra).putExtra("cn.jpush.android.NOTIFICATION_ID", 3)

    /** Makes the running tasks the given top packages, first = in front. */
    private fun tasks(vararg packages: String) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setTasks(packages.map { p ->
            ActivityManager.RunningTaskInfo().apply { ComponentName(p, "$p.Top").let { topActivity = it; baseActivity = it } }
        })
    }

    /** What MainActivity's push receiver announces on the RxBus. */
    private val events = mutableListOf<String>()
    private fun delivered() = events.count { it == Constant.pushMessageEvent }

    private fun startMain(): ActivityController<MainActivity> {
        RxBus.getInstance().observe(String::class.java).subscribe { events.add(it) }
        signIn()
        return launch<MainActivity>()
    }

    @Test
    fun pushesReachTheRunningAppAndOpenedNotificationStartsIt() {
        // registration at app start: the id the push service hands out is saved
        idle()
        assertEquals(JPushInterface.getRegistrationID(app),
                app.getSharedPreferences("UPostMan", Context.MODE_PRIVATE).getString("registration_id", null))

        val main = startMain()
        // the alias bound for the user comes back as an operator result, handed to JPushOperatorHandler
        assertTrue(ShadowLog.getLogsForTag(JPushOperatorHandler::class.java.simpleName)
                .any { it.type == Log.INFO && it.msg.contains("alias success") })
        app.sendBroadcast(push("cn.jpush.android.intent.MESSAGE_RECEIVED"))
        idle()
        assertEquals(1, delivered())
        assertTrue(Constant.auditResultsSuccessEvent in events)

        // opened notification while another app is in front: the app is launched with the push extras
        tasks("com.other.app")
        app.sendBroadcast(push("cn.jpush.android.intent.NOTIFICATION_OPENED"))
        idle()
        val start = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, start.component!!.className)
        assertEquals(MainActivity::class.java, start.getSerializableExtra("CALL_TO_ACTIVITY"))
        assertEquals("新消息", start.getStringExtra("cn.jpush.android.MESSAGE"))
        // no task listed at all: the app is launched too
        tasks()
        app.sendBroadcast(push("cn.jpush.android.intent.NOTIFICATION_OPENED"))
        idle()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        main.pause().stop().destroy()
    }

    @Test
    fun pushesWhileMainIsPausedAreNotDeliveredAndNotificationReceiverFindsTheApp() {
        val main = startMain()
        // NotificationReceiver forwards to the running app (its task's package is com.callaza)
        tasks("com.callaza")
        app.sendBroadcast(push("any").setComponent(ComponentName(app, NotificationReceiver::class.java)))
        idle()
        assertEquals(1, delivered())
        assertNull(shadowOf(app).nextStartedActivity)
        // notification opened while the app is in front re-broadcasts the message
        app.sendBroadcast(push("cn.jpush.android.intent.NOTIFICATION_OPENED"))
        idle()
        assertEquals(2, delivered())

        // after onPause MainActivity is no longer in front: push receiver drops the message
        main.pause()
        assertEquals(false, MainActivity.isForeground)
        app.sendBroadcast(push("cn.jpush.android.intent.NOTIFICATION_RECEIVED"))
        idle()
        assertEquals(2, delivered())

        // app not running: NotificationReceiver starts the splash afresh
        tasks("com.other.app")
        app.sendBroadcast(push("any").setComponent(ComponentName(app, NotificationReceiver::class.java)))
        idle()
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.flags)

        // the push service is declared for the push SDK's action
        val service = app.packageManager.resolveService(Intent("cn.jiguang.user.service.action").setPackage("com.callaza"), 0)
        assertEquals(PushService::class.java.name, service!!.serviceInfo.name)
        main.stop().destroy()
    }
}
