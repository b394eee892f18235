// Stand-in for Firebase Messaging's FirebaseMessaging (push service): the push token is made here and kept in the app's preferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The app's token: made once as a random UUID, then the same on every call. Fails when no
     * application is running to keep it.
     */
    public synchronized Task<String> getToken() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return Tasks.forException(new IllegalStateException("No running application to keep the token"));
        }
        SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // The library fetches its token from the Firebase servers. Here the token is a local
            // random UUID that stays the same until the app's preferences are cleared.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }
}
