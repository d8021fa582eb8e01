/*
 * A base RxJava Observer for one call. onNext forwards each value to onSuccess, and onError turns
 * any failure into an HttpResponseException for onFailure. onSubscribe and onComplete do nothing,
 * so the Disposable is not kept, and onFailure is empty unless overridden.
 */
package com.sollevia.retrofitutilskt.observer

import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Observer of one call: the response goes to onSuccess, any error to onFailure as an
 * HttpResponseException with a readable message.
 */
abstract class ResponseObserver<T : Any> : Observer<T> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) {
        onSuccess(t)
    }

    override fun onError(e: Throwable) {
        // An HttpResponseException from upstream is passed on unchanged with its own message;
        // anything else is wrapped, with the original error as the cause.
        onFailure(e as? HttpResponseException ?: HttpResponseException(readableMessage(e), e))
    }

    override fun onComplete() {
    }

    abstract fun onSuccess(t: T)

    open fun onFailure(e: HttpResponseException) {
    }

    /**
     * Branch order matters: MalformedJsonException and SocketTimeoutException are both
     * IOExceptions, so they must be tested before the IOException branch. For example, an HTTP 500
     * gives 服务器错误(500).
     */
    private fun readableMessage(e: Throwable): String = when (e) {
        is HttpException -> "服务器错误(" + e.code() + ")"
        is JsonParseException, is MalformedJsonException -> "数据解析错误"
        is SocketTimeoutException -> "网络连接超时"
        is IOException -> "网络连接失败"
        else -> e.message ?: e.toString()
    }
}
