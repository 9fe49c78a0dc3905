/* Stands in for PendingDynamicLinkData. */
package com.google.firebase.a;

import android.net.Uri;

public final class b_2 {

    private final Uri link;

    b_2(Uri link) {
        this.link = link;
    }

    /** getLink(). */
    public Uri a() {
        return link;
    }
}
