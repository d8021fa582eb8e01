package com.callaza.widget

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * Progress dialog: a spinner in a Dialog with the given theme.
 */
class CustomProgressDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    init {
        setContentView(ProgressBar(context))
    }
}
