/*
 * First-run settings screen: onCreate asks for location permission, starts the news service when
 * enabled, and forwards straight to MainActivity when KEY_REMEMBER is already true. Otherwise the
 * toggles write into an in-memory Settings object, system time and date formats are detected, and
 * each resume starts location detection until an IP country response presets Fahrenheit and mph
 * units. Tapping Done writes the settings to preferences, schedules or cancels the notification
 * alarms, notifies the FeedbackConfig observers and opens MainActivity, so later launches take the
 * redirect.
 */
package com.zalvinix.weather.forecast.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.network.LocationDetector;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.format.AlarmScheduler;
import com.zalvinix.weather.forecast.channel.format.CountryCodes;
import com.zalvinix.weather.forecast.channel.format.DateFormatOptions;
import com.zalvinix.weather.forecast.channel.format.NotificationPermissionChecker;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.LocationNetwork;
import com.zalvinix.weather.forecast.channel.models.Precipitation;
import com.zalvinix.weather.forecast.channel.models.Settings;
import com.zalvinix.weather.forecast.channel.models.WindSpeed;
import com.zalvinix.weather.forecast.channel.news.WeatherNewsHelper;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Initial settings screen. It is skipped and the main screen is opened when the settings were already saved.
 */
public class SettingActivity extends BaseActivity {
    private TextView windSpeedText;
    private View windSpeedLayout;
    /**
     * Holds choices in memory only; toggle listeners, setDefaultTimeFormat and onSuccess change
     * it, and it is saved under KEY_SETTINGS and separate keys only when Done is tapped.
     */
    private Settings settings = new Settings();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Created in onCreate after the redirect check and read again when Done is tapped to decide
     * whether alarms may be scheduled.
     */
    private NotificationPermissionChecker notificationHelper;
    /**
     * Kept as a field so onActivityResult can uncheck it when lock-screen permission was not
     * granted.
     */
    private ToggleButton lockScreenToggle;

    /**
     * Also checked from onSuccess when the IP country is in the Fahrenheit list.
     */
    private ToggleButton temperatureToggle;
    /**
     * Checked by setDefaultTimeFormat when the system shows 12-hour time.
     */
    private ToggleButton timeFormatToggle;
    // Set once the IP country has preset the units, so a later resume keeps the user's choice
    private boolean unitsPreset = false;

