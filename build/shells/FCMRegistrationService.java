// TEMPORARY shell until the real com.jallalin.gps.common.services.FCMRegistrationService (GPS shell issue) compiles.
package com.jallalin.gps.common.services;

public class FCMRegistrationService extends android.app.Service {
    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
