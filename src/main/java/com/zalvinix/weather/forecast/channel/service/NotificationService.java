/*
 * Keeps a single ongoing temperature notification in step with the first saved address. An
 * incoming intent runs refreshWeather, which picks the address and starts CachedWeatherTask. That
 * task loads stored weather into the shared weather field in the background, then shows it on the
 * main thread and, when the data is stale or missing, asks WeatherFetcher for new data with this
 * service as listener. onSuccess hands the reply to WeatherFetchTask, which parses it into the
 * same weather field, shows it again and stores it under the same "lat,lng" key the cache lookup
 * used. showNotification reads only the weather and formattedAddress fields and changes nothing
 * while weather is null.
 */
package com.zalvinix.weather.forecast.channel.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.network.FetchListener;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.network.WeatherFetcher;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.Currently;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

/**
 * Background service that shows one ongoing notification (id 1122) with the current temperature
 * for the first saved address, built from cached weather data or, when that is older than 15
 * minutes, from a fresh fetch.
 */
public class NotificationService extends IntentService implements Response.ErrorListener, FetchListener {
    /**
     * Kept so that a newer reply cancels and replaces the parse task started for an earlier one.
     */
    private WeatherFetchTask weatherTask;

    /**
     * Shared by both tasks and showNotification; it is written on background threads and read when
     * the notification is built.
     */
    private WeatherEntity weather;
    private Address address = new Address();
    /**
     * Used as the notification's address text and, on Android O and later, as the channel name;
     * refreshWeather sets it before any task starts.
     */
    private String formattedAddress;
    private volatile boolean loading = false;

