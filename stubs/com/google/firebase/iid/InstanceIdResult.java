// Stand-in for Firebase Cloud Messaging, whose pushes and tokens come from Google's servers through
// the Google Play services app, neither of which can be had here: the token of this install.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
