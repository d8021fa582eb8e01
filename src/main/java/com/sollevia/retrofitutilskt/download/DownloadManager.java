/*
 * Downloads one URL to a file in the background and reports progress, success and failure to a
 * DownloadListener on the Android main thread. download builds a fresh OkHttp client whose network
 * interceptor replaces each response body with a ProgressResponseBody, so reading the body stream
 * while saving it drives CountingSource's progress callbacks. The blocking call and the file copy
 * run on an RxJava io thread. Any exception thrown there, including a non-success status, reaches
 * ErrorHandler, which passes it on to the listener.
 */
package com.sollevia.retrofitutilskt.download;

import com.sollevia.retrofitutilskt.download.listener.DownloadListener;
import com.sollevia.retrofitutilskt.download.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {
    private String url;
    private String savePath;
    private String fileName;

    private Call call;


    public DownloadManager(String url, String savePath, String fileName) {
        this.url = url;
        this.savePath = savePath;
        this.fileName = fileName;
    }


    /**
     * Built per download because the network interceptor captures the listener. The application
     * interceptor asks for identity encoding, so OkHttp does not transparently decompress the
     * body, and the bytes counted line up with the server's Content-Length.
     */
    private OkHttpClient buildClient(final DownloadListener listener) {
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        //禁止 gzip 压缩
                        return chain.proceed(
                                chain.request()
                                        .newBuilder()
                                        .addHeader("Accept-Encoding", "identity")
                                        .build()
                        );
                    }
                })
                //添加网络拦截器👮
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // A network interceptor sees the raw response, so wrapping its body here
                        // means every later read of response.body(), including byteStream() in
                        // download, passes through the counting source.
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(
                                        originalResponse.body(),
                                        listener
                                )).build();
                    }
                })
                .build();

    }

    public void download(final DownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        call = buildClient(listener).newCall(request);
        // subscribeOn(io) moves accept off the caller's thread, which matters because execute
        // blocks until the response headers arrive.
        Observable.just(call).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new Consumer<Call>() {
                    @Override
                    public void accept(Call call) throws Exception {
                        Response response = call.execute();
                        if (!response.isSuccessful()) {
                            response.close();
                            // Thrown inside the onNext consumer, so RxJava routes it to the
                            // ErrorHandler passed as the error consumer.
                            throw new IOException("Unexpected code " + response);
                        }

                        // The whole body is copied to disk before the response is closed; a failed
                        // copy closes it too. Success is reported only after the file is complete.
                        try {
                            FileUtils.saveStream(savePath, fileName, response.body().byteStream());
                        } finally {
                            response.close();
                        }

                        // A null listener skips only the success callback; progress and error
                        // delivery make their own null checks.
                        if (listener != null) {
                            Observable
                                    .just(new File(savePath, fileName))
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(new Consumer<File>() {
                                        @Override
                                        public void accept(File file) throws Exception {
                                            listener.onSuccess(file);
                                        }
                                    });
                        }
                    }
                }, new ErrorHandler(this, listener));
    }
}
