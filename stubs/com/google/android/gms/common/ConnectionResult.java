// Stand-in for Google Play services, whose app can't be had here: the codes of its availability.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
