/*
 * Stands in for FirebaseInstanceId: the device's token is made on the device and kept in
 * SharedPreferences. When it is made, the app's FirebaseInstanceIdService declared in the manifest
 * gets its refresh call (onTokenRefresh), as the real one is told of a new token.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Makes a local UUID at once; Firebase's getToken gives null until its servers issue one.
     */
    public synchronized String getToken() {
        Application app = ActivityThread.currentApplication();
        SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
            tellServices(app);
        }
        return token;
    }

    private static void tellServices(Application app) {
        try {
            for (ServiceInfo service : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Class<?> type = Class.forName(service.name);
                // Each service is constructed directly, so onCreate never runs.
                if (FirebaseInstanceIdService.class.isAssignableFrom(type)) {
                    ((FirebaseInstanceIdService) type.getDeclaredConstructor().newInstance()).refresh(app);
                }
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
