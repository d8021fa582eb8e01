package com.sollevia.retrofitutilskt.download.listener;

import java.io.File;

/**
 * Callbacks for one download. count is the response Content-Length and can be -1 when it is
 * unknown.
 */
public interface DownloadListener {

    /**
     * 进度回调
     *
     * @param read   已读字节数
     * @param count  总计多少字节
     */
    void onProgress(long read, long count);

    /**
     * 下载完成
     *
     * @param file  下载的文件
     */
    void onSuccess(File file);

    /**
     * 下载失败！
     *
     * @param throwable Error
     */
    void onFailure(Throwable throwable);
}
