// Stand-in for the Play Core library (not served by any registry here), written for this app: it always answers that no update is available.
package com.google.android.play.core.tasks;

/** Called with a task's result when it succeeds. */
public interface OnSuccessListener<ResultT> {

    void onSuccess(ResultT result);
}
