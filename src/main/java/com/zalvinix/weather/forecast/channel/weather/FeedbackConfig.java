/*
 * Holds static state and a small dispatch scheme shared across the app. Views put themselves into
 * the Listeners lists, and each Notifier is fixed to one change code and calls send. send walks
 * the header, forecast, alert, data and unitEvents lists and calls the method matching that code
 * on each view. Nothing is per-instance, so every screen sees the same lists and ad views, and
 * because ArrayList is unsynchronized, registering and notifying belong on one thread.
 */
package com.zalvinix.weather.forecast.channel.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zalvinix.weather.forecast.channel.weather.callbacks.alert.WeatherAlertView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.card.WeatherCardView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.data.WeatherDataView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.forecast.WeatherForecastView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.header.WeatherHeaderView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.map.WeatherMapView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.state.WeatherStateView;

import java.util.ArrayList;

/**
 * State shared by the screens: the ad views loaded once and shown on several screens, the views
 * registered for changes and the notifiers that tell them, the detail list types and the feedback
 * address.
 */
public class FeedbackConfig {
    public static final String feedbackEmail = "feedback@example.com";
    public static final String versionPrefix = "v";

    public static final String DETAIL_TYPE_HOURLY = "HOURLY";
    public static final String DETAIL_TYPE_DAILY = "DAILY";
    /**
     * Aliases of the two detail types: each pair holds the same string, so either name compares
     * equal.
     */
    public static final String hourlyListType = DETAIL_TYPE_HOURLY;
    public static final String dailyListType = DETAIL_TYPE_DAILY;

    public static int detailScreenCount;
    public static boolean lockScreenShown;

    /**
     * These static ad views start null and stay null until code elsewhere assigns them, so readers
     * must check for null.
     */
    public static AdView mBannerAds;
    public static AdView mLargeBannerAdsDialogQuitApp;
    public static AdView mLargeBannerAdsPage;
    public static AdView bannerAdView;
    public static InterstitialAd mGiftInterstitial;

    /**
     * send reads only header, forecast, alert, data and unitEvents; views in the other lists are
     * called only by whoever iterates those lists.
     */
    public static final Listeners<WeatherCardView> cardListeners = new Listeners<>();
    public static final Listeners<WeatherDataView> dataListeners = new Listeners<>();
    public static final Listeners<WeatherHeaderView> headerListeners = new Listeners<>();
    public static final Listeners<WeatherForecastView> forecastListeners = new Listeners<>();
    public static final Listeners<WeatherAlertView> alertListeners = new Listeners<>();
    public static final Listeners<WeatherMapView> mapListeners = new Listeners<>();
    public static final Listeners<WeatherCardView> themeEvents = new Listeners<>();
    public static final Listeners<WeatherDataView> unitEvents = new Listeners<>();
    public static final Listeners<WeatherStateView> settingsEvents = new Listeners<>();

    /**
     * Change codes are only compared for equality in send, so a new code just needs a value no
     * other code uses.
     */
    private static final int TEMPERATURE = 0;
    private static final int TIME_FORMAT = 1;
    private static final int DATE_FORMAT = 2;
    private static final int WIND_SPEED = 3;
    private static final int PRESSURE = 4;
    private static final int PRECIPITATION = 5;
    private static final int DISPLAY = 6;
    private static final int TIME_TICK = 7;

    /**
     * Some notifiers share a code. temperatureListener and unitsObserver both carry TEMPERATURE,
     * so onSettingsChanged on either one reaches the same views.
     */
    public static final Notifier temperatureListener = new Notifier(TEMPERATURE);
    public static final Notifier unitsObserver = new Notifier(TEMPERATURE);
    public static final Notifier dateTimeListener = new Notifier(DATE_FORMAT);
    public static final Notifier timeFormatListener = new Notifier(TIME_FORMAT);
    public static final Notifier formatObserver = new Notifier(TIME_FORMAT);
    public static final Notifier windSpeedListener = new Notifier(WIND_SPEED);
    public static final Notifier pressureListener = new Notifier(PRESSURE);
    public static final Notifier precipitationListener = new Notifier(PRECIPITATION);
    public static final Notifier backgroundListener = new Notifier(DISPLAY);
    public static final Notifier settingsObserver = new Notifier(DISPLAY);
    public static final Notifier timeTickHandler = new Notifier(TIME_TICK);

    /**
     * Views registered for one kind of change.
     */
    public static class Listeners<T> extends ArrayList<T> {
        /**
         * Duplicates are allowed, so a view added twice is called twice for each change.
         */
        public void addListener(T listener) {
            add(listener);
        }

        /**
         * Removes only the first equal entry, and does nothing if the view is not in the list.
         */
        public void removeListener(T listener) {
            remove(listener);
        }
    }

    /**
     * Tells the registered views that a setting has changed (onSettingsChanged: the setting this
     * notifier stands for), that the time format has changed, or that a minute has passed.
     */
    public static class Notifier {
        private final int change;

        Notifier(int change) {
            this.change = change;
        }

        public void onSettingsChanged() {
            send(change);
        }

        /**
         * Ignores this notifier's own code: any notifier sends TIME_FORMAT here, and
         * onFormatChanged below does the same.
         */
        public void onTimeFormatChanged() {
            send(TIME_FORMAT);
        }

        public void onFormatChanged() {
            send(TIME_FORMAT);
        }

        /**
         * TIME_TICK reaches only dataListeners, where it calls updateTimeText on each view.
         */
        public void onTimeTick() {
            send(TIME_TICK);
        }
    }

    /**
     * Each code reaches fixed methods. For example, TIME_FORMAT calls onTimeFormatChanged on every
     * header view and then updateTimeText on every unitEvents view, while TEMPERATURE touches
     * header views only. A view that adds or removes a listener from inside its callback changes
     * the list being walked, and the for-each then throws ConcurrentModificationException.
     */
    private static void send(int change) {
        for (WeatherHeaderView view : headerListeners) {
            if (change == TEMPERATURE) view.onTemperatureUnitChanged();
            if (change == TIME_FORMAT) view.onTimeFormatChanged();
            if (change == DATE_FORMAT) view.onDateFormatChanged();
        }
        for (WeatherForecastView view : forecastListeners) {
            if (change == WIND_SPEED) view.refreshWindSpeed();
            if (change == PRESSURE) view.updatePressureUnit();
            if (change == PRECIPITATION) view.updatePrecipitationUnit();
        }
        for (WeatherAlertView view : alertListeners) {
            if (change == DISPLAY) view.onDisplaySettingChanged();
        }
        for (WeatherDataView view : dataListeners) {
            if (change == TIME_TICK) view.updateTimeText();
        }
        for (WeatherDataView view : unitEvents) {
            if (change == TIME_FORMAT) view.updateTimeText();
        }
    }
}
