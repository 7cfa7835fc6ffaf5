/*
 * Stand-in for Google Play services' Task, which is served only as an AAR that needs Google Play
 * services. Holds the outcome of an operation that has already completed.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult _result;
    private final Exception _exception;

    public Task(TResult result, Exception exception) {
        _result = result;
        _exception = exception;
    }

    public boolean isSuccessful() {
        return _exception == null;
    }

    public TResult getResult() {
        return _result;
    }

    public Exception getException() {
        return _exception;
    }

    /** The task has completed, so the listener is called at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
