// Stand-in for Firebase Messaging's FirebaseMessagingService (push service): the app's service overrides these; tests deliver by calling them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** A push message for this app arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The app was given a new push token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
