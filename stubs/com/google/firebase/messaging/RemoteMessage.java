// Stand-in for Firebase Cloud Messaging, whose pushes and tokens come from Google's servers through
// the Google Play services app, neither of which can be had here: a push, carrying its data map.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
