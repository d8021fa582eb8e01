package com.sollevia.retrofitutilskt.download;

import io.reactivex.k.c_2;

/**
 * Delivers a download failure to the listener. With a null listener the failure is silently
 * dropped.
 */
class ErrorForwarder implements c_2<Throwable> {
    final ErrorHandler handler;

    ErrorForwarder(ErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void a(Throwable throwable) throws Exception {
        if (handler.listener != null) {
            handler.listener.onFailure(throwable);
        }
    }
}
