// Stand-in for Google Play services' PendingResult (a sign-in stand-in). The request's work runs
// later on the main looper (execute(), in request order) whether or not a callback is set, and
// its result goes to the callback then; a callback set after that is answered in a later post.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<R> callback;

    protected PendingResult() {
        handler.post(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    /** Does the request's work; runs once, on the main looper. */
    protected abstract R execute();

    private void finish() {
        R r = execute();
        ResultCallback<R> cb;
        synchronized (this) {
            result = r;
            cb = callback;
        }
        if (cb != null)
            cb.onResult(r);
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        final R r;
        synchronized (this) {
            this.callback = callback;
            r = result;
        }
        if (r != null) {
            handler.post(new Runnable() {
                public void run() {
                    callback.onResult(r);
                }
            });
        }
    }
}
