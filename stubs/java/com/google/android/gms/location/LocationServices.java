/*
 * Stand-in for Play services' LocationServices and its fused location provider
 * (play-services-location), which are not served here. It hands on to the device's
 * android.location.LocationManager: a request first gets the newest last known fix of the
 * providers it uses, then the fixes those providers report, on the main looper, until the
 * request's number of updates is reached or its client disconnects.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LocationServices {

    private static final Map<GoogleApiClient, List<android.location.LocationListener>> REQUESTS = new WeakHashMap<>();

    public static final Api API = new Api() {
        @Override
        protected void onDisconnect(GoogleApiClient client) {
            List<android.location.LocationListener> listeners;
            synchronized (REQUESTS) {
                listeners = REQUESTS.remove(client);
            }
            if (listeners == null) return;
            LocationManager manager = locationManager(client);
            for (android.location.LocationListener listener : listeners) {
                manager.removeUpdates(listener);
            }
        }
    };

    public static final FusedLocationProviderApi FusedLocationApi = (client, request, listener) -> {
        LocationManager manager = locationManager(client);
        List<String> providers = new ArrayList<>();
        for (String provider : manager.getAllProviders()) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)
                    || (LocationManager.GPS_PROVIDER.equals(provider) && request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                providers.add(provider);
            }
        }
        Location last = null;
        for (String provider : providers) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        int[] left = {request.numUpdates};
        if (last != null) {
            left[0]--;
            listener.onLocationChanged(last);
        }
        // A client that is not connected gets at most the last fix here, with no updates and no
        // error, unlike Play services, which throws IllegalStateException for a client that is not
        // connected.
        if (left[0] <= 0 || !client.isConnected()) return;
        android.location.LocationListener updates = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (left[0] <= 0) return;
                if (--left[0] == 0) manager.removeUpdates(this);
                listener.onLocationChanged(location);
            }
        };
        synchronized (REQUESTS) {
            List<android.location.LocationListener> listeners = REQUESTS.get(client);
            if (listeners == null) REQUESTS.put(client, listeners = new ArrayList<>());
            listeners.add(updates);
        }
        for (String provider : providers) {
            // Updates always arrive on the main looper here, while Play services calls back on the
            // looper of the thread that made the request; the last fix above is even handed over
            // during the call itself.
            manager.requestLocationUpdates(provider, request.fastestInterval, 0f, updates, Looper.getMainLooper());
        }
    };

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
