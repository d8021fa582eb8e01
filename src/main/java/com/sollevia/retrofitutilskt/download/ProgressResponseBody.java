/*
 * Wraps an OkHttp response body so that reads through source() are counted by a CountingSource.
 * Length and media type pass through unchanged, and the listener and total length are shared with
 * the counting classes.
 */
package com.sollevia.retrofitutilskt.download;

import com.sollevia.retrofitutilskt.download.listener.DownloadListener;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;

    final DownloadListener listener;

    private BufferedSource bufferedSource;

    //文件总大小
    long totalLength;

    public ProgressResponseBody(ResponseBody responseBody, DownloadListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
        // OkHttp gives -1 for an unknown length, and listeners then receive that -1 as the count.
        totalLength = responseBody.contentLength();
    }


    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // Built once, so later calls reuse the same counting source and running total.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new CountingSource(this, source);
    }
}
