package com.sollevia.retrofitutilskt.download;

import com.sollevia.retrofitutilskt.download.listener.DownloadListener;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.e;
import okio.k;
import okio.q;

/**
 * Length and type pass through unchanged; only the source is wrapped so that reads can be counted.
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;

    final DownloadListener listener;

    private e bufferedSource;

    //文件总大小
    long totalLength;

    public ProgressResponseBody(ResponseBody responseBody, DownloadListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
        // This is read once, at construction. It is -1 when the length is unknown, and that -1 is
        // then passed to onProgress as the total.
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
    public e source() {
        // The source is built lazily and cached so that every caller shares one counting source.
        // Wrapping twice would count bytes twice.
        if (bufferedSource == null) {
            bufferedSource = k.a(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private q wrapSource(q source) {
        return new CountingSource(this, source);
    }
}
