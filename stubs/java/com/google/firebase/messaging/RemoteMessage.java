// Stand-in for Firebase Messaging's RemoteMessage (push service): a push message as a Bundle of string values.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    /**
     * String values under "gcm.n.title" and "gcm.n.body" make the notification part; the other
     * string values, but for keys under "gcm." and "google.", make the data.
     */
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        notification = bundle.containsKey("gcm.n.title") || bundle.containsKey("gcm.n.body")
                ? new Notification(bundle.getString("gcm.n.title"), bundle.getString("gcm.n.body")) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
