/*
 * Stand-in for Play services' Api (play-services-base), which is not served here.
 * An API added to a GoogleApiClient hears when the client disconnects, to drop what it holds.
 */
package com.google.android.gms.common.api;

public class Api {

    protected void onDisconnect(GoogleApiClient client) {
    }
}
