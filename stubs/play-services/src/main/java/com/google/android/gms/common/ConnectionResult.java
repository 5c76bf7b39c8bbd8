// Stand-in for the Play services class ConnectionResult, backed by plain status-code constants.
package com.google.android.gms.common;

/**
 * Outcome of a connection attempt. The stand-in client never fails to connect, so no code in it
 * creates one; the type exists for {@code OnConnectionFailedListener} and the status constants.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
