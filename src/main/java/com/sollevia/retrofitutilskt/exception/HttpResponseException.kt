package com.sollevia.retrofitutilskt.exception

/**
 * A failed call, with a message fit to show the user.
 */
class HttpResponseException(message: String, cause: Throwable? = null) : Exception(message, cause)
