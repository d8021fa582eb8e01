/*
 * Runs on the main thread after a read and reports the source's bytesRead as it stands when this
 * runs, ignoring the emitted number, together with the body's total length.
 */
package com.sollevia.retrofitutilskt.download;

import io.reactivex.functions.Consumer;

class ProgressNotifier implements Consumer<Long> {
    final CountingSource countingSource;

    ProgressNotifier(CountingSource countingSource) {
        this.countingSource = countingSource;
    }

    @Override
    public void accept(Long number) throws Exception {
        countingSource
                .progressBody
                .listener
                .onProgress(countingSource.bytesRead, countingSource.progressBody.totalLength);
    }
}
