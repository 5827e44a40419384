/*
 * Shows a daily weather notification for a scheduled hour, at most once per date and hour.
 * onHandleIntent compares the HOUR_OF_DAY extra with the clock and a stored date-hour flag, then
 * calls fetchWeatherIfNeeded. That method picks an address, loads cached weather and posts it at
 * once. When the cache is missing or older than 15 minutes and the network is up, WeatherFetcher
 * requests fresh data. onSuccess hands the response to WeatherLoadTask, which parses and saves it
 * and posts the notification again. The address, weatherData and formattedAddress fields carry
 * state between these steps.
 */
package com.zalvinix.weather.forecast.channel.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.reflect.TypeToken;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.Preference;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.Currently;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.network.FetchListener;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.network.WeatherFetcher;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, FetchListener {

    /**
     * Replaced, first by null, at the start of each fetchWeatherIfNeeded call. WeatherLoadTask
     * later reads it to build the key under which new data is saved.
     */
    private Address address = new Address();
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * At most one parse task is kept; onSuccess cancels the previous one before replacing it.
     */
    private WeatherLoadTask weatherTask;
    /**
     * Set from the cache and replaced only by a successful parse. showWeatherNotification posts
     * nothing while it is null.
     */
    private WeatherEntity weatherData;
    /**
     * Used as the notification title. It is assigned only when the chosen address has a location.
     */
    private String formattedAddress;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            Bundle bundleBroadCast = intent.getExtras();
            // Intents without HOUR_OF_DAY are ignored.
            if (bundleBroadCast != null && bundleBroadCast.containsKey("HOUR_OF_DAY")) {
                int hour = bundleBroadCast.getInt("HOUR_OF_DAY");
                // The current hour and minute are read by formatting the current time with HH and
                // mm and parsing the digits, so 07:03 gives 7 and 3.
                int hourNow = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
                int minuteNow = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
                DebugLog.loge("hour: " + hour);
                DebugLog.loge("currentHour: " + hourNow);
                DebugLog.loge("currentMinutes: " + minuteNow);
                // The flag is the dd/MM/yyyy date, a space and the scheduled hour, so each hour of
                // each day has its own value.
                String alarmDailyNotification = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;
                // This fires only in minutes 0 to 5 of the scheduled hour, and only once per date
                // and hour. The flag is written before fetching, so a second trigger in the same
                // window is skipped even if the fetch yields nothing.
                if (hour == hourNow && minuteNow <= 5 && !SharedPreference.getString(this, "com.zalvinix.weather.forecast.channel.DAILY_NOTIFICATION_FLAG", "").equals(alarmDailyNotification)) {
                    SharedPreference.setString(this, "com.zalvinix.weather.forecast.channel.DAILY_NOTIFICATION_FLAG", alarmDailyNotification);
                    fetchWeatherIfNeeded();
                }
            }
        }


    }


    /**
     * Builds and posts notification 1100 from weatherData and formattedAddress. It is called with
     * cached data and again after a fresh parse; the same id makes each post replace the last.
     */
    private void showWeatherNotification() {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (weatherData != null) {
            Currently currently = weatherData.getCurrently();
            // The stored temperature is treated as Fahrenheit: 68 becomes 20 °C. The raw °F value
            // replaces it when the preference string parses as true.
            String summary = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "\u00B0C (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            if (Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                summary = Math.round(currently.getTemperature()) + "\u00B0F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            }
            int resID = WeatherUtils.getWeatherIconResource(currently.getIcon());

            Notification.Builder notification;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android O and later, every channel except the fixed one is deleted. That channel
            // is then created with low importance and formattedAddress as its visible name. A
            // failure while deleting is printed and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = formattedAddress;
                CharSequence description = formattedAddress;
                try {
                    List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                    for (NotificationChannel channel : channels) {
                        String id = channel.getId();
                        if (!"com.zalvinix.weather.forecast.channel_Notification_weather_59".equals(id)) {
                            notificationManager.deleteNotificationChannel(id);
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                NotificationChannel mChannel = new NotificationChannel("com.zalvinix.weather.forecast.channel_Notification_weather_59", description, NotificationManager.IMPORTANCE_LOW);
                notification = new Notification.Builder(this, "com.zalvinix.weather.forecast.channel_Notification_weather_59");
                notificationManager.createNotificationChannel(mChannel);
            } else {
                notification = new Notification.Builder(this);
            }

            PendingIntent notifyPendingIntent;
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
            // MainActivity, so only the newest one opens the app.
            notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notificationBuild = notification.setContentIntent(notifyPendingIntent)
                    .setContentTitle(formattedAddress)
                    .setContentText(summary)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(resID)
                    .build();
            // This fixed id is the same one fetchWeatherIfNeeded cancels when no address exists.
            notificationManager.notify(1100, notificationBuild);

        }
    }

    /**
     * Uses the saved current-location object when KEY_CURRENT_LOCATION is on, and otherwise the
     * first saved address. Either path can leave address null.
     */
    private void fetchWeatherIfNeeded() {
        address = null;
        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            Type typeAddress = new TypeToken<Address>() {
            }.getType();
            address = (Address) preferences.getObjectSPR("KEY_OBJECT_ADDRESS", typeAddress, this);
        } else {
            List<Address> addresses = Preference.getAddressList(this);
            if (addresses != null && addresses.size() != 0) {
                address = addresses.get(0);
            }
        }

        // With no address, the earlier daily notification is removed. An address lacking geometry
        // or location neither cancels nor posts.
        if (address == null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(1100);
        }


        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();

            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();

            // The cache key is latitude and longitude as Java prints doubles, joined by a comma.
            // WeatherLoadTask saves under the same form, so later runs find the data.
            String latlong = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weatherData = ApplicationModules.getInstants().getWeatherData(this, latlong);
            // Posts cached data right away. With no cached entry, weatherData is null and nothing
            // appears yet.
            showWeatherNotification();

            boolean isLoadNewWeather = false;
            // Data counts as fresh under 15 minutes: an update 10 minutes ago (600000 ms, below
            // 900000) skips the request. An update 20 minutes ago, or no cache at all, triggers
            // one.
            if (weatherData != null && System.currentTimeMillis() - weatherData.getUpdatedTime() < 15 * DateUtils.MINUTE_IN_MILLIS) {

                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            } else {
                isLoadNewWeather = true;
            }

            if (isLoadNewWeather) {
                // Without network nothing is requested, and the notification posted from cache, if
                // any, stays.
                if (WeatherUtils.isNetworkAvailable(this)) {
                    WeatherFetcher weatherFetcher = new WeatherFetcher(RequestType.NOTIFI_WEATHER, AlarmService.this);
                    weatherFetcher.fetchCurrentWeather(latitude, longitude, 0L);
                }
            }


        }

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String params) {
        // Only NOTIFI_WEATHER responses are handled. Cancelling the running task first keeps at
        // most one parse in flight.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherLoadTask(this, response);
            weatherTask.execute("");

        }
    }

    /**
     * Errors are ignored, leaving whatever notification was already posted from the cache.
     */
    @Override
    public void onError(RequestType requestType, int statusCode, String error) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * Parses the response off the main thread, stamps the update time, saves the result under the
     * address key, and then reposts the notification.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, Boolean> {
        String response;
        WeatherEntity weatherEntity = null;
        Context context;

        WeatherLoadTask(Context context, String response) {

            this.response = response;
            this.context = context;
        }


        @Override
        protected Boolean doInBackground(String... urls) {
            weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (weatherEntity != null) {
                // weatherData changes only when parsing succeeds, so a failed parse reposts the
                // previous data.
                weatherData = weatherEntity;
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Built exactly like the key in fetchWeatherIfNeeded. A save failure is
                        // printed, and the new data is still shown.
                        String latlong = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, latlong, weatherEntity);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }


                }

            }


            return true;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs after doInBackground and posts whatever weatherData holds at that point.
            showWeatherNotification();
        }

    }
}
