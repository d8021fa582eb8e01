/*
 * A vertical, centred layout with a tip icon and, below it, an action button. The button stays
 * GONE until setActionButton gives it text and a listener.
 */
package com.callaza.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes

/**
 * 列表无数据时的占位页：居中的提示图标，可选的操作按钮。
 */
class PlaceholderContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Both views are created here and added in init, icon first, which fixes their order in the
     * column.
     */
    private val tipsIcon = ImageView(context)
    private val actionButton = Button(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(tipsIcon, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        actionButton.visibility = View.GONE
        addView(actionButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /** 提示图标的宽和高（像素） */
    fun setTipsIconSize(width: Int, height: Int) {
        // Replaces the layout params outright, so any margins set earlier are dropped; the new
        // size applies on the next layout pass.
        tipsIcon.layoutParams = LayoutParams(width, height)
    }

    fun setTipsIcon(@DrawableRes resId: Int) {
        tipsIcon.setImageResource(resId)
    }

    fun setActionButton(text: String, listener: View.OnClickListener) {
        actionButton.text = text
        actionButton.setOnClickListener(listener)
        // This is the only place the button is shown, and no method hides it again.
        actionButton.visibility = View.VISIBLE
    }
}
