/*
 * Dialog fragment that lets the user pick the temperature scale, 12/24-hour time, date format, and
 * wind speed, pressure and precipitation units. onCreateView inflates the layout and wires views
 * and handlers in findViews, then loadPreferences copies stored values into the working fields and
 * shows them. onResume sizes the window and reloads those values. Each row opens a single-choice
 * MaterialDialog whose callback updates one field and its label. Done runs saveSettings, which
 * persists every field, notifies the matching FeedbackConfig listeners, may restart the
 * notification service, and closes through the activity's back action.
 */
package com.zalvinix.weather.forecast.channel.custom;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalvinix.weather.forecast.channel.FeatureFlags;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.format.AdHelper;
import com.zalvinix.weather.forecast.channel.format.AlarmScheduler;
import com.zalvinix.weather.forecast.channel.format.DateFormatOptions;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.Precipitation;
import com.zalvinix.weather.forecast.channel.models.Pressure;
import com.zalvinix.weather.forecast.channel.models.WindSpeed;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A dialog fragment for choosing temperature, time, date and unit formats.
 * Use the {@link UnitSettingsDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UnitSettingsDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Working copies of the settings; they change as the user picks and are persisted only by
     * saveSettings.
     */
    boolean fahrenheit = false;
    boolean timeFormat12h = false;
    /**
     * An empty string and "SYSTEM_DATE_FORMAT" both mean the system date format; any other value
     * is a pattern from DateFormatOptions.dateFormats.
     */
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";
    private View rootView;
    private Context context;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private TextView dateFormatText;
    private TextView pressureFormatText;
    private TextView precipitationFormatText;
    private TextView distanceFormatText;
    private TextView precipitationText;
    private View distanceFormatRow;
    private View pressureFormatRow;
    private View precipitationFormatRow;
    private View dateFormatRow;
    private View doneButton;

    /**
     * Picker labels, built on the first open of each unit dialog and reused afterwards.
     */
    private List<String> windSpeedUnits;
    private List<String> pressureUnits;
    private List<String> precipitationUnitList;

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of this dialog.
     */
    public static UnitSettingsDialog newInstance() {
        // An empty Bundle is attached so getArguments() returns non-null.
        Bundle args = new Bundle();
        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Context is taken before super.onCreate so it is set before any later lifecycle call uses it.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findViews must run before loadPreferences, which writes into the views it looks up.
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        findViews();
        loadPreferences();
        // Must be requested before the dialog's content is shown; done here, the dialog is drawn
        // without a title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void findViews() {
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format);
        dateFormatText = (TextView) rootView.findViewById(R.id.tv_date_format);
        pressureFormatText = (TextView) rootView.findViewById(R.id.tv_pressure_format);
        precipitationFormatText = (TextView) rootView.findViewById(R.id.tv_precipitation_format);
        precipitationText = (TextView) rootView.findViewById(R.id.tv_precipitation);
        distanceFormatText = (TextView) rootView.findViewById(R.id.tv_distance_format);
        distanceFormatRow = rootView.findViewById(R.id.rl_distance_format);
        pressureFormatRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationFormatRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateFormatRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);
        dateFormatRow.setOnClickListener(this);
        distanceFormatRow.setOnClickListener(this);
        pressureFormatRow.setOnClickListener(this);
        precipitationFormatRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        // The toggles only update the in-memory flags; nothing is stored until Done is pressed.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            fahrenheit = isChecked;
        });
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            timeFormat12h = isChecked;
        });

        // The precipitation label reuses the details string with every colon removed, e.g.
        // "Precipitation:" becomes "Precipitation".
        precipitationText.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
        // A banner is attached only when the feature flag is on and a banner ad object already
        // exists.
        if (FeatureFlags.bannerAdsEnabled&&FeedbackConfig.mBannerAds!=null) {
            LinearLayout adContainerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_dialog);
            AdHelper.attachAdView(adContainerLayout,FeedbackConfig.mBannerAds);
        }
    }

    private void loadPreferences() {
        // Boolean.parseBoolean returns false for null or any text other than "true" (ignoring
        // case), so a missing key means Celsius and 24-hour time.
        timeFormat12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // Defaults used when nothing is stored are km/h, mbar and mm.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        // If the state changes, setChecked fires the listeners set in findViews, which store the
        // same value again.
        timeFormatToggle.setChecked(timeFormat12h);
        temperatureToggle.setChecked(fahrenheit);
        // An empty or system format shows the system label; otherwise the current date is
        // formatted with the stored pattern as a sample.
        dateFormatText.setText((!dateFormat.isEmpty() && !dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) ? UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat) : context.getString(R.string.lbl_system));
        // valueOf needs the stored text to match a constant name exactly, otherwise it throws
        // IllegalArgumentException.
        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationFormatText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies the current window attributes and changes only size and gravity, so the dialog
        // spans the screen width and wraps its content height.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);

        // Reloading here resets the fields to the stored values, so picks not yet saved are
        // replaced whenever the dialog resumes.
        loadPreferences();
    }

    private void saveSettings() {
        // Each value is written before the matching FeedbackConfig listener is told, so a listener
        // that reads the store sees the new value.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), getActivity());
        WeatherUtils.notifySettingsChanged(getContext());
        FeedbackConfig.temperatureListener.onSettingsChanged();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(timeFormat12h), getActivity());
        WeatherUtils.notifySettingsChanged(getContext());
        FeedbackConfig.dateTimeListener.onTimeFormatChanged();
        // The ongoing notification service is restarted only when that option is stored as "true".
        if(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING",getActivity()))) {
            AlarmScheduler.startNotificationService(getActivity());
        }
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        FeedbackConfig.dateTimeListener.onSettingsChanged();
        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        FeedbackConfig.windSpeedListener.onSettingsChanged();
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        FeedbackConfig.pressureListener.onSettingsChanged();
        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        FeedbackConfig.precipitationListener.onSettingsChanged();
        // Closing goes through the host activity's back action rather than dismissing the fragment
        // directly.
        getActivity().onBackPressed();
    }

    private String getSystemDateSample() {

        // Reads the device's date pattern setting; when it is null or empty, the locale's medium
        // date format is used instead.
        String systemDateFormat = android.provider.Settings.System.getString(getContext().getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
        java.text.DateFormat formatter = TextUtils.isEmpty(systemDateFormat) ? DateFormat.getMediumDateFormat(getContext().getApplicationContext()) : new SimpleDateFormat(systemDateFormat);
        // Formats the current time as the sample shown beside the system entry.
        return formatter.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog() {
        List<String> dateFormatList = new ArrayList<>();
        // Position 0 is always the system entry, so pattern i from DateFormatOptions sits at
        // position i + 1. Each label shows the current date in that pattern, followed by the
        // pattern itself.
        dateFormatList.add(getSystemDateSample() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < DateFormatOptions.dateFormats.length; i++) {
            dateFormatList.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormatOptions.dateFormats[i]) + " (" + DateFormatOptions.dateFormats[i] + ")");
        }
        // Index stays 0 (system) when dateFormat is empty, the system marker, or an unknown
        // pattern. For example, if it equals dateFormats[2], the preselected row is 3.
        int index = 0;
        for (int i = 0; i < DateFormatOptions.dateFormats.length; i++) {
            if (dateFormat.equals(DateFormatOptions.dateFormats[i])) index = i + 1;
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(dateFormatList)
                .itemsCallbackSingleChoice(index, (dialog, view, which, text) -> {
                    // Row 0 stores the marker string instead of a pattern; any other row maps back
                    // to a pattern with which - 1.
                    if (which == 0) {
                        dateFormat = "SYSTEM_DATE_FORMAT";
                        dateFormatText.setText(getContext().getString(R.string.lbl_system));
                    } else {
                        dateFormat = DateFormatOptions.dateFormats[which - 1];
                        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
                    }
                    // Returning true accepts the chosen row.
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showWindSpeedDialog() {
        // Labels come from WindSpeed.getList and are cached in the field after the first call.
        if (windSpeedUnits == null)
            windSpeedUnits = WindSpeed.getList(context);
        // Preselects the row whose position in WindSpeed.values() matches the stored name; the
        // index stays 0 if none does.
        int index = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if(windSpeedUnit.equals(WindSpeed.values()[i].toString()))
                index = i;
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedUnits)
                .itemsCallbackSingleChoice(index, (dialog, view, which, text) -> {
                    // Rows 0 to 4 map to Mph, Kmh, Ms, Knot and Fts in that order; any other row
                    // leaves the unit unchanged.
                    if (which == 0) {
                        windSpeedUnit = WindSpeed.Mph.toString();
                        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Mph));
                    }else if (which == 1) {
                        windSpeedUnit = WindSpeed.Kmh.toString();
                        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Kmh));
                    }else if (which == 2) {
                        windSpeedUnit = WindSpeed.Ms.toString();
                        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Ms));
                    }else if (which == 3) {
                        windSpeedUnit = WindSpeed.Knot.toString();
                        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Knot));
                    }else if (which == 4) {
                        windSpeedUnit = WindSpeed.Fts.toString();
                        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Fts));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }
    private void showPressureDialog() {
        if (pressureUnits == null)
            pressureUnits = Pressure.getList(context);
        // Preselects by position in Pressure.values(), falling back to row 0 when the stored name
        // matches nothing.
        int index = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if(pressureUnit.equals(Pressure.values()[i].toString()))
                index = i;
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureUnits)
                .itemsCallbackSingleChoice(index, (dialog, view, which, text) -> {
                    // Rows 0 to 3 map to mmHg, inHg, hPa and mbar in that order.
                    if (which == 0) {
                        pressureUnit = Pressure.mmHg.toString();
                        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.mmHg));
                    }else if (which == 1) {
                        pressureUnit = Pressure.inHg.toString();
                        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.inHg));
                    }else if (which == 2) {
                        pressureUnit = Pressure.hPa.toString();
                        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.hPa));
                    }else if (which == 3) {
                        pressureUnit = Pressure.mbar.toString();
                        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.mbar));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }
    private void showPrecipitationDialog() {
        if (precipitationUnitList == null)
            precipitationUnitList = Precipitation.getList(context);
        // Preselects by position in Precipitation.values(), falling back to row 0.
        int index = 0;
        for (int i = 0; i < Precipitation.values().length; i++) {
            if(precipitationUnit.equals(Precipitation.values()[i].toString()))
                index = i;
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationUnitList)
                .itemsCallbackSingleChoice(index, (dialog, view, which, text) -> {
                    // Only rows 0 and 1 are handled, mapping to mm and in.
                    if (which == 0) {
                        precipitationUnit = Precipitation.mm.toString();
                        precipitationFormatText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.mm));
                    }else if (which == 1) {
                        precipitationUnit = Precipitation.in.toString();
                        precipitationFormatText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.in));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id to the save action or one of the picker dialogs; clicks from any
        // other view do nothing.
        switch (v.getId()) {
            default:
                break;
            case R.id.btn_done:
                // Done is the only path that persists the working copies.
                saveSettings();
                break;
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
               showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
        }
    }
}
