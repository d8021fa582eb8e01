/*
 * Forwards reads from the wrapped source and keeps a running byte total. After every read,
 * including the final one, it hands the total to the main thread through a ProgressNotifier when
 * the owning body has a listener.
 */
package com.sollevia.retrofitutilskt.download;

import io.reactivex.Observable;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

class CountingSource extends ForwardingSource {
    final ProgressResponseBody progressBody;

    //累加当前已完成的进度
    long bytesRead = 0;

    CountingSource(ProgressResponseBody progressBody, Source source) {
        super(source);
        this.progressBody = progressBody;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        long n = super.read(sink, byteCount);
        // An end-of-stream result of -1 adds 0, so reads of 8192, then 2000, then -1 leave the
        // total at 10192.
        bytesRead += n != -1 ? n : 0;
        if (progressBody.listener != null) {
            Observable
                    .just(bytesRead)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()) // 处理事件在主线程
                    .subscribe(new ProgressNotifier(this));
        }

        return n;
    }
}
