/*
 * Supplies a common base for the weather screens: in onCreate() each instance builds a
 * WeatherController around itself and joins the six listener lists kept in FeedbackConfig, and
 * onDestroy() takes it off them again. Every callback from the implemented listener interfaces,
 * the Volley error hook and the FetchListener results are empty here, so subclasses override only
 * the events they need. Its helpers read display preferences through PreferenceHelper with the
 * context from getContext(), which is the BaseActivity instance rather than the attached host.
 * showToast() posts a long toast on the current MainActivity.
 */
package com.zalvinix.weather.forecast.channel.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.activities.BaseActivity;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.network.FetchListener;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.zalvinix.weather.forecast.channel.weather.callbacks.alert.WeatherAlertView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.card.WeatherCardView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.data.WeatherDataView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.forecast.WeatherForecastView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.header.WeatherHeaderView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.map.WeatherMapView;
import com.zalvinix.weather.forecast.channel.weather.controller.WeatherController;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, FetchListener, WeatherHeaderView, WeatherCardView, WeatherAlertView, WeatherForecastView, WeatherDataView,
        WeatherMapView {
    /**
     * Set by the constructor; subclasses call setHomeBackground() on it when their list turns out
     * empty.
     */
    public MainActivity activity;
    /**
     * Built in onCreate() with this fragment passed in.
     */
    private WeatherController weatherController;

    public BaseWeatherFragment() {
        // The activity is captured once at construction, so it refers to whatever
        // MainActivity.getInstanceOrNull() held at that moment.
        this.activity = MainActivity.getInstanceOrNull();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void onTimeFormatChanged() {
    }

    @Override
    public void onDateFormatChanged() {
    }

    @Override
    public void onCurrentLocationChanged() {
    }

    @Override
    public void onWeatherDataUpdated() {

    }

    @Override
    public void onDisplaySettingChanged() {
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weatherController = new WeatherController(this);
        // Register for the shared weather events; all are released again in onDestroy()
        FeedbackConfig.cardListeners.add(this);
        FeedbackConfig.alertListeners.add(this);
        FeedbackConfig.headerListeners.add(this);
        FeedbackConfig.forecastListeners.add(this);
        FeedbackConfig.dataListeners.add(this);
        FeedbackConfig.mapListeners.add(this);
    }

    @Override
    public void onLocationAdded() {

    }

    @Override
    public void onLocationRemoved() {
    }

    @Override
    public void onVisible() {
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void updateTimeText() {
    }

    @Override
    public void refreshWindSpeed() {
    }

    @Override
    public void updatePressureUnit() {
    }

    @Override
    public void updatePrecipitationUnit() {
    }

    @Override
    public void onDestroy() {
        // Each add in onCreate() needs a matching remove here; a static list left holding this
        // fragment would keep calling into a destroyed instance and keep it from being collected.
        FeedbackConfig.cardListeners.remove(this);
        FeedbackConfig.alertListeners.remove(this);
        FeedbackConfig.headerListeners.remove(this);
        FeedbackConfig.forecastListeners.remove(this);
        FeedbackConfig.dataListeners.remove(this);
        FeedbackConfig.mapListeners.remove(this);
        super.onDestroy();
    }

    // The context always comes from the app's current activity instance
    @Override
    public Context getContext() {
        // Because Fragment.getContext() is overridden, every caller here and in subclasses,
        // including the preference reads and the AppCompatActivity casts, gets
        // BaseActivity.getInstance() whether or not the fragment is attached.
        return BaseActivity.getInstance();
    }

    public boolean isTimeFormat12h() {
        // The time format is stored as a string, and parseBoolean is true only for "true" in any
        // case, so null or any other stored value means 24-hour.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isBackgroundHidden() {
        // Unlike the two string-backed flags, this one is read as a stored boolean.
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getContext());
    }

    /**
     * Uses the same string-to-boolean rule as isTimeFormat12h(): only "true" in any case selects
     * Fahrenheit.
     */
    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public void showToast(String msg) {
        // Concatenating with "" turns a null msg into the text "null", so makeText never receives
        // null.
        Toast.makeText(MainActivity.getInstanceOrNull(), "" + msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(RequestType type, String response, String tag) {
    }

    @Override
    public void onError(RequestType type, int code, String message) {
    }
}
