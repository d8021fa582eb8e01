/*
 * Shows the launch screen. It asks for fine location permission on creation and plays the logo
 * animation only once permission is granted. When the animation ends, a negative stored user id
 * sends the user to LoginActivity, any other id to MainActivity, and the splash then finishes. If
 * permission is denied, the handler does nothing, so the splash screen stays up. While the window
 * has focus, the status and navigation bars are hidden in immersive mode.
 */
package com.callaza

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import kotlinx.android.synthetic.main.activity_splash.*

@Suppress("unused", "PropertyName")
class SplashActivity : Activity() {

    val TAG: String = SplashActivity::class.java.simpleName
    val instance by lazy { this }
    // The value is backed by the "userId" preference, with -1 passed as the default, so a missing
    // id leads to the login screen.
    var mUserId by preference(instance, "userId", -1)
    fun showSplashAnimation() {
        val fullAnimation = AnimationUtils.loadAnimation(instance, R.anim.fab_in).apply {
            // The animation lasts 1000 ms and begins after a 200 ms delay.
            duration = 1000
            startOffset = 200
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    iv_logo.visibility = View.VISIBLE
                    if (mUserId < 0)
                        startActivity(Intent(instance, LoginActivity::class.java))
                    else
                        startActivity(Intent(instance, MainActivity::class.java))
                    // Finishing removes the splash from the back stack, so pressing back on the
                    // next screen does not return here.
                    finish()
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }
        iv_logo.startAnimation(fullAnimation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        getLocationPermission()
    }

    /**
     * 获得焦点时以沉浸模式隐藏状态栏和导航栏
     */
    @TargetApi(19)
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // These flags are reapplied on every focus gain, because the system can show the bars
            // again when the user swipes them in.
            val uiFlags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
            window.decorView.systemUiVisibility = uiFlags
        }
    }

    // The request goes through the application context, and the only path onward is the
    // permission-granted callback starting the animation.
    fun getLocationPermission(isTimer: Boolean = false) {
        PermissionsUtil.requestPermission(application,
            object : PermissionListener {
                override fun permissionDenied(permission: Array<String>) {
                }

                override fun permissionGranted(permission: Array<String>) {
                    showSplashAnimation()
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
