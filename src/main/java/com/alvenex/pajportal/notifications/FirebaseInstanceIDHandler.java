/*
 * Receives each new Firebase messaging token and passes it to sendRegistrationToServer, whose body
 * is empty, so the token goes nowhere from this class.
 */
package com.alvenex.pajportal.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseInstanceIDHandler extends FirebaseMessagingService {
    private static final String TAG = "FirebaseInstanceIDHandler";

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // The token is sent via the webview call in CustomWebViewClient instead.
    }

}
