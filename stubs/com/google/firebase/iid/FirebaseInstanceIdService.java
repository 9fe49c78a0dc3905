/* Stands in for FirebaseInstanceIdService: a Service told through onTokenRefresh() when the device's token is made. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    void refresh(Context context) {
        attachBaseContext(context);
        onTokenRefresh();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
