/*
 * Runs on the main thread and passes an error to the handler's listener, doing nothing when no
 * listener was given.
 */
package com.sollevia.retrofitutilskt.download;

import io.reactivex.functions.Consumer;

class ErrorForwarder implements Consumer<Throwable> {
    final ErrorHandler handler;

    ErrorForwarder(ErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        if (handler.listener != null) {
            handler.listener.onFailure(throwable);
        }
    }
}
