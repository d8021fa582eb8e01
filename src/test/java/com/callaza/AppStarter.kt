package com.callaza

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app as its host does (README: the start command): the manifest's Application, then the
 * launcher SplashActivity with location granted, following each activity the app starts. For each screen
 * it prints the activity's name and visible texts and writes target/screens/<n>-<name>.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStarter : AppTest() {
    @Test
    fun start() {
        println("stub server: ${server.url()}")
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        for (n in 1..5) {
            show(n, activity)
            var next: Intent? = null
            val end = System.currentTimeMillis() + 20000
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                draw(activity) // a frame, as the host's renderer draws one: view animations advance
                Thread.sleep(20)
                next = startedFrom(activity)
            }
            val cls = next?.component?.className ?: break
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, next).setup().get()
        }
    }

    private fun draw(activity: Activity): Bitmap {
        val root = activity.window.decorView
        // the frame time the host's renderer sets before it draws
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return bitmap
    }

    private fun show(n: Int, activity: Activity) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && (v.text.isNotBlank() || !v.hint.isNullOrBlank())) texts += (v.text.takeIf { it.isNotBlank() } ?: "[${v.hint}]").toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        println("== screen $n: ${activity.javaClass.name}\n   " + texts.joinToString(" | "))
        val bitmap = draw(activity)
        val file = File("target/screens/$n-${activity.javaClass.simpleName}.png").apply { parentFile!!.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   -> $file")
    }
}
