/*
 * An OkHttp interceptor that copies the fixed header map onto each outgoing request before passing
 * it down the chain.
 */
package com.sollevia.retrofitutilskt

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds every entry of headers to each request.
 */
class HeaderInterceptor(private val headers: Map<String, String>) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        for ((name, value) in headers) {
            // addHeader appends, so a name already on the request ends up with two values instead
            // of being replaced.
            builder.addHeader(name, value)
        }
        return chain.proceed(builder.build())
    }
}
