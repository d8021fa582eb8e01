package com.sollevia.retrofitutilskt.download;

import io.reactivex.k.c_2;

/**
 * Reports progress for one event, using the counter's current total rather than the value that was
 * emitted.
 */
class ProgressNotifier implements c_2<Long> {
    final CountingSource countingSource;

    ProgressNotifier(CountingSource countingSource) {
        this.countingSource = countingSource;
    }

    @Override
    public void a(Long number) throws Exception {
        // bytesRead is read when this runs, so several queued events can all report the same,
        // latest total.
        countingSource
                .progressBody
                .listener
                .onProgress(countingSource.bytesRead, countingSource.progressBody.totalLength);
    }
}
