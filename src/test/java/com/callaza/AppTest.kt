package com.callaza

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.callaza.widget.AnimatedInputLayout
import me.drakeet.multitype.MultiTypeAdapter
import androidx.recyclerview.widget.RecyclerView
import com.callaza.widget.FancyAlertDialog
import com.callaza.stubserver.StubServer
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import com.sollevia.retrofitutilskt.upload.UploadFileUtils
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import java.util.Base64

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

    /** androidx's FileProvider caches its roots per process, but each test has its own app dirs. */
    @Before
    fun forgetFileProviderRoots() =
            (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** The update dialog is one shared fragment; an activity of an earlier test (never destroyed here) may still hold it. */
    fun releaseUpdateDialog() {
        FancyAlertDialog.getInstance().takeIf { it.isAdded }?.dismissAllowingStateLoss()
        waitFor("update dialog released") { !FancyAlertDialog.getInstance().isAdded }
    }

    /** Taps the photo grid's add cell, then "album", and answers with [photo] (by default a small PNG from the cache dir). */
    fun pickAlbumPhoto(activity: Activity, photo: File = pngFile()) {
        val grid = activity.findViewById<RecyclerView>(R.id.grid_recycler)
        waitFor("add cell") { grid.findViewHolderForAdapterPosition(grid.adapter!!.itemCount - 1) != null }
        grid.findViewHolderForAdapterPosition(grid.adapter!!.itemCount - 1)!!.itemView.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_navigation_album).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    /** A 200 KB album file that no image decoder reads, so compressing it fails. */
    fun brokenPhoto() = File(app.cacheDir, "broken.jpg").apply { writeBytes(ByteArray(200 * 1024)) }
            .also { ShadowBitmapFactory.setAllowInvalidImageData(false) }

    /** A small PNG in the cache dir. */
    fun pngFile() = File(app.cacheDir, "photo${System.nanoTime()}.png").apply {
        writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"))
    }

    /** Uploads [count] small PNGs to the stub server through the app's ApiService; returns their addresses, comma-separated. */
    fun uploadPhotos(count: Int): String =
            api.uploadImages(UploadFileUtils.createFileParts(List(count) { pngFile().path }.joinToString(","))).blockingFirst().data!!

    /** Types each (EditText id, text) pair into the screen. */
    fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { findViewById<EditText>(it.first).setText(it.second) }

    /** Register's and reset-password's form: phone, code, password twice, then submit. */
    fun Activity.submitCodeForm(phone: String, code: String, pwd: String, pwd2: String) {
        fill(R.id.phone_number_et to phone, R.id.ed_verification_code to code, R.id.password_et to pwd, R.id.et_password2 to pwd2)
        findViewById<View>(R.id.btn_register).performClick()
    }

    /** Opens a publishing screen's type picker, taps row [first] of the first column and row [second] of the second, if given, then submits. */
    fun Activity.pickType(first: Int, second: Int? = null) {
        findViewById<View>(R.id.et_type).performClick()
        val picker = ShadowDialog.getLatestDialog()
        picker.findViewById<ListView>(android.R.id.text1).performItemClick(null, first, first.toLong())
        second?.let { picker.findViewById<ListView>(android.R.id.text2).performItemClick(null, it, it.toLong()) }
        picker.findViewById<Button>(android.R.id.button1).performClick()
    }

    fun Activity.inputError(id: Int) = findViewById<AnimatedInputLayout>(id).error?.toString()

    fun alertText(): String = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** The rows of a list screen's recyclerview. */
    fun listItems(a: Activity) = (a.findViewById<RecyclerView>(R.id.recyclerview)!!.adapter as MultiTypeAdapter).items

    /** Scrolls a list screen's recyclerview from its top to its last row, as a fling would. */
    fun scrollToEnd(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerview)!!.let {
        it.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        it.scrollToPosition(it.adapter!!.itemCount - 1)
    }

    /** A load-more on a list screen that fails for want of the network. */
    fun failedLoadMore(a: Activity) = offline {
        scrollToEnd(a)
        waitFor("failed load-more") { toast() == "网络连接失败" }
    }

    /** Pull-to-refresh: runs the layout's refresh listener as a drag would. */
    fun pull(layout: SwipeRefreshLayout) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Runs [block] with the network down: each connection opened meanwhile goes to a closed port. */
    fun offline(block: () -> Unit) {
        val closed = ServerSocket(0).use { it.localPort }
        val default = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closed)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        try { block() } finally { ProxySelector.setDefault(default) }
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
