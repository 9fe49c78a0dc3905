/* Stands in for FirebaseDynamicLinks: the dynamic link an Intent carries is its data Uri. */
package com.google.firebase.a;

import android.content.Intent;

import com.google.android.gms.e.Task;

public final class a_2 {

    private static final a_2 INSTANCE = new a_2();

    /** getInstance(). */
    public static a_2 a() {
        return INSTANCE;
    }

    /** getDynamicLink(Intent): a task giving the link, or null when the Intent carries none. */
    public Task<b_2> a(Intent intent) {
        return new Task<>(intent.getData() == null ? null : new b_2(intent.getData()));
    }
}
