package com.sollevia.retrofitutilskt.download;

import com.sollevia.retrofitutilskt.download.listener.DownloadListener;

import io.reactivex.e;
import io.reactivex.k.c_2;

/**
 * Error consumer for download(). It passes the throwable on to ErrorForwarder, which delivers it
 * to the listener.
 */
class ErrorHandler implements c_2<Throwable> {
    final DownloadListener listener;

    ErrorHandler(DownloadManager manager, DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void a(Throwable throwable) {
        // The null-listener check happens later, in ErrorForwarder.
        e
                .b(throwable)
                .b(io.reactivex.p.a_2.a())
                .a(io.reactivex.android.b.a_2.a())
                .a(new ErrorForwarder(this));
    }

}
