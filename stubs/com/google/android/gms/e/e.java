/* Stands in for the GMS OnSuccessListener. */
package com.google.android.gms.e;

public interface e<T> {

    /** onSuccess(T). */
    void a(T result);
}