    /**
     * Starts the news screen service only when its feature check passes; any exception is printed
     * and dropped so onCreate continues.
     */
    private void startNewsIfNeeded() {
        try {
            if (WeatherNewsHelper.isFeatureEnabled(this)) {
                WeatherNewsHelper.startScreenService(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        DebugLog.loge(UtilsLib.getInfoDevices(this));
        // Runtime permissions check
        try {
            // The permission request is not awaited; setup continues whether or not it is granted.
            if (!RuntimePermissions.checkAccessLocationPermission(getContext())) {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        } catch (Exception ex) {

        }

        // A missing key reads as true, so the first launch marks weather news as shown and then
        // stores false, making this branch run once.
        boolean isFirstAppInstalled = preferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED", getContext(), true);
        if (isFirstAppInstalled) {
            WeatherNewsHelper.markWeatherNewsShown(getContext());
            preferenceHelper.saveBooleanSPR("KEY_FIRST_APP_INSTALLED", false, getContext());
        }
        // Runs before the redirect check, so it happens on remembered launches as well.
        startNewsIfNeeded();

        // When remembered, MainActivity has already been started and this activity finished, so
        // none of the view setup below runs.
        boolean remembered = redirectIfRemembered();
        if (remembered) {
            return;
        }

        TextView tvDone = (TextView) findViewById(R.id.tvDone);
        notificationHelper = new NotificationPermissionChecker(getContext());

        temperatureToggle = (ToggleButton) findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = (ToggleButton) findViewById(R.id.tg_format_time_setting);

        lockScreenToggle = (ToggleButton) findViewById(R.id.tgLock_settings);

        windSpeedText = (TextView) findViewById(R.id.tv_wind_speed_format);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);
        final ToggleButton notificationToggle = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        final ToggleButton notificationOngoingToggle = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);

        

        // Must come after timeFormatToggle is found and before its listener is attached:
        // setChecked here fires no listener, which is why setDefaultTimeFormat also writes
        // settings.isTimeFormat12 itself.
        setDefaultTimeFormat();
        setDefaultDateFormat();

        // Shows the stored wind speed unit, falling back to Kmh when none is saved.
        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.valueOf(SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));

        assert temperatureToggle != null;
        // Each listener only changes the in-memory settings; nothing reaches preferences until
        // Done.
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });

        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box asks for lock-screen permission but still records true;
                // onActivityResult unchecks the toggle when permission is still missing, and this
                // listener then writes false.
                if (isChecked && !WeatherUtils.hasLockScreenPermission(SettingActivity.this)) {
                    WeatherUtils.requestLockScreenPermission(SettingActivity.this);
                }
                settings.isLockScreen = isChecked;
            }
        });

        notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });

        notificationOngoingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });

        // While app notifications are disabled both notification toggles ignore taps, so their
        // settings fields keep the values Settings starts with.
        if (notificationHelper.areNotificationsEnabled()) {
            notificationToggle.setClickable(true);
            notificationOngoingToggle.setClickable(true);
        } else {
            notificationToggle.setClickable(false);
            notificationOngoingToggle.setClickable(false);
        }


        windSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });




        assert tvDone != null;
        // Done opens MainActivity, then persists every choice; KEY_REMEMBER set to true is what
        // makes redirectIfRemembered skip this screen on later launches. Some values are stored as
        // strings of true or false and others as booleans, so readers must use the matching
        // getter.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                preferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getInstance());
                preferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "" + settings.isTimeFormat12, BaseActivity.getInstance());
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "" + settings.isTemperatureF, BaseActivity.getInstance());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "" + settings.isDailyNotification, getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
                // KEY_CURRENT_LOCATION is always stored as true here.
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());

                // Daily alarms are scheduled or cancelled only while system notifications are
                // allowed; otherwise a toast asks the user to enable them and the alarm state is
                // left as it was.
                if (notificationHelper.areNotificationsEnabled()) {
                    if (settings.isDailyNotification) {
                        AlarmScheduler.scheduleDailyAlarms(getContext());
                    } else {
                        AlarmScheduler.cancelDailyAlarms(getContext());
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // The ongoing notification follows the same rule as the daily alarms.
                if (notificationHelper.areNotificationsEnabled()) {
                    if (settings.isOngoingNotification) {
                        AlarmScheduler.startNotificationService(getContext());
                    } else {
                        AlarmScheduler.cancelOngoingNotification(getContext());
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                // Observers are told after all preferences above have been written.
                FeedbackConfig.settingsObserver.onSettingsChanged();
                FeedbackConfig.unitsObserver.onSettingsChanged();
                FeedbackConfig.formatObserver.onFormatChanged();
                // Finishing removes this screen once MainActivity has been started.
                SettingActivity.this.finish();
            }
        });




    }

    /**
     * Only ever switches to 12-hour time; a 24-hour system leaves the Settings default and the
     * toggle as they are. Any error is logged and ignored.
     */
    public void setDefaultTimeFormat() {
        try {
            java.text.DateFormat formatter = DateFormat.getTimeFormat(getApplicationContext());
            String currentTime = formatter.format(System.currentTimeMillis()).trim();
            // A space in the formatted time means an AM/PM marker, so the system uses 12-hour time
            if (currentTime.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + currentTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    private void showWindSpeedDialog() {
        List<String> windSpeedList = WindSpeed.getList(getContext());
        // The saved unit picks the preselected row, falling back to Mph; if the saved text matches
        // no WindSpeed value, the first row is preselected.
        String windSpeed = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
        int index = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeed.equals(WindSpeed.values()[i].toString())) {
                index = i;
            }
        }

        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedList)
                .itemsCallbackSingleChoice(index, (materialDialog, view, position, charSequence) -> {
                    // Rows 0 to 4 are mapped by hand to Mph, Kmh, Ms, Knot and Fts, so
                    // WindSpeed.getList must list units in that order. Unlike the toggles, the
                    // choice is saved to preferences at once, before Done.
                    if (position == 0) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Mph));
                    } else if (position == 1) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Kmh));
                    } else if (position == 2) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Ms));
                    } else if (position == 3) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Knot));
                    } else if (position == 4) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Fts));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * Formats the current time with the system date pattern, or with the medium date format when
     * none is set. It then tries each pattern in DateFormatOptions.dateFormats and stores the
     * first whose output is identical under DATE_FORMAT. With no match the stored value stays
     * unchanged; errors are logged.
     */
    public void setDefaultDateFormat() {
        try {
            String datePattern = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            String currentTime;
            java.text.DateFormat formatter;
            if (TextUtils.isEmpty(datePattern)) {
                formatter = DateFormat.getMediumDateFormat(getApplicationContext());
            } else {
                formatter = new SimpleDateFormat(datePattern);
            }

            // The date order is only logged and takes no part in the match.
            char[] chars = DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());
            for (int j = 0; j < chars.length; j++) {
                DebugLog.loge("chars:\n" + chars[j]);

            }
            currentTime = formatter.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentTime);
            // Store the first known pattern that formats today's date like the system does
            for (int i = 0; i < DateFormatOptions.dateFormats.length; i++) {
                String date = UtilsLib.getDateTime(System.currentTimeMillis(), DateFormatOptions.dateFormats[i]).trim();
                if (date.equals(currentTime)) {
                    SharedPreference.setString(SettingActivity.this, "DATE_FORMAT", DateFormatOptions.dateFormats[i]);
                    DebugLog.loge("Date pattern: " + DateFormatOptions.dateFormats[i]);
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Reads KEY_REMEMBER as text: only a case-insensitive true parses as true, so a missing or
     * other value shows this screen and loads default settings.
     */
    public boolean redirectIfRemembered() {
        boolean remember = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (remember) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getExtras() != null) {
                // A widget launch passes its location on to MainActivity together with
                // KEY_HAS_WIDGET set to true.
                if (getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                    intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                    intent.putExtra("KEY_HAS_WIDGET", true);
                }
            }
            // With the no-animation flag and a zero transition, the switch to MainActivity has no
            // visible animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            SettingActivity.this.finish();
        } else {
            WeatherUtils.initDefaultSettings(getContext());
        }
        return remember;
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String status) {
        super.onSuccess(requestType, response, status);
        // Only the IP location response is handled, and only when its text contains country_code
        // before it is parsed.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (response.contains("country_code")) {
                try {
                    Gson gson = new Gson();
                    JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                    Type listType = new TypeToken<LocationNetwork>() {
                    }.getType();
                    LocationNetwork locationNetwork = gson.fromJson(jsonObject, listType);
                    String countryCode = locationNetwork.country_code;
                    // Set before the country lists are checked, so any response that parses stops
                    // further detection on resume, even when the country matches neither list.
                    unitsPreset = true;
                    // Fahrenheit countries switch the toggle on; others leave the current
                    // temperature choice as it is.
                    for (int i = 0; i < CountryCodes.fahrenheitCountryCodes.length; i++) {
                        if (CountryCodes.fahrenheitCountryCodes[i].equals(countryCode)) {
                            settings.isTemperatureF = true;
                            temperatureToggle.setChecked(true);
                            break;
                        }
                    }
                    // Mph countries also get inches for precipitation, and both units are written
                    // to preferences right away.
                    for (int i = 0; i < CountryCodes.mphCountryCodes.length; i++) {
                        if (CountryCodes.mphCountryCodes[i].equals(countryCode)) {
                            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                            SharedPreference.setString(getContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Mph));
                            break;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Detection runs again on each resume until an IP response has preset the units.
        if (unitsPreset) return;
        LocationDetector locationDetector = new LocationDetector(this);
        locationDetector.detectLocation(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1102 the lock-screen toggle is unchecked if permission is still
        // missing, which through its listener sets settings.isLockScreen to false; super then
        // passes the result to fragments.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasLockScreenPermission(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the base back-key handling, then finishes this screen.
     */
    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        finish();
    }
}
