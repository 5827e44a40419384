/*
 * Stand-in for Play services' ConnectionResult (play-services-base), which is not served here.
 * The stand-in client never fails to connect, so only the success code is needed.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
