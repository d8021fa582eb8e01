/*
 * Takes over Toolbar's title: setTitle puts the text into one TextView, added centred and styled
 * as an action bar title, and getTitle reads the text back from it.
 */
package com.callaza.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat
import com.callaza.R

/**
 * Toolbar whose title is shown in a TextView centred in the bar.
 */
class CenteredToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {

    // No initializer: Toolbar's constructor may already call setTitle.
    private lateinit var titleView: TextView

    override fun setTitle(title: CharSequence?) {
        // The first call creates and adds the view. Later calls only change its text, so there is
        // never a second title view.
        if (!::titleView.isInitialized) {
            titleView = TextView(context)
            TextViewCompat.setTextAppearance(titleView, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title)
            addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        titleView.text = title
    }

    /**
     * Before the first setTitle there is no view, so null is returned instead of reading the
     * uninitialized lateinit.
     */
    override fun getTitle(): CharSequence? = if (::titleView.isInitialized) titleView.text else null
}
