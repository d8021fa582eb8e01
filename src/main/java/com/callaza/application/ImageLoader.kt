/*
 * Gives one place to start Glide image requests, returning the RequestManager for the given
 * context.
 */
package com.callaza.application

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The app's Glide entry.
 */
object ImageLoader {
    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)
}
