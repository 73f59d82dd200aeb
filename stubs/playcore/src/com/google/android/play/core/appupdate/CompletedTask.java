// Stand-in for the Play Core library (not served by any registry here), written for this app: it always answers that no update is available.
package com.google.android.play.core.appupdate;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

/**
 * A task that has already finished. Each success listener added to a succeeded task is posted
 * to the main thread's looper, so it runs there after the caller's current work.
 */
class CompletedTask<ResultT> extends Task<ResultT> {

    private final boolean successful;
    private final ResultT result;

    private CompletedTask(boolean successful, ResultT result) {
        this.successful = successful;
        this.result = result;
    }

    static <ResultT> CompletedTask<ResultT> succeeded(ResultT result) {
        return new CompletedTask<ResultT>(true, result);
    }

    static <ResultT> CompletedTask<ResultT> failed() {
        return new CompletedTask<ResultT>(false, null);
    }

    @Override
    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        if (successful && listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }
}
