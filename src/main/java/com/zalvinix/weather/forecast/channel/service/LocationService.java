/*
 * Gets one high-accuracy fix from the fused location provider and turns it into a saved address.
 * Work queued through enqueueWork reconnects the Play services client. onConnected asks for a
 * single update, and onLocationChanged stores the fix and starts FetchAddressIntentService with
 * resultReceiver. SaveAddressTask saves the address that service returns; when it returns nothing
 * usable, it falls back to a network reverse-geocode whose JSON GeocodeTask parses and saves. The
 * location field and the addressRequested flag are shared by these steps. Each saved address is
 * followed by the location broadcast and a notification refresh.
 */
package com.zalvinix.weather.forecast.channel.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.JsonObject;
import com.zalvinix.weather.forecast.channel.network.ApiUrls;
import com.zalvinix.weather.forecast.channel.network.FetchListener;
import com.zalvinix.weather.forecast.channel.network.NetworkRequest;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.CityDataHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.CurrentLocation.AddressLocation;
import com.zalvinix.weather.forecast.channel.models.CurrentLocation.Components;
import com.zalvinix.weather.forecast.channel.models.CurrentLocation.CurrentLocation;
import com.zalvinix.weather.forecast.channel.models.GeoPlace;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.Location.Geometry;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocationService extends JobIntentService implements Response.ErrorListener,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener, FetchListener {
    /**
     * Last fix from the fused provider, or null before the first one; the address service and both
     * background tasks read their coordinates from it.
     */
    protected Location location;
    /**
     * Set by requestAddress and cleared by SaveAddressTask, so a client reconnect that happens
     * before a result arrives asks for the address again in onConnected.
     */
    protected boolean addressRequested = false;
    /**
     * Stays null when Play services are not available, which is why every use is null-checked
     * except in onConnectionSuspended.
     */
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private PreferenceHelper preferences = new PreferenceHelper();
    private Context context;
    private LocationService.AddressResultReceiver resultReceiver;
    private LocationService.GeocodeTask geocodeTask;
    private LocationService.SaveAddressTask saveAddressTask;

    /**
     * JobIntentService requires one job id for all work of a given service class, so 179654 is
     * passed on every call; any failure to enqueue is printed and dropped.
     */
    public static void enqueueWork(Context context, Intent intent) {
        try {
            LocationService.enqueueWork(context, LocationService.class, 179654, intent);
        } catch (Exception errs) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(errs);
        }
    }

    /**
     * When the location providers change, an enabled GPS triggers a reconnect for a fresh fix; a
     * disabled GPS only re-resolves the address of the fix already held, if any.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (isGpsEnabled()) {
                restartLocationUpdates();
            } else {
                handleGpsDisabled();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // context must be set before connectClient, which passes it to the availability check and
        // the client builder.
        context = this;
        // The Handler binds to the looper of the thread running onCreate, so address results are
        // delivered there and not on the address service's thread.
        resultReceiver = new LocationService.AddressResultReceiver(new Handler());
        connectClient();
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * Builds the client but does not connect it; restartLocationUpdates does that. Any result
     * other than SUCCESS leaves apiClient null, and an exception is answered with the location
     * broadcast so receivers still get a signal.
     */
    protected synchronized void connectClient() {
        try {
            int availability = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            // 0: Google Play services are available
            if (availability == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(com.google.android.gms.location.LocationServices.API)
                        .build();
            }
        } catch (Exception errs) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * Disconnecting first means the following connect always produces a fresh onConnected and a
     * new one-shot request. A missing client is rebuilt, and it stays null if Play services are
     * still unavailable.
     */
    private void restartLocationUpdates() {
        stopLocationUpdates();
        if (apiClient == null) {
            connectClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void stopLocationUpdates() {
        if (apiClient != null) {
            if (apiClient.isConnected() || apiClient.isConnecting()) {
                apiClient.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Returns at once; the fix and address arrive later through the client and receiver
        // callbacks, not inside this work item.
        restartLocationUpdates();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (context == null) {
            return;
        }
        try {
            if (hasLocationPermission(context)) {
                // One update only (setNumUpdates(1)), with a 10 s preferred and 1 s fastest
                // interval, so each connect yields at most one onLocationChanged.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10000L);
                locationRequest.setFastestInterval(1000L);
                locationRequest.setNumUpdates(1);
                com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }

            // Re-issues a pending address request with whatever location is currently stored;
            // exceptions here and in the request are swallowed.
            if (addressRequested) {
                requestAddress();
            }
        } catch (Exception errs) {

        }
    }

    /**
     * True only when both fine and coarse location are granted; either one missing blocks the
     * update request in onConnected.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int res = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int res1 = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return (res == PackageManager.PERMISSION_GRANTED && res1 == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConnectionSuspended(int i) {
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        // The client is disconnected and the location broadcast is still sent, so receivers are
        // told even though no fix was taken.
        stopLocationUpdates();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, leaving the previous location and address untouched.
        if (location != null) {
            this.location = location;
            requestAddress();
        }
    }

    private void handleGpsDisabled() {
        if (location != null) {
            requestAddress();
        }
    }

    /**
     * Any exception while reading the GPS provider is treated as GPS off.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception errs) {
            return false;
        }
    }

    /**
     * Fallback path used by SaveAddressTask; the reply comes back through onSuccess or onError
     * tagged ADDRESS_DETAILS. Without network it does nothing and sends no broadcast.
     */
    private void reverseGeocode(double lat, double lng) {
        try {
            if (WeatherUtils.isNetworkAvailable(this)) {
                String url = ApiUrls.buildGeocodeUrl(lat, lng);
                new NetworkRequest().sendRequest(url, "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception errs) {

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A Volley error only emits the location broadcast; nothing is saved.
        broadcastLocationUpdate();
    }

    @Override
    public void onSuccess(RequestType type, String data, String params) {
        // Null or empty bodies are ignored. A running GeocodeTask is cancelled and replaced, so at
        // most one parse is tracked at a time.
        if (type == RequestType.ADDRESS_DETAILS) {
            if (data != null && !data.isEmpty()) {
                if (geocodeTask != null) {
                    geocodeTask.cancel(true);
                    geocodeTask = null;
                }
                geocodeTask = new LocationService.GeocodeTask(this, data);
                geocodeTask.execute("");
            }
        }
    }

    /**
     * Joins the level-1 administrative area and the country in component order; for example,
     * "California" then "United States" gives "California, United States". A null address gives
     * "", and an exception returns the full formatted address.
     */
    private String formatAddress(AddressLocation addressObj) {
        if (addressObj == null) {
            return "";
        }
        try {
            StringBuilder formatted = new StringBuilder();
            final ArrayList<Components> components = addressObj.address_components;

            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    formatted.append(components.get(i).long_name);
                }

                if (components.get(i).types.contains("country")) {
                    formatted.append(", ");
                    formatted.append(components.get(i).long_name);
                }
            }

            return formatted.toString().trim();
        } catch (Exception errs) {
            DebugLog.loge(errs);
            return addressObj.getFormatted_address();
        }
    }

    @Override
    public void onError(RequestType type, int code, String err) {
        // Only address lookups are answered here, with the location broadcast.
        if (type == RequestType.ADDRESS_DETAILS) {
            broadcastLocationUpdate();
        }
    }

    private void broadcastLocationUpdate() {
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * Parses to a JsonObject first, then maps that tree onto CurrentLocation; any malformed input
     * returns null, which GeocodeTask treats like an empty result.
     */
    private CurrentLocation parseCurrentLocation(final String response) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject tree = gson.fromJson(response, JsonObject.class);
            Type currentLocationType = new com.google.gson.reflect.TypeToken<CurrentLocation>() {
            }.getType();
            return gson.fromJson(tree, currentLocationType);
        } catch (Exception errs) {

        }

        return null;
    }

    /**
     * Builds a request for an address for the current location. A
     * request is made, which triggers the app to create an intent service that makes a
     * request to an address server, fetches the current address or address for the location.
     */
    public void requestAddress() {
        addressRequested = true;
        startAddressService();
    }

    /**
     * Hands the result receiver and the current location to the address service as extras. A
     * failure to start it is swallowed, so no result or broadcast follows.
     */
    protected void startAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.zalvinix.weather.forecast.channel.RECEIVER", resultReceiver);
            intent.putExtra("com.zalvinix.weather.forecast.channel.LOCATION_DATA_EXTRA", location);

            context.startService(intent);
        } catch (Exception errs) {

        }
    }

    /**
     * Each result cancels any previous SaveAddressTask and starts a new one, so saving runs off
     * the handler thread.
     */
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives data sent from FetchAddressIntentService.
         */
        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            if (saveAddressTask != null) {
                saveAddressTask.cancel(true);
                saveAddressTask = null;
            }
            saveAddressTask = new LocationService.SaveAddressTask(resultCode, resultData);
            saveAddressTask.execute("");

        }
    }

    /**
     * Parses a reverse-geocode response and, when it has at least one result, saves the first
     * result as the current address and as a GeoPlace.
     */
    private class GeocodeTask extends AsyncTask<String, Boolean, Boolean> {

        private Context context;
        private String responseJson;

        GeocodeTask(Context context, final String str) {
            this.responseJson = str;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return parseAddressResponse(params);
        }

        protected Boolean parseAddressResponse(String... params) {
            CurrentLocation curLoc = parseCurrentLocation(responseJson);

            // An unparsable response or an empty result list only sends the location broadcast and
            // reports false.
            if (curLoc != null && !curLoc.getResults().isEmpty()) {
                try {
                    String formattedAddress = curLoc.getResults().get(0).getFormatted_address();
                    String shortAddress = formatAddress(curLoc.getResults().get(0));

                    // The full or short form is chosen by a user setting for the saved address,
                    // but the GeoPlace always keeps both forms.
                    if (!WeatherUtils.isShowFullAddress(context)) {
                        formattedAddress = shortAddress;
                    }

                    Address address = new Address();
                    Geometry geometry = new Geometry(new com.zalvinix.weather.forecast.channel.models.Location
                            .Location(location.getLatitude(), location.getLongitude()));
                    address.setFormatted_address(formattedAddress);
                    address.setGeometry(geometry);

                    // The address is stored first, then current weather is flagged for update, and
                    // only then do listeners get the broadcast, so they read the new address.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context,
                            ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    Intent intent = new Intent("com.droidteam.weather.location.service");
                    sendBroadcast(intent);
                    refreshNotification();

                    WeatherUtils.notifyLocationChanged(context);

                    // "#.####" rounds to at most four decimals and drops trailing zeros: 37.774929
                    // becomes "37.7749" and 2.35 stays "2.35". The decimal separator follows the
                    // default locale.
                    DecimalFormat coordinateFormatter = new DecimalFormat("#.####");
                    GeoPlace place = new GeoPlace();
                    place.latitude = coordinateFormatter.format(location.getLatitude());
                    place.longitude = coordinateFormatter.format(location.getLongitude());

                    place.full_address_name = formattedAddress;
                    place.short_address_name = shortAddress;

                    CityDataHelper.saveGeoPlace(context, place);
                } catch (Exception errs) {

                }

                // Reports true once a result existed, even if saving threw partway through.
                return true;
            } else {
                Intent intent = new Intent("com.droidteam.weather.location.service");
                sendBroadcast(intent);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean o) {
            onParseResult(o);
        }

        protected void onParseResult(Boolean o) {

        }

    }

    private class SaveAddressTask extends AsyncTask<String, Boolean, Boolean> {

        int resultCode;
        Bundle resultData;

        SaveAddressTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return saveAddress(params);
        }

        /**
         * Saves the address text returned by the address service, or starts the network
         * reverse-geocode when that text is empty or the service failed.
         */
        protected Boolean saveAddress(String... params) {
            // Cleared first so that a reconnect during saving does not start another address
            // request.
            addressRequested = false;

            // The address string or an error message sent from the intent service.
            String mAddressOutput = resultData.getString("com.zalvinix.weather.forecast.channel.RESULT_DATA_KEY");

            // Without a stored fix nothing is saved, geocoded or broadcast.
            if (location != null) {
                // 0: the intent service found an address
                if (resultCode == 0) {
                    // A success code with an empty string also falls through to the network
                    // reverse-geocode.
                    if (mAddressOutput != null && !mAddressOutput.isEmpty()) {

                        Address address = new Address();
                        address.setFormatted_address(mAddressOutput);
                        address.setGeometry(new Geometry(new com.zalvinix.weather.forecast.channel.models.Location
                                .Location(location.getLatitude(), location.getLongitude())));

                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(context,
                                ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(intent);
                        refreshNotification();
                    } else {
                        reverseGeocode(location.getLatitude(), location.getLongitude());
                    }
                } else {
                    // On any non-zero code the returned string is an error message; it is logged
                    // and the network lookup is tried instead.
                    DebugLog.loge("ERROR: " + mAddressOutput);
                    reverseGeocode(location.getLatitude(), location.getLongitude());
                }

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean o) {
            onSaveResult(o);
        }

        protected void onSaveResult(Boolean o) {

        }
    }

    /**
     * Always notifies of the location change, and reschedules the notification alarm only when the
     * ongoing-notification preference is on.
     */
    public void refreshNotification() {
        WeatherUtils.notifyLocationChanged(context);
        boolean isKeepNotify = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isKeepNotify) {
            scheduleNotificationAlarm();
        }
    }

    private void scheduleNotificationAlarm() {
        Intent i = new Intent(this, NotificationService.class);
        AlarmManager alarmmanager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for
        // NotificationService, so repeated calls keep a single alarm.
        PendingIntent pintent = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        // First trigger is now, then every 30 * 60 * 1000 = 1,800,000 ms (30 minutes). RTC_WAKEUP
        // wakes the device for each trigger.
        alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 30 * 60 * 1000, pintent);
        // Also starts the notification service right away, without waiting for the alarm.
        startService(new Intent(this, NotificationService.class));
    }
}
