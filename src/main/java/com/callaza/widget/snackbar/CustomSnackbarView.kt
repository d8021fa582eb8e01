/*
 * Provides a ConstraintLayout that inflates the custom snackbar layout once at construction and
 * keeps its icon and message views, so callers can fill them afterwards through setIcon and
 * setMessage.
 */
package com.callaza.widget.snackbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.callaza.R

/**
 * 自定义SnackbarView
 */
class CustomSnackbarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val mSnackbarImage: ImageView
    private val mSnackbarMessage: TextView

    init {
        // Inflating with this as the parent attaches the layout's children directly to this view,
        // so the findViewById calls below can find them.
        View.inflate(context, R.layout.view_snackbar_custom, this)

        mSnackbarImage = findViewById<ImageView>(R.id.snackbar_image)
        mSnackbarMessage = findViewById<TextView>(R.id.message)

        // Turning off clipToPadding lets children draw into this view's padding area.
        clipToPadding = false
    }

    fun setIcon(iconRes: Int) {
        // The id must name a drawable resource; ContextCompat.getDrawable throws
        // Resources.NotFoundException for an unknown id.
        mSnackbarImage.setImageDrawable(ContextCompat.getDrawable(context, iconRes))
    }

    fun setMessage(msg: String) {
        mSnackbarMessage.text = msg
    }
}
