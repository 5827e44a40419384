/*
 * Refreshes widget weather on request and on a half-hour timer. onHandleWork takes an address from
 * the intent extras. refreshWidget then either starts location detection for a current-location
 * address that has no coordinates, or starts WidgetWeatherTask, which uses stored data younger
 * than 30 minutes and otherwise fetches with this service as listener. Replies reach onSuccess,
 * which starts LocationWeatherTask to save weather or build a current address from an IP lookup,
 * and onError, which starts WidgetCacheTask to show stored data instead. Each path ends in
 * WeatherUtils.updateAllWidgets, and the handler message first scheduled in onCreate repeats that
 * update every half hour until cancelRefresh removes it.
 */
package com.zalvinix.weather.forecast.channel.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;

import com.google.gson.JsonObject;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.network.FetchListener;
import com.zalvinix.weather.forecast.channel.network.LocationDetector;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.network.WeatherFetcher;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.PermissionHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.Location.Geometry;
import com.zalvinix.weather.forecast.channel.models.Location.Location;
import com.zalvinix.weather.forecast.channel.models.LocationNetwork;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.widgets.WidgetPrefs;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Refreshes weather data for widgets in the background and
 * periodically triggers a widget update.
 */
@SuppressWarnings("deprecation")
public class WidgetService extends JobIntentService implements Handler.Callback, FetchListener {

    /**
     * Built with this service as its callback; the field initializer runs while the service is
     * created on the main thread, so refresh messages are handled there.
     */
    private Handler handler = new Handler(this);
    /**
     * Tags the periodic refresh message so it can be removed or rescheduled on its own.
     */
    private final int refreshMessageWhat = 22;

    /**
     * Held so that a newer request for the same place can cancel the older task.
     */
    WidgetWeatherTask widgetTask = null;
    WidgetCacheTask cacheTask = null;
    private LocationWeatherTask locationTask;

    private Context context;
    private LocationDetector locationHelper;
    private WeatherFetcher weatherHelper;
    /**
     * Set only when the intent carries an id instead of a whole address.
     */
    String addressId;

    public static void enqueueWork(Context context, Intent intent) {
        try {
            // Every request uses the same job id and so shares one work queue; if enqueueing
            // fails, the error is printed and the request is dropped.
            enqueueWork(context, WidgetService.class, 189400, intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Will be called once the service was started.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this;

        locationHelper = new LocationDetector(this);
        weatherHelper = new WeatherFetcher(this);
        // The first timed widget update comes 30 minutes after the service is created.
        scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Manual refresh for a single widget address
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        try {
            Bundle data = intent.getExtras();
            // Only intents that carry the refresh key are handled; all others are ignored.
            if (data.containsKey("com.zalvinix.weather.forecast.channelWIDGET_REFRESH")) {

                // A serialized address in the extras is used first; the stored address is looked
                // up by id only when that extra is absent.
                Address address = (Address) data.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    addressId = data.getString("ADDRESS_ENTITY_ID");

                    address = WeatherUtils.getAddressById(context, addressId);
                }
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshWidget(address);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a bad cast of the serialized extra, is logged and ends this
            // work item.
            DebugLog.loge(e);
        }

    }

    @Override
    public boolean onStopCurrentWork() {
        // Returning true asks the job system to run the stopped work again; the pending timed
        // refresh is removed first.
        cancelRefresh();
        return true;
    }

    public void refreshWidget(Address address) {
        // Requests are dropped when there is no network or the screen is off, so widgets keep
        // their current data.
        if (!UtilsLib.isNetworkConnect(context)) {

            return;
        }
        if (address == null) {

            return;
        }
        DebugLog.logd("address_id: " + address.getFormatted_address());

        boolean interactive = true;
        PowerManager pm;
        // If the power service lookup fails, interactive stays true and the refresh goes ahead.
        try {
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                interactive = pm.isInteractive();
            } else {
                interactive = pm.isScreenOn();
            }
        } catch (Exception e) {
        }
        if (!interactive) {
            return;
        }

        // A current-location address with no coordinates triggers location detection;
        // LocationService is queued only when location permission is held.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationHelper.detectLocation(context);

            if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                Intent intent = new Intent(context, LocationService.class);
                LocationService.enqueueWork(context, intent);
            }
        } else {
            double latAddress = address.getGeometry().getLocation().getLat();
            double lngAddress = address.getGeometry().getLocation().getLng();
            // The key has the same "lat,lng" form the task uses to read the cache, for example
            // "40.7,-74.0".
            String key = latAddress + "," + lngAddress;
            // Only an earlier load of this same place is cancelled; other places load side by side.
            if (widgetTask != null && widgetTask.location.equals(key))
                widgetTask.cancel(true);
            widgetTask = new WidgetWeatherTask(this, key, latAddress, lngAddress);
            widgetTask.execute(new String[]{""});
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String resultMsg, String address) {
        // Only an earlier parse for this same place is cancelled, so each place's reply is saved.
        if (locationTask != null && String.valueOf(address).equals(locationTask.address)) {
            locationTask.cancel(true);
            locationTask = null;
        }
        locationTask = new LocationWeatherTask(requestType, this, resultMsg, address);
        locationTask.execute(new String[]{""});

        // Widgets are updated at once from what is already stored, and again once the parse task
        // has saved the new data.
        WeatherUtils.updateAllWidgets(context);
    }

