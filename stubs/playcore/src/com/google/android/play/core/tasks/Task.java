// Stand-in for the Play Core library (not served by any registry here), written for this app: it always answers that no update is available.
package com.google.android.play.core.tasks;

/**
 * The result of an asynchronous request. Success listeners are called on the main thread.
 */
public abstract class Task<ResultT> {

    /**
     * Calls the listener with the result once the task has succeeded; never, if it fails.
     */
    public abstract Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener);
}
