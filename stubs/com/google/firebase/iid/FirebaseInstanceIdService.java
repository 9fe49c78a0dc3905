/* Stands in for FirebaseInstanceIdService: a Service told through a() when the device's token is made. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** onTokenRefresh(). */
    public void a() {
    }

    void refresh(Context context) {
        attachBaseContext(context);
        a();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
