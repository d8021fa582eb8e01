/*
 * Checks the app's custom widgets, either alone or inside their real layouts, with
 * MyPremiumActivity as host. The first test covers gradient text from XML and from code, an
 * AnimatedEditText drawn without inflation, and the right-drawable tap listener. It also checks
 * the spacing decoration's offsets and the pager's measured height. The second drives
 * ScrollAwareFABBehavior with nested scrolls and lets the looper run the hide and show. The third
 * builds a FancyAlertDialog, checks its texts and buttons, and restores it into an activity
 * rebuilt from saved state.
 */
package com.callaza

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.callaza.widget.AnimatedEditText
import com.callaza.widget.DisableScrollViewPager
import com.callaza.widget.FancyAlertDialog
import com.callaza.widget.GradientTextView
import com.callaza.widget.ScrollAwareFABBehavior
import com.callaza.widget.SpacingItemDecoration
import com.callaza.widget.TouchDrawableListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class WidgetsTest : AppTest() {
    /**
     * Advances the main looper's clock by ms and runs every task that falls due; with the default
     * of 0 it runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Builds a touch at x, with y at the view's vertical middle, down time and event time both
     * now, and meta state 0.
     */
    private fun touch(v: View, x: Float, action: Int = MotionEvent.ACTION_DOWN) =
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, v.height / 2f, 0)

    @Test
    fun screenWidgetsInflateFromTheirLayoutsAndWork() {
        // the VIP page's title is painted with the gradient its attributes name
        val premium = launch<MyPremiumActivity>().get()
        val content = premium.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val gradient = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<GradientTextView>().single()
        assertTrue(gradient.width > 0 && gradient.paint.shader is LinearGradient)
        // made in code with a default style, it reads the same attributes
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.gradientColors, "@array/gradient_vip")
                .addAttribute(R.attr.gradientOrientation, "right").build()
        // The third argument, 0, gives no default style attribute; the layout call gives the view
        // a size, so the shader has a width to span.
        assertTrue(GradientTextView(premium, attrs, 0).apply { layout(0, 0, 200, 40) }.paint.shader is LinearGradient)
        // an input field made in code draws without an inflated underline
        AnimatedEditText(premium).apply { layout(0, 0, 200, 40) }.draw(Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)))

        // the drop-down arrow on the right of the gender field is tappable, the rest of the field is not
        val profile = LayoutInflater.from(premium).inflate(R.layout.activity_userinfo, null)
        val gender = profile.findViewById<AnimatedEditText>(R.id.et_gender)
        gender.layout(0, 0, 300, 60)
        var taps = 0
        val listener = object : TouchDrawableListener.RightDrawableListener(gender) {
            override fun onDrawableClick(): Boolean { taps++; return true }
        }
        // This is the centre of the right compound drawable: the 300 px width minus the right
        // padding minus half the drawable's width.
        val arrowX = 300f - gender.paddingRight - gender.compoundDrawables[2].bounds.width() / 2
        // A down on the arrow is consumed, a down at x = 20 is not, and an up on the arrow is not
        // counted, so taps ends at 1.
        assertTrue(listener.onTouch(gender, touch(gender, arrowX)))
        assertFalse(listener.onTouch(gender, touch(gender, 20f)))
        assertFalse(listener.onTouch(gender, touch(gender, arrowX, MotionEvent.ACTION_UP)))
        assertEquals(1, taps)

        // list spacing: each side goes where the constructor (left, right, top, bottom) says
        val offsets = Rect()
        SpacingItemDecoration(1, 2, 3, 4).getItemOffsets(offsets, View(premium), RecyclerView(premium), RecyclerView.State())
        // Rect takes left, top, right, bottom, so the constructor's 2 and 3 trade places here.
        assertEquals(Rect(1, 3, 2, 4), offsets)

        // the main pager takes the height of the page it is given (the map page holds a DrawerLayout)
        val pager = LayoutInflater.from(premium).inflate(R.layout.activity_main, null).findViewById<DisableScrollViewPager>(R.id.viewpager)
        pager.setMeasureView(LayoutInflater.from(premium).inflate(R.layout.fragment_main, null))
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        // With an exact 480 by 800 spec, a height of 800 shows that the measure view does not
        // shrink the pager.
        assertEquals(800, pager.measuredHeight)
    }

    @Test
    fun publishListFabHidesOnScrollDownAndShowsOnScrollUp() {
        val premium = launch<MyPremiumActivity>().get()
        // The content is swapped for the publish list layout so that the FAB and its behavior come
        // from XML; idle() lets that layout settle.
        premium.setContentView(R.layout.activity_my_publish_info)
        idle()
        val fab = premium.findViewById<FloatingActionButton>(R.id.fab)
        val coordinator = fab.parent as CoordinatorLayout
        // The behavior is taken from the FAB's layout params, which shows that the layout attaches
        // ScrollAwareFABBehavior.
        val behavior = (fab.layoutParams as CoordinatorLayout.LayoutParams).behavior as ScrollAwareFABBehavior
        val list = RecyclerView(premium)
        assertTrue(behavior.layoutDependsOn(coordinator, fab, list))
        // A dy of +30 is a downward scroll; a second of looper time lets the hide finish, which
        // ends in INVISIBLE rather than GONE.
        behavior.onNestedScroll(coordinator, fab, list, 0, 30, 0, 0, ViewCompat.TYPE_TOUCH)
        idle(1000)
        assertEquals(View.INVISIBLE, fab.visibility)
        // A dy of -30 scrolls up and brings the FAB back to VISIBLE.
        behavior.onNestedScroll(coordinator, fab, list, 0, -30, 0, 0, ViewCompat.TYPE_TOUCH)
        idle(1000)
        assertEquals(View.VISIBLE, fab.visibility)
    }

    @Test
    fun fancyDialogShowsItsBuilderHandlesButtonsAndRestoresAfterStateLoss() {
        releaseUpdateDialog()
        val host = Robolectric.buildActivity(MyPremiumActivity::class.java).setup()
        var positive = 0
        var negative = 0
        val builder = FancyAlertDialog.Builder(host.get()).setTitleText("发现新版本").setBodyText("<b>修复</b>已知问题")
                .setPositionText("立即下载").setPositionListener(FancyAlertDialog.OnPositionClickListener { _, _ -> positive++ })
                .setNegativeText("下次再说").setNegativeListener(FancyAlertDialog.OnNegativeClickListener { _, _ -> negative++ })
                .setCancelable(false)
        val shown = builder.show()
        assertSame(shown, builder.show()) // shown again at once, the same dialog comes back
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertSame(shown, dialog)
        assertEquals("发现新版本", dialog.findViewById<TextView>(R.id.title).text.toString())
        // The body's HTML tags must be rendered away, leaving only the plain text.
        assertEquals("修复已知问题", dialog.findViewById<TextView>(R.id.body).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.sub_title).visibility)
        dialog.findViewById<View>(R.id.position).performClick()
        // The positive button runs its listener without closing the dialog.
        assertTrue(positive == 1 && dialog.isShowing)

        // after the process is gone, a new dialog fragment gets its texts back from the saved builder
        val saved = Bundle()
        host.saveInstanceState(saved)
        // setup(saved) takes the new activity from create through resume with the saved bundle, so
        // its fragment manager rebuilds the dialog fragment under FancyAlertDialog.TAG.
        val again = Robolectric.buildActivity(MyPremiumActivity::class.java).setup(saved)
        idle()
        val restored = again.get().supportFragmentManager.findFragmentByTag(FancyAlertDialog.TAG) as FancyAlertDialog
        // The rebuilt fragment is not the object getInstance() returns, so its texts can only come
        // from the saved state.
        assertNotSame(FancyAlertDialog.getInstance(), restored)
        assertEquals("发现新版本", restored.dialog!!.findViewById<TextView>(R.id.title).text.toString())
        // setCancelable(false) also holds after the restore.
        assertFalse(restored.isCancelable)
        restored.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) // back leaves its screen
        assertTrue(again.get().isFinishing)
        again.pause().stop().destroy()

        // The first host pauses and resumes before the negative click, so the first dialog must
        // still answer after its activity has gone through that cycle.
        host.pause().resume()
        dialog.findViewById<View>(R.id.negative).performClick()
        idle()
        // Unlike the positive button, the negative one closes the dialog after its listener runs.
        assertTrue(negative == 1 && !dialog.isShowing)
        host.pause().stop().destroy()
    }
}