    private PreferenceHelper preferences = new PreferenceHelper();

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        refreshWeather();
    }

    public void refreshWeather() {
        // Cleared first, so a null or empty address list leaves it null and the notification is
        // removed rather than left showing an old place.
        address = null;
        List<Address> listAddress = ApplicationModules.getAddressList(this);
        if (listAddress != null) {
            if (!listAddress.isEmpty()) {
                address = listAddress.get(0);
            }
        }
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }
        // An address without geometry or location passes these checks with no effect: nothing is
        // cancelled and no task starts.
        if (address != null) {
            if (address.getGeometry() != null) {
                if (address.getGeometry().getLocation() != null) {
                    formattedAddress = address.getFormatted_address();
                    double latitude = address.getGeometry().getLocation().getLat();
                    double longitude = address.getGeometry().getLocation().getLng();

                    synchronized (this) {
                        // The key uses Java's double-to-string form, so latitude 48.85 and
                        // longitude 2.35 give "48.85,2.35"; WeatherFetchTask builds the same form
                        // when saving fresh data.
                        String key = latitude + "," + longitude;
                        new CachedWeatherTask(this, key, latitude, longitude).execute(new String[]{""});
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        boolean enabled;
        // The on/off preference is checked on every call, so switching it off removes the
        // notification the next time data arrives.
        enabled = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", NotificationService.this);
        if (!enabled) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }
        if (weather == null) {
            return;
        }

        Currently current = weather.getCurrently();

        int temperature;
        String temperatureString;
        // The unit is stored as a string; only "true", in any letter case, selects Fahrenheit, and
        // any other or missing value gives Celsius.
        boolean isF= Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", NotificationService.this));
        if (isF) {
            // The source temperature is in Fahrenheit, so here it is only rounded; 71.6 becomes
            // 72.
            temperature = (int) Math.round(current.getTemperature());
            temperatureString = temperature + "°F (" + WeatherUtils.translateSummary(current.getSummary(),NotificationService.this) + ")";

            // Negative values map to a separate range of icon levels
            if (-130 <= temperature && temperature <= -1) {
                // For example, -1 becomes icon level 141 and -130 becomes 270, above every reading
                // up to 140; readings below -130 stay negative.
                temperature = 140 - temperature;
            }
            
        } else {
            // Converted from the Fahrenheit source before rounding, so 50°F gives 10°C.
            temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature()));
            temperatureString = temperature + "°C (" + WeatherUtils.translateSummary(current.getSummary(),NotificationService.this) + ")";

            if (-60 <= temperature && temperature <= -1) {
                // -10°C becomes level 70 and -60 becomes 120, above every reading up to 60; colder
                // readings stay negative.
                temperature = 60 - temperature;
            }
        }
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification starts MainActivity in a new task and clears any activities
        // above an existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = null;

        // Android O and later need a channel. This one is named after the current address and
        // created at low importance, which shows without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = formattedAddress;
            Log.d("ChannelID", "com.zalvinix.weather.forecast.channel_Notification_weather_59");

            try {
                // Remove every channel other than the current one
                for (android.app.NotificationChannel chan : notificationManager.getNotificationChannels()) {
                    if (!"com.zalvinix.weather.forecast.channel_Notification_weather_59".equals(chan.getId())) {
                        notificationManager.deleteNotificationChannel(chan.getId());
                    }
                }
            }catch (Exception e){
                // A failure while listing or deleting channels is only printed; the channel below
                // is still created.
                ThrowableExtension.printStackTrace(e);
            }


            int importance = NotificationManager.IMPORTANCE_LOW;
            android.app.NotificationChannel mChannel = new android.app.NotificationChannel("com.zalvinix.weather.forecast.channel_Notification_weather_59", name, importance);
            builder = new Notification.Builder(this, "com.zalvinix.weather.forecast.channel_Notification_weather_59");
            // Runs on every call; with an id that already exists, the system keeps a single
            // channel and updates its name.
            notificationManager.createNotificationChannel(mChannel);
        } else {
            builder = new Notification.Builder(this);
        }


        if (isF) {
            // The level computed above picks which image of the unit's level-list drawable appears
            // in the status bar.
            builder.setSmallIcon(R.drawable.temp_image_f, temperature);
        } else {
            builder.setSmallIcon(R.drawable.temp_image_c, temperature);
        }
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        builder.setContent(contentView);
        builder.setOngoing(true);

        /* Set time */
        String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        // The preference is read each time; the 12-hour pattern adds the AM/PM marker, giving
        // "02:30 PM" instead of "14:30".
        if (use12HourFormat()) {
            time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
        }

        int icon = WeatherUtils.getWeatherIconResource(current.getSummary(),current.getIcon());

        /* Update information of weather for notification */
        contentView.setTextViewText(R.id.tv_temperature_second, temperatureString);
        contentView.setTextViewText(R.id.tv_address_second, formattedAddress);
        contentView.setImageViewResource(R.id.iv_large_weather, icon);
        contentView.setImageViewResource(R.id.iv_small_weather, icon);
        contentView.setTextViewText(R.id.tv_time_system, time);

        
        Notification notification = builder.build();
        // Assigning replaces every flag the builder set (auto-cancel among them), so the ongoing
        // flag is given again beside FLAG_NO_CLEAR.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Posting again under the same id replaces the earlier notification instead of adding a
        // second one.
        notificationManager.notify(1122, notification);
    }

    public boolean use12HourFormat() {
        // Follows the same string rule as the unit preference: only "true" selects 12-hour time.
        return Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", NotificationService.this));
    }

    @Override
    public void onSuccess(RequestType requestType, String resultMsg, String address) {
        // Only replies to the notification request are parsed; any parse still held from an
        // earlier reply is cancelled and replaced.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, resultMsg);
            weatherTask.execute(new String[]{""});
        }
        loading = false;
    }

    @Override
    public void onErrorResponse(VolleyError requestError) {
        loading = false;
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String responseString) {
        loading = false;
    }

    /**
     * Loads the stored weather for one place off the main thread, then decides on the main thread
     * whether a fetch is needed.
     */
    private class CachedWeatherTask extends AsyncTask<Object, Void, WeatherEntity> {
        private Context context;
        private String key;
        double latitude, longitude;

        public CachedWeatherTask(Context context, String key, double latitude, double longitude) {
            this.context = context;
            this.key = key;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(Object... params) {
            return loadCachedWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onCachedWeatherLoaded(result);
        }

        protected WeatherEntity loadCachedWeather(Object... params) {
            // Besides returning the data, this sets the service's shared weather field, which
            // showNotification reads.
            weather = ApplicationModules.getInstants().getWeatherData(context, key);
            return weather;
        }

        protected void onCachedWeatherLoaded(WeatherEntity result) {
            if (result != null) {
                // Cached data is shown at once, even when stale, before any fetch starts.
                showNotification();
                // Cached data newer than 15 minutes (900000 ms) is used as it is; older or missing
                // data is fetched anew, and the fetch shows the notification again.
                if (System.currentTimeMillis() - result.getUpdatedTime() < AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // Reached when there is no cached data or it is stale; the reply comes back through
            // this service's listener methods.
            new WeatherFetcher(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).fetchCurrentWeather(latitude, longitude, 0L);
        }
    }

    /**
     * Parses a fetch reply, shows it and stores it; the Boolean result is not used for anything.
     */
    private class WeatherFetchTask extends AsyncTask<Object, Void, Boolean> {
        private String response;
        private Context context;

        @Override
        protected Boolean doInBackground(Object... params) {
            return fetchWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFetchResult(result);
        }

        WeatherFetchTask(Context context, String resultMsg) {
            this.response = resultMsg;
            this.context = context;
        }

        protected Boolean fetchWeather(String... data) {
            weather = WeatherUtils.parseWeatherEntity(response);
            // Runs before the null check, so a failed parse leaves weather null and
            // showNotification returns without changing the notification.
            showNotification();
            if (weather != null) {
                // Stamping the fetch time makes the next cache check treat this data as fresh for
                // 15 minutes.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Uses the same key form as refreshWeather; if the address has no geometry
                        // this throws and is only printed, so the data is shown but not stored.
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, key, weather);
                    }catch (Exception e){
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
            return true;
        }

        protected void onFetchResult(Boolean result) {

        }
    }
}
