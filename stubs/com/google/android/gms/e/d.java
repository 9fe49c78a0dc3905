/* Stands in for the GMS OnFailureListener. */
package com.google.android.gms.e;

public interface d {

    /** onFailure(Exception). */
    void a(Exception e);
}
