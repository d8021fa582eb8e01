package com.sollevia.retrofitutilskt.scheduler

import io.reactivex.ObservableTransformer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Schedulers for the calls: work on io, results on the main thread.
 */
object MainSchedulers {

    fun <T> ioToMain(): ObservableTransformer<T, T> = ObservableTransformer<T, T> { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun mainThread(): Scheduler = AndroidSchedulers.mainThread()
}
