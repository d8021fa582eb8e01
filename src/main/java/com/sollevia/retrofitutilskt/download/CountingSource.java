package com.sollevia.retrofitutilskt.download;

import io.reactivex.e;

import java.io.IOException;

import okio.c_2;
import okio.g;
import okio.q;

/**
 * A forwarding source that keeps a running total of bytes read and posts a progress event after
 * every read.
 */
class CountingSource extends g {
    final ProgressResponseBody progressBody;

    //累加当前已完成的进度
    long bytesRead = 0;

    CountingSource(ProgressResponseBody progressBody, q source) {
        super(source);
        this.progressBody = progressBody;
    }

    @Override
    public long read(c_2 sink, long byteCount) throws IOException {
        long n = super.read(sink, byteCount);
        // -1 marks end of stream and is not added, so the total stays equal to the bytes actually
        // read. A final event is still posted.
        bytesRead += n != -1 ? n : 0;
        if (progressBody.listener != null) {
            e
                    .b(Long.valueOf(bytesRead))
                    .b(io.reactivex.p.a_2.a())
                    .a(io.reactivex.android.b.a_2.a()) // 处理事件在主线程
                    .a(new ProgressNotifier(this));
        }

        return n;
    }
}
