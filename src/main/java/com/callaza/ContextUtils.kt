/*
 * Kotlin extension helpers for Android screens: copying a TextView's text to the clipboard, making
 * an EditText non-editable, toasts, alert dialogs with different button setups, a styled progress
 * dialog, scrolling a NestedScrollView to a child, and building a Preference. setupUI walks a view
 * tree and attaches touch listeners that call hideSoftKeyboard. That call only acts when the
 * activity is alive and has a focused view with a window token. Each dialog helper builds its
 * dialog and shows it at once.
 */
package com.callaza

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import com.callaza.widget.CustomProgressDialog

val View.ctx: Context
    get() = this.context

/**
 * 复制textView的文本到粘贴板
 */
fun TextView.copyText(context: Context) {

    // The clipboard service comes from the context argument, not from the view's own context.
    val cm: ClipboardManager =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.text = text       //复制文本到粘贴板
}

fun EditText.disableEditText() {
    // TYPE_NULL keeps the soft keyboard from opening. With both focus flags off, the field cannot
    // take focus by touch or key.
    inputType = InputType.TYPE_NULL
    isFocusable = false
    isFocusableInTouchMode = false
}

fun Context.initEditText(editText: EditText) {
    editText.disableEditText()
}

fun Context.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

fun Context.showAlert(msg: String) {
    showAlert("提示：", msg)
}

fun Context.showAlert(title: String, msg: String) {
    val alertDialog = AlertDialog.Builder(this).create()
    alertDialog.setTitle(title)
    alertDialog.setMessage(msg)
    // The listener is empty, so tapping the button only dismisses the dialog.
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "知道了", DialogInterface.OnClickListener { _, _ -> })
    alertDialog.show()
}


fun Context.showAlert(
    title: String, msg: String,
    positiveText: String, positiveClick: DialogInterface.OnClickListener,
    negativeText: String, negativeClick: DialogInterface.OnClickListener
) {
    // Only this overload applies the MyAlertDialog theme. The other overloads use the default
    // theme.
    val alertDialog = AlertDialog.Builder(this, R.style.MyAlertDialog).create()
    alertDialog.setTitle(title)
    alertDialog.setMessage(msg)
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveClick)
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeClick)
    alertDialog.show()
}

fun Context.showAlert(
    title: String, msg: String,
    positiveClick: DialogInterface.OnClickListener,
    negativeClick: DialogInterface.OnClickListener
) {
    val alertDialog = AlertDialog.Builder(this).create()
    alertDialog.setTitle(title)
    alertDialog.setMessage(msg)
    // A touch outside the dialog no longer closes it, but the back key still cancels it.
    // Cancelling runs the empty cancel listener and neither button callback.
    alertDialog.setCanceledOnTouchOutside(false)
    alertDialog.setOnCancelListener(DialogInterface.OnCancelListener { })
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", positiveClick)
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", negativeClick)
    alertDialog.show()
}

fun Context.getProgressDialog(context: Context): CustomProgressDialog {
    return CustomProgressDialog(context, R.style.CustomProgressDialog)
}

/**
 * 设置点击非输入框区域隐藏键盘
 */

fun Context.setupUI(activity: Activity, view: View) {
    //Set up touch listener for non-text box views to hide keyboard.
    if (view !is EditText) {
        // Returning false leaves the event unconsumed, so the view's own click and scroll handling
        // still runs.
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                hideSoftKeyboard(activity)
                return false
            }
        })
    }
    //If a layout container, iterate over children and seed recursion.
    if (view is ViewGroup) {
        // Every descendant except an EditText gets a listener, container views included, so a
        // touch on a text field keeps the keyboard open.
        for (i in 0 until view.childCount) {
            val innerView = view.getChildAt(i)

            setupUI(activity, innerView)
        }
    }
}

/**
 * 滚动到指定View
 */

fun Context.scrollToView(scrollView: NestedScrollView, childView: View) {
    val rect = Rect()
    scrollView.getHitRect(rect)
    // getLocalVisibleRect fills rect with the child's visible part and returns false only when
    // none of it shows. A partly visible child causes no scroll.
    if (!childView.getLocalVisibleRect(rect)) {
        // post defers the scroll until after pending layout. top is measured from the child's
        // parent.
        scrollView.post { scrollView.smoothScrollTo(0, childView.top) }
    }
}

/**
 * 隐藏键盘
 */
fun Context.hideSoftKeyboard(activity: Activity) {
    if (activity.isDestroyed) {
        return
    }
    // With no focused view or no window token, there is no keyboard window to hide, so nothing
    // happens.
    if (null != activity.currentFocus && null != activity.currentFocus!!.windowToken) {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            activity.currentFocus!!.windowToken,
            0
        )
    }
}

fun <T> Context.preference(
    context: Context, name: String,
    default: T
) = Preference(context, name, default)
