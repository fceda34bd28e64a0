// Stand-in for Firebase Cloud Messaging, whose pushes and tokens come from Google's servers through
// the Google Play services app, neither of which can be had here: the service that the host
// hands each push (onMessageReceived) and each new token (onNewToken).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
