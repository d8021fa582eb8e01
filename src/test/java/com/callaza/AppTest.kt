package com.callaza

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.callaza.stubserver.StubServer
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Base of the app's tests: the stub server on 127.0.0.1, the address setting pointed at it, and helpers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /** One server for the sandbox: ApiService reads the address once. */
        val server: StubServer by lazy {
            StubServer.start(0, File("stubs/server/data")).also { System.setProperty("callaza.server", it.url()) }
        }
        private var phoneCounter = 0
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    val api: ApiService get() = NearbyApi.create(app)

    @Before
    fun grantAndConnect() {
        server
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE)
    }

    /** Runs the main looper (and its clock) until [cond] holds. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    fun newPhone(): String = "139%08d".format((System.nanoTime() / 1000 + phoneCounter++) % 100_000_000)

    /** Registers an account on the stub server through the app's ApiService and logs it in. */
    fun newAccount(password: String = "abc123"): UserInfoDataBean {
        val phone = newPhone()
        api.sendVerificationCode(phone).blockingFirst()
        api.register(phone, password, server.codeFor(phone), "北京市", "北京市", "110101").blockingFirst()
        return api.loginIn(phone, password).blockingFirst().data
    }

    /** Saves a session the way LoginActivity does. */
    fun signIn(user: UserInfoDataBean = newAccount()): UserInfoDataBean {
        app.getSharedPreferences("callaza", Context.MODE_PRIVATE).edit()
                .putString("userInfo", Gson().toJson(user)).putInt("userId", user.userId)
                .putString("userToken", user.userToken).putString("userToken_IM", "im-token").commit()
        return user
    }

    inline fun <reified T : Activity> launch(intent: Intent? = null): ActivityController<T> =
            Robolectric.buildActivity(T::class.java, intent).setup()

    fun startedFrom(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