    private LocationNetwork parseLocation(String response) {
        try {
            Gson gson = new Gson();
            // The text is parsed into a JsonObject first and then mapped to LocationNetwork;
            // malformed text or any mapping failure returns null.
            return gson.fromJson(gson.fromJson(response, JsonObject.class), new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String responseString) {
        // When a weather request fails, widgets fall back to cached data for the key returned in
        // the response string (the place that fetch was for); only an earlier fallback for the
        // same place is cancelled.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (cacheTask != null && cacheTask.location.equals(responseString))
                cacheTask.cancel(true);
            cacheTask = new WidgetCacheTask(this, responseString);
            cacheTask.execute(new String[]{""});
        }
    }

    @Override
    public void onDestroy() {
        try {
            cancelRefresh();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        super.onDestroy();
    }


    private class WidgetWeatherTask extends AsyncTask<Object, Void, WeatherEntity> {
        private Context context;
        private double latitude;
        private double longitude;
        private String location;

        public WidgetWeatherTask(Context context, String key, double latitude, double longitude) {
            this.context = context;
            location = key;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(Object... params) {
            return loadCachedWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onCachedWeatherLoaded(result);
        }

        protected WeatherEntity loadCachedWeather(String... data) {
            return ApplicationModules.getInstants().getWeatherData(context, location);
        }

        protected void onCachedWeatherLoaded(WeatherEntity result) {
            // A latitude or longitude of exactly zero ends the task with no widget update and no
            // fetch.
            if (latitude == 0 || longitude == 0) {
                return;
            }
            // Data younger than 30 minutes (1800000 ms) is used as it is: the place's refresh
            // state is cleared and widgets redraw one second later.
            if (result != null && System.currentTimeMillis() - result.getUpdatedTime() < AlarmManager.INTERVAL_HALF_HOUR) {
                WidgetPrefs.clearRefreshState(WeatherUtils.buildLocationKey(latitude, longitude));
                // Created in onPostExecute, which runs on the main thread, so the delayed redraw
                // runs there too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateAllWidgets(WidgetService.this.context);
                    }
                },1000);
                return;
            } else {
                // A fetcher of its own per place, so each reply is saved under its own place.
                weatherHelper = new WeatherFetcher(WidgetService.this);
                // The city name is set to the same "lat,lng" text as the cache key; the shared
                // weatherHelper field is replaced on every fetch.
                weatherHelper.setCityName(latitude + "," + longitude);
                weatherHelper.fetchCurrentWeatherCached(latitude, longitude, 0);
            }
        }
    }

