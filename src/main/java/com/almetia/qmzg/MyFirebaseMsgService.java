/*
 * Receives Firebase Cloud Messaging token refreshes and logs each new token.
 */
package com.almetia.qmzg;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMsgService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    /**
     * Only logs the token; nothing is sent anywhere.
     */
    public void sendRegistrationToServer(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }
}
