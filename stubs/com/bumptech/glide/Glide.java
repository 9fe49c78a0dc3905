/*
 * Stands in for Glide (com.bumptech.glide.Glide): hands out request managers and runs the loads
 * on its own background threads.
 */
package com.bumptech.glide;

import android.support.v4.app.Fragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Glide {

    private static final Glide GLIDE = new Glide();

    final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "glide-source");
        thread.setDaemon(true);
        return thread;
    });

    /** A request manager for the fragment's screen, built by the app's module glue. */
    public static RequestManager with(Fragment fragment) {
        // Passes only the activity; Glide ties the manager to the fragment's lifecycle.
        return GeneratedRequestManagerFactory.build(GLIDE, fragment.getActivity());
    }
}
