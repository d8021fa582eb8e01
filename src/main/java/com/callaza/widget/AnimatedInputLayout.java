package com.callaza.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A {@link TextInputLayout} around one {@link AnimatedEditText}: shows and hides the error text and
 * drives the edit text's focus and underline.
 */
public class AnimatedInputLayout extends TextInputLayout {

    public AnimatedInputLayout(Context context) {
        super(context);
    }

    public AnimatedInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The wrapped edit text.
     */
    public AnimatedEditText getAnimatedEditText() {
        return (AnimatedEditText) getEditText();
    }

    public void showError(String message) {
        setError(message);
    }

    public void hideError() {
        setError(null);
        setErrorEnabled(false);
    }

    public void clearInputFocus() {
        getAnimatedEditText().clearFocus();
    }

    public void focusInput() {
        getAnimatedEditText().requestFocus();
    }

    /**
     * A value was filled in: any error is hidden.
     */
    public void showFilledState() {
        hideError();
    }

    /**
     * Runs the underline animation of the focused edit text.
     */
    public void showFocusedState() {
        getAnimatedEditText().animateLine();
    }

    public void setLineColor(int color) {
        getAnimatedEditText().setLineColor(color);
    }
}
