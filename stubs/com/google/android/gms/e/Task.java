/*
 * Stands in for the GMS Task: this one has already succeeded; a success listener gets the result
 * on the main thread, as the real one does.
 */
package com.google.android.gms.e;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /** addOnSuccessListener(Activity, OnSuccessListener). */
    public Task<T> a(Activity activity, e<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(result));
        return this;
    }

    /** addOnFailureListener(Activity, OnFailureListener): the task never fails. */
    public Task<T> a(Activity activity, d listener) {
        return this;
    }
}
