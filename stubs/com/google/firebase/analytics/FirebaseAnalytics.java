/*
 * Stands in for Firebase Analytics: each event goes to the device's local log and to a list that
 * tests can read.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** The events logged so far, oldest first, each as "name {key=value, ...}". */
    public static List<String> loggedEvents() {
        return EVENTS;
    }

    /**
     * Takes any name, unlike Firebase, which checks names and parameter limits; a null Bundle
     * throws here.
     */
    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<>();
        for (String key : params.keySet()) {
            values.put(key, params.get(key));
        }
        String event = name + " " + values;
        Log.i("FirebaseAnalytics", event);
        EVENTS.add(event);
    }
}
