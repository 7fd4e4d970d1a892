// Stand-in for Firebase Messaging: a received message; extras "title" and "body" make its notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) { this.data = data == null ? new Bundle() : data; }

    public Notification getNotification() {
        return data.containsKey("title") || data.containsKey("body") ? new Notification(data.getString("title"), data.getString("body")) : null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
