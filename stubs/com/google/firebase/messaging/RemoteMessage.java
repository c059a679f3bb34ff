// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message from a sender, with a notification
// (title and body) or, for data only, without one.
package com.google.firebase.messaging;

public class RemoteMessage {
    private final String from;
    private final Notification notification;

    public RemoteMessage(String from) {
        this.from = from;
        this.notification = null;
    }

    /**
     * Firebase has no constructor that takes a title and body. This stub builds the notification
     * part directly.
     */
    public RemoteMessage(String from, String title, String body) {
        this.from = from;
        this.notification = new Notification(title, body);
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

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
