// Stand-in for Firebase Cloud Messaging, whose pushes and tokens come from Google's servers through
// the Google Play services app, neither of which can be had here: the instance id, which answers
// with a completed task holding a token it makes once for this install.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(token), null);
    }
}
