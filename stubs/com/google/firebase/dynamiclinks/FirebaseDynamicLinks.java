/* Stands in for FirebaseDynamicLinks: the dynamic link an Intent carries is its data Uri. */
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /** A task giving the link, or null when the Intent carries none. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // Any data Uri counts; Firebase yields null for non-dynamic links.
        return new Task<>(intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData()));
    }
}