    /**
     * Used after a failed weather fetch to show whatever is stored for that place.
     */
    private class WidgetCacheTask extends AsyncTask<Object, Void, WeatherEntity> {
        private Context context;
        private String location;

        public WidgetCacheTask(Context context, String location) {
            this.context = context;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(Object... params) {
            return loadCachedWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onCachedWeatherLoaded(result);
        }

        protected WeatherEntity loadCachedWeather(String... data) {
            return ApplicationModules.getInstants().getWeatherData(context, location);
        }

        protected void onCachedWeatherLoaded(WeatherEntity result) {
            if (result == null) {
                // With nothing stored, the place is marked pending; LocationWeatherTask removes
                // the mark once data for it is saved.
                WidgetPrefs.pendingAddressIds.add(location);
            }
            // The refresh state is cleared whether or not cached data exists, so widgets stop
            // waiting on this place.
            WidgetPrefs.clearRefreshState(location);
            WeatherUtils.updateAllWidgets(WidgetService.this.context);
        }
    }

    public void cancelRefresh() {
        if (handler != null) {
            handler.removeMessages(refreshMessageWhat);
        }
    }

    public void scheduleRefresh(long interval) {
        if (handler == null) {
            handler = new Handler(this);
        }
        // Removing the old message first keeps at most one refresh pending, so a second call moves
        // the timer instead of adding another update.
        handler.removeMessages(refreshMessageWhat);
        Message msg = new Message();
        msg.what = refreshMessageWhat;
        handler.sendMessageDelayed(msg, interval);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == refreshMessageWhat) {
            // Each tick redraws all widgets and schedules the next one 30 minutes later, so the
            // loop runs until cancelRefresh.
            WeatherUtils.updateAllWidgets(context);
            if (context != null) {
                scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);
            }
        }

        // Returning false lets the Handler go on to its own handleMessage, which does nothing by
        // default.
        return false;
    }

    /**
     * Handles one fetch reply off the main thread according to its request type, then redraws
     * widgets on the main thread.
     */
    private class LocationWeatherTask extends AsyncTask<Object, Void, Boolean> {
        private RequestType requestType;
        private String response;
        private WeatherEntity weather = null;
        private String address;
        private Context context;

        @Override
        protected Boolean doInBackground(Object... params) {
            return requestWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRequestResult(result);
        }

        LocationWeatherTask(RequestType requestType, Context context, String resultMsg, String address) {
            this.requestType = requestType;
            this.response = resultMsg;
            this.address = address;
            this.context = context;
        }

        protected Boolean requestWeather(String... data) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeatherEntity(response);
                if (weather != null) {
                    // Stamped with the parse time so the next cache check in WidgetWeatherTask
                    // sees it as fresh for 30 minutes.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (address != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetService.this.context, address, weather);
                    }
                    // The refresh state and pending mark are cleared only when parsing succeeded;
                    // a failed parse leaves both as they were.
                    WidgetPrefs.clearRefreshState(address);
                    if (WidgetPrefs.pendingAddressIds.contains(address))
                        WidgetPrefs.pendingAddressIds.remove(address);
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // A null or partial IP lookup result makes the address building in the try block
                // throw.
                LocationNetwork location = parseLocation(response);
                Address currentAddress = new Address();
                currentAddress.isCurrentAddress = true;
                try {
                    currentAddress.setFormatted_address(location.getCity() + "," + location.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));

                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    // If building fails before the geometry is set, the address keeps only this
                    // resource caption with no geometry. Because isCurrentAddress is true,
                    // refreshWidget then takes the location-detection path.
                    currentAddress.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // Runs on this task's background thread and starts the same network, screen and
                // location checks as a manual refresh.
                refreshWidget(currentAddress);
            }
            return true;
        }

        protected void onRequestResult(Boolean result) {
            // Redraws after either kind of reply, including one whose parse failed.
            WeatherUtils.updateAllWidgets(context);
        }
    }
}
