/*
 * Stores the device's Firebase messaging token in the signed-in user's preferences and registers
 * it with the backend. onHandleIntent takes the token from the intent extra when present, or else
 * asks FirebaseMessaging for it. Either way it passes the token to registerToken, which saves
 * fcm_token and calls saveTokenToServer. The upload runs on a new thread and records in
 * fcm_token_registered whether the server accepted it.
 */
package com.jallalin.gps.common.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.core.JallalinApi;

import app.logging.Logger;

import java.net.HttpURLConnection;

public class FCMRegistrationService extends IntentService {

    /**
     * Invokes the IntentService constructor with a name for the
     * worker thread.
     */
    public FCMRegistrationService() {
        super("FCMRegistrationService");
    }

    /**
     * Uses the same per-user preference file as AlertMessagingService, so the token and its status
     * belong to the current user. A null token is turned into an exception so it lands in the
     * catch with other failures, which marks the token unregistered without saving it.
     */
    public static void registerToken(final Context context, String token) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("username", ""), Context.MODE_PRIVATE);

        try {
            if (token == null)
                throw new Exception("Null FCM token received");

            Log.i("FCMRegistrationService", "FCM Registration Token: " + token);
            Logger.debug("FCM Registration Token: %s", token);
            prefs.edit().putString("fcm_token", token).apply();
            FCMRegistrationService.saveTokenToServer(context, prefs, token);
        } catch (Exception e) {
            prefs.edit().putBoolean("fcm_token_registered", false).apply();
            Log.w("FCMRegistrationService", e.getMessage());
            Logger.logThrowable(e);
        }
    }

    /**
     * Returns at once, and the outcome only reaches fcm_token_registered, so callers cannot wait
     * on it. prefs should be the per-user file the token was stored in.
     */
    public static void saveTokenToServer(final Context context, final SharedPreferences prefs, final String token) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int status = JallalinApi.registerFcmToken(context, token);

                    // Only HTTP 200 counts as registered. An exception marks the token as
                    // unregistered.
                    if (status == HttpURLConnection.HTTP_OK) {
                        prefs.edit().putBoolean("fcm_token_registered", true).apply();
                        Log.i("FCMRegistrationService", "Token saved on server");
                        Logger.debug("Token saved on server");
                    } else {
                        Log.w("FCMRegistrationService", "Failed to save token on server");
                        Logger.info("Failed to save token on server");
                        prefs.edit().putBoolean("fcm_token_registered", false).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    prefs.edit().putBoolean("fcm_token_registered", false).apply();
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = this.getApplicationContext();
        String token = intent.getStringExtra("token");

        // The token extra is set by AlertMessagingService.onNewToken.
        if (token != null) {
            FCMRegistrationService.registerToken(context, token);
            return;
        }

        // Without an extra, the current token is fetched asynchronously and registerToken runs
        // when the task completes. A failed fetch is only logged and leaves the stored token and
        // flag unchanged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    FCMRegistrationService.registerToken(context, task.getResult());
                } else {
                    Log.w("FCMRegistrationService", "Failed to get FCM token", task.getException());
                    Logger.logThrowableWithMessage(task.getException(), "Failed to get FCM token");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w("FCMRegistrationService", "Failed to get FCM token", e);
                Logger.logThrowableWithMessage(e, "Failed to get FCM token");
            }
        });
    }
}
