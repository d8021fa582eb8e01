/*
 * Receives download errors on whichever thread raised them and re-emits each throwable on the
 * Android main thread. There, ErrorForwarder hands it to the stored listener.
 */
package com.sollevia.retrofitutilskt.download;

import com.sollevia.retrofitutilskt.download.listener.DownloadListener;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

class ErrorHandler implements Consumer<Throwable> {
    final DownloadListener listener;

    ErrorHandler(DownloadManager manager, DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(Throwable throwable) {
        // The listener null check happens later, inside ErrorForwarder.
        Observable
                .just(throwable)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ErrorForwarder(this));
    }

}
