/*
 * Builds the two pages of a weather lock screen that runs from a Service. Page 0 shows a clock,
 * current conditions, an hourly list, an unlock bar and a settings menu; page 1 shows detailed
 * current values with hourly and daily lists. The constructor stores the forecast and its
 * collaborators, registers with three FeedbackConfig event sources and for the system time-tick
 * broadcast, and turns the forecast's hour offset into milliseconds for sunrise, sunset and hourly
 * times. instantiateItem inflates a layout per position and passes it to a bind method that fills
 * a fresh LockScreenViews holder. The tick receiver stays registered until unregisterTimeReceiver
 * is called.
 */
package com.zalvinix.weather.forecast.channel.adapters;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.AlarmScheduler;
import com.zalvinix.weather.forecast.channel.format.DateFormatter;
import com.zalvinix.weather.forecast.channel.format.NotificationPermissionChecker;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.Precipitation;
import com.zalvinix.weather.forecast.channel.models.weather.Currently;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.DataHour;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.service.ServiceLockScreen;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.zalvinix.weather.forecast.channel.weather.listener.ActionHandler;
import com.zalvinix.weather.forecast.channel.weather.listener.CardClickListener;
import com.zalvinix.weather.forecast.channel.weather.callbacks.card.WeatherCardView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.data.WeatherDataView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.state.WeatherStateView;
import com.zalvinix.weather.forecast.channel.weather.customview.UnlockBar;
import com.zalvinix.weather.forecast.channel.weather.indicator.IndicatorListener;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LockScreenPagerAdapter extends PagerAdapter implements CardClickListener, WeatherCardView, WeatherDataView, WeatherStateView {

    /**
     * Forecast offset from UTC in milliseconds, given to sunrise/sunset formatting and to
     * HourlyAdapter. It stays 0 when there is no forecast or its offset does not parse; for
     * example, an offset of "5.5" becomes 5.5 * 60 * 60 * 1000 = 19,800,000.
     */
    private int utcOffsetMs = 0;
    /**
     * Clock views shared between bindHomePage, which writes them, and updateTimeText, which reads
     * them. If the banner page is instantiated again, they point at the newest page's views.
     */
    private TextView hourView,periodView ;
    private Context context;
    private WeatherEntity weather;
    private String location;
    /**
     * Flags are stored as strings and read with Boolean.parseBoolean, so any value other than
     * "true", ignoring case, counts as false.
     */
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Used only by onItemTouch to stop this pager from taking over a gesture that began inside a
     * page's list.
     */
    private ViewPager pager;


    public interface LockScreenListener {
    }

    private LockScreenListener listener;
    private IndicatorListener indicatorListener;
    private ActionHandler actionHandler;
    private NotificationPermissionChecker notificationChecker;

    /**
     * The Service is kept as the context for inflation, preferences, broadcasts and the menu
     * dialog. Registering `this` with the three FeedbackConfig sources is undone in destroyItem.
     */
    public LockScreenPagerAdapter(Service service, WeatherEntity weatherEntity, String location, ActionHandler actionHandler, LockScreenListener listener, IndicatorListener indicatorListener, NotificationPermissionChecker notificationChecker, ViewPager pager) {
        this.context = service;
        this.weather = weatherEntity;
        this.actionHandler = actionHandler;
        this.listener = listener;
        this.indicatorListener = indicatorListener;
        this.location = location;
        FeedbackConfig.themeEvents.addListener(this);
        FeedbackConfig.unitEvents.addListener(this);
        FeedbackConfig.settingsEvents.addListener(this);
        this.notificationChecker = notificationChecker;
        this.pager = pager;

        // Register the time tick receiver
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // With no forecast the offset keeps its default of 0.
        if (weatherEntity != null) {
            try {
                // The offset is a string of hours that may be fractional; a value of "-3" gives
                // -10,800,000 ms. A malformed string throws NumberFormatException, which is caught
                // below.
                utcOffsetMs = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000);
            } catch (NumberFormatException e) {
                // Keep a zero offset
            }
        }
    }

    // Unregisters the time tick receiver
    public void unregisterTimeReceiver() {
        // Android throws IllegalArgumentException when it unregisters a receiver that is not
        // registered, so a second call only prints a stack trace and does not crash.
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * The adapter passes itself to HourlyAdapter as a listener. Disallowing interception on the
     * pager makes it skip its own intercept check until the gesture ends, so the touched list
     * keeps the horizontal swipe instead of the pager turning the page.
     */
    @Override
    public void onItemTouch(View view, int position) {
        pager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Part of an implemented interface; this adapter takes no action when it becomes visible.
     */
    @Override
        public void onVisible() {

        }

    @Override
    public void onHidden() {

    }

    /**
     * Two fixed pages: position 0 is the banner/home page built by bindHomePage, and position 1 is
     * the details page built by bindDetailsPage.
     */
    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Each call creates its own LockScreenViews, so the two pages never share holders or a menu
     * dialog. The blank View made first is returned only for a position outside 0..1.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LockScreenViews views = new LockScreenViews();

        switch (position) {
            case 0:
                // Banner page
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert view != null;


                // The page is added to the container before it is bound, so a binding error still
                // leaves the inflated layout in place.
                container.addView(view, 0);
                // Position 0 gets the clock, unlock bar, settings and camera buttons, and the
                // short forecast.
                bindHomePage(view, views);
                break;

            case 1:
                // Home page
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert view != null;

                container.addView(view, 1);
                // Position 1 gets the detailed values and both forecast lists.
                bindDetailsPage(view, views);
                break;
        }

        // The returned view is the key that isViewFromObject later matches by identity.
        return view;

    }

    /**
     * Fills the details page from the forecast, or leaves the layout as inflated when there is
     * none. It expects a current block and at least one daily entry, with a numeric moon phase.
     * Unlike bindHomePage it catches nothing, so a parse error or an empty daily list propagates
     * out of instantiateItem.
     */
    private void bindDetailsPage(View view, LockScreenViews views) {


        if (weather != null) {

            // The icon comes from the current icon string and is used for both the precipitation
            // image and the main weather image.
            int imageRes = WeatherUtils.getWeatherIconResource(weather.getCurrently().getIcon());

            // Humid summaries use the humidity icon
            if (weather.getCurrently().getSummary().contains("Humid")) {
                imageRes = R.drawable.humidity;
            }
            // Both flags are read once per bind and also passed to the hour and day adapters, so
            // the lists and the text values use the same units.
            boolean isFahrenheit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean isTwelveHour = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));

            views.adTopLayout = view.findViewById(R.id.ll_native_adview_lock_top);
            views.adBottomLayout = view.findViewById(R.id.ll_native_adview_lock_botton);
            views.tvTemperatureDetails = view.findViewById(R.id.tv_temperature_lock_details);
            views.temperatureUnitDetails = view.findViewById(R.id.tv_type_temperature_details);
            views.maxTempDetails = view.findViewById(R.id.tv_temperature_max_lock_details);
            views.minTempDetails = view.findViewById(R.id.tv_temperature_min_lock_details);
            views.windDirectionDetails = view.findViewById(R.id.tv_wind_details);
            views.windSpeedDetails = view.findViewById(R.id.tv_wind_speed_details);
            views.summaryDetails = view.findViewById(R.id.tv_summary_details);
            views.ivPrecipType = view.findViewById(R.id.iv_precip_type_lock_details);
            views.dayList = view.findViewById(R.id.rv_day_lock_details);
            views.hourList = view.findViewById(R.id.rv_hour_lock_details);

            // The location name is shown at the top of the details page, as addressText is on the
            // home page.
            views.nameView = view.findViewById(R.id.tv_name_lock);

            //overviews

            views.humidityView =
                    view.findViewById(R.id.tvHumidity);
            views.precipitationView =
                    view.findViewById(R.id.tvPrecipitation);
            views.feelsLikeView =
                    view.findViewById(R.id.tvWillHome);
            views.tvSunrise = view.findViewById(R.id.tvSunrise);
            views.tvDewPoint = view.findViewById(R.id.tvDewPoint);
            views.tvCloudCover = view.findViewById(R.id.tvCloudCover);
            views.tvPressure = view.findViewById(R.id.tvPressure);
            views.tvSunset = view.findViewById(R.id.tvSunset);
            views.tvChanceOfRain = view.findViewById(R.id.tv_chance_of_rain);
            views.tvUvIndex = view.findViewById(R.id.tv_uv_index);
            views.tvMoonPhases = view.findViewById(R.id.tv_moon_phases);
            views.ivMoonPhases = view.findViewById(R.id.iv_moon_phases);

            views.ivWeather = view.findViewById(R.id.ivWeatherHome);

            views.shareButton = view.findViewById(R.id.iv_share_details_lock);
            views.rateButton = view.findViewById(R.id.iv_rate_details_lock);
            Currently currently = weather.getCurrently();
            ArrayList<DataDay> weatherDays = weather.getDaily().getData();
            ArrayList<DataHour> weatherHours = weather.getHourly().getData();

            // Entry 0 of the daily data stands for today; its min/max temperatures, sunrise/sunset
            // and moon phase are used below.
            DataDay day = weather.getDaily().getData().get(0);
            // The daily list is formatted with this time-zone string, while the hourly list uses
            // utcOffsetMs.
            String timeZone = weather.getTimezone();

            views.nameView.setText(location);
            // A TextView scrolls marquee-ellipsized text only while selected, so long location
            // names can scroll if the layout uses that mode.
            views.nameView.setSelected(true);


            //set action share and rate
            views.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.handleClick(v, true);
                }
            });
            views.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.handleClick(v, true);
                }
            });
            // The cloud fraction becomes a whole percent: 0.47 * 100.0 = 47.0, rounded to 47,
            // shown as "47 %".
            views.tvCloudCover.setText(String.valueOf(Math.round((currently.getCloudCover() * 100.0))) +" "+"%");
            views.ivPrecipType.setImageResource(imageRes);
            views.ivWeather.setImageResource(imageRes);
            views.humidityView.setText(String.valueOf(Math.round((currently.getHumidity() * 100.0))) +" "+"%");
            // The pressure is rounded to a whole number before the unit string is appended; 1013.6
            // shows as "1014" followed by the unit.
            views.tvPressure.setText(String.valueOf(Math.round(currently.getPressure()))+" "+context.getString(R.string.unit_mbar));
            views.tvDewPoint.setText(String.valueOf(Math.round(currently.getDewPoint())));
            views.summaryDetails.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            views.windDirectionDetails.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            views.tvUvIndex.setText(WeatherUtils.getUvIndexDescription(context, currently.getUvIndex()));
            // The moon phase is stored as a string and parsed here and on the next line; a
            // non-numeric value throws NumberFormatException.
            views.tvMoonPhases.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble((weather.getDaily().getData().get(0)).getMoonPhase()), context));
            views.ivMoonPhases.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

            // Builds the chance-of-rain text as an optional "(type)" label, a space, the
            // probability as a whole percent, and "%".
            StringBuilder builder = new StringBuilder();

            // The bracketed label is added only when WeatherUtils reports a non-empty
            // precipitation type.
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                builder.append("(");
                builder.append(WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType()));
                builder.append(")");
            }
            try {
                // A null probability is treated as "0". The float is scaled and truncated by the
                // int cast, so "0.456" gives 45, not 46.
                builder.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException ignored) {
                // An unparseable probability shows as 0 rather than dropping the number.
                builder.append(" 0");
            }
            builder.append("%");

            // trim removes the leading space left when there is no type label, so a null
            // probability with no type shows "0%".
            views.tvChanceOfRain.setText((builder.toString().trim()));

            // The 24-hour pattern gives a value such as "18:05"; the 12-hour branch uses "hh:mm a"
            // and adds an AM/PM marker.
            if (!isTwelveHour){
                views.tvSunrise.setText(DateFormatter.formatWithOffsetAndPattern(
                        1000L * ((weather.getDaily().getData().get(0)).getSunriseTime()), utcOffsetMs, "HH:mm"));
                views.tvSunset.setText(DateFormatter.formatWithOffsetAndPattern(
                        1000L * ((weather.getDaily().getData().get(0)).getSunsetTime()), utcOffsetMs, "HH:mm"));
            }
            else {
                views.tvSunrise.setText(DateFormatter.formatWithOffsetAndPattern(
                        1000L * ((weather.getDaily().getData().get(0)).getSunriseTime()), utcOffsetMs, "hh:mm a"));
                views.tvSunset.setText(DateFormatter.formatWithOffsetAndPattern(
                        1000L * ((weather.getDaily().getData().get(0)).getSunsetTime()), utcOffsetMs, "hh:mm a"));
            }
            // Formats with at least one integer digit and at most six decimals, dropping trailing
            // zeros: 0.5 gives "0.5", 2.0 gives "2", and 0.1234567 gives "0.123457".
            DecimalFormat precipPrecision = new DecimalFormat("#0.######");
            views.windSpeedDetails.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));

            // The unit setting defaults to mm. In mm mode the intensity goes through convertToMm;
            // otherwise the stored value is shown as is with the inch label.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
                    .equals(Precipitation.mm.toString())) {
                views.precipitationView.setText(
                        precipPrecision.format(WeatherUtils.convertToMm(currently.getPrecipIntensity()))
                                +" "+ context.getString(R.string.unit_mm));
            } else {
                views.precipitationView
                        .setText(precipPrecision.format(currently.getPrecipIntensity())+" "+context.getString(R.string.unit_in));
            }


            // Values are shown as received in Fahrenheit mode and passed through
            // fahrenheitToCelsius otherwise. The same rule applies to the current, apparent, min
            // and max temperatures, and the unit letter is set to match.
            if (isFahrenheit) {
                views.feelsLikeView.setText("" + Math.round(currently.getApparentTemperature()));
                views.temperatureUnitDetails.setText("f");
                // Math.round on a double returns a long, so the string concatenation produces a
                // whole number with no decimal point.
                views.tvTemperatureDetails.setText("" + Math.round(currently.getTemperature()));
                views.minTempDetails.setText("" + Math.round(day.getTemperatureMin()));
                views.maxTempDetails.setText("" + Math.round(day.getTemperatureMax()));

            } else {

                views.feelsLikeView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
                views.temperatureUnitDetails.setText("c");
                if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                    views.tvTemperatureDetails.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                } else {
                    views.tvTemperatureDetails.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                }
                views.minTempDetails.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
                views.maxTempDetails.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));

            }

            // The hourly list gets the same offset and unit flags as the text above, and this
            // adapter as its touch listener (see onItemTouch).
            HourlyAdapter hourAdapter = new HourlyAdapter(context, weatherHours,utcOffsetMs,
                    isFahrenheit, isTwelveHour, null, this);


            RecyclerView.LayoutManager hourLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            views.hourList.setLayoutManager(hourLayoutManager);
            views.hourList.setItemAnimator(new DefaultItemAnimator());
            views.hourList.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();

            // The daily list gets the time-zone string instead of the numeric offset, plus the
            // Fahrenheit flag.
            DayAdapter dayAdapter = new DayAdapter(context, weatherDays,timeZone,  isFahrenheit, null, null);
            RecyclerView.LayoutManager dayLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            views.dayList.setLayoutManager(dayLayoutManager);
            views.dayList.setItemAnimator(new DefaultItemAnimator());
            // With nested scrolling off, the daily list does not pass scroll events to a
            // nested-scrolling parent.
            views.dayList.setNestedScrollingEnabled(false);
            // setMinimumHeight takes pixels, so this sets a 600 px floor, applied only on API 23
            // and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                views.dayList.setMinimumHeight(600);
            }

            views.dayList.setAdapter(dayAdapter);
            dayAdapter.notifyDataSetChanged();


            // The indicator is told first, then the event goes to the list's own onTouchEvent so
            // scrolling still works; returning its result tells the framework whether the list
            // consumed the event.
            views.hourList.setOnTouchListener((v, event) -> {
                if (indicatorListener != null) {
                    indicatorListener.onHourListTouched();
                }
                return views.hourList.onTouchEvent(event);
            });


        }

    }

    /**
     * Holder for the views of one page; each bind method fills only the fields for its layout. The
     * menu dialog is created lazily, once per holder, and is reused on later opens.
     */
    private class LockScreenViews {
        TextView summaryText, unitText, hourText,amPmText, dayText, temperatureText, maxTempText, minTempText, windSpeedText, addressText;

        ImageView thumbnailIcon, shareButton, rateButton;

        RecyclerView hourList, dayList;

        LinearLayout adTopLayout, adBottomLayout;
        private Dialog menuDialog;
        //overview

        TextView nameView, humidityView, precipitationView, feelsLikeView,tvTemperatureDetails,
                temperatureUnitDetails, maxTempDetails, minTempDetails, windSpeedDetails,
                windDirectionDetails, summaryDetails, tvSunrise, tvDewPoint, tvCloudCover,
                tvPressure, tvSunset, tvChanceOfRain, tvUvIndex, tvMoonPhases;

        ImageView ivPrecipType,ivWeather,ivMoonPhases;
        UnlockBar unlockBar;
        ImageView settingsButton;
        ImageView cameraButton;
        RecyclerView hourRecycler;
    }


    /**
     * Binds the home page. The clock fields, unlock bar and buttons are set up before the forecast
     * check, so they work even with no forecast. Any exception is logged and ends binding early,
     * which can leave later views unfilled.
     */
    private void bindHomePage(View view, LockScreenViews views) {
        try {

            boolean isFahrenheit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean isTwelveHour = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));

            views.summaryText = view.findViewById(R.id.tv_summary_lock);
            views.unitText = view.findViewById(R.id.tv_type_temperate_lock);
            views.hourText = view.findViewById(R.id.tv_time_hour_lock);
            views.amPmText = view.findViewById(R.id.tv_type_time_lock_home);
            views.dayText = view.findViewById(R.id.tv_time_day_lock);
            views.temperatureText = view.findViewById(R.id.tv_temperature_lock);
            views.maxTempText = view.findViewById(R.id.tv_temperature_max_lock);
            views.minTempText = view.findViewById(R.id.tv_temperature_min_lock);
            views.windSpeedText = view.findViewById(R.id.tv_wind_speed);
            views.thumbnailIcon = view.findViewById(R.id.iv_thumbnail_weather);
            views.hourRecycler = view.findViewById(R.id.rv_hour_weather);
            views.settingsButton = view.findViewById(R.id.iv_setting_lock);
            views.cameraButton = view.findViewById(R.id.iv_camera_lock);
            views.addressText = view.findViewById(R.id.tv_address_lock);
            views.unlockBar = view.findViewById(R.id.iv_unlock);
            // These fields let the time tick receiver reach the clock views. They stay null until
            // the banner page is bound, and updateTimeText does nothing until then.
            hourView = views.hourText;
            periodView = views.amPmText;
            views.unlockBar.reset();
            // A completed unlock is forwarded to the indicator listener when one is set.
            views.unlockBar.setOnUnlockListener(new UnlockBar.UnlockListener() {

                @Override
                public void onUnlock() {
                    if (indicatorListener != null) {
                        indicatorListener.onUnlocked();
                    }
                }
            });
            // Returning false leaves the event unconsumed, so the UnlockBar's own touch handling
            // still runs after the indicator is told.
            views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    indicatorListener.onUnlockBarTouched();
                    return false;
                }
            });

            // Settings reports the click to the handler first, then opens the menu dialog.
            views.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.handleClick(v, true);
                    showMenuDialog(views, v);

                }
            });

            views.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.handleClick(v, true);
                }
            });

            // Without a forecast, the text, icon and hourly list keep their inflated defaults, and
            // the clock waits for the first time tick.
            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay day = weather.getDaily().getData().get(0);

                int imageRes = WeatherUtils.getWeatherIconResource(currently.getIcon());

                // Humid summaries use the humidity icon
                if (currently.getSummary().contains("Humid")) {
                    imageRes = R.drawable.humidity;
                }

                views.unlockBar.setContentDescription("Gif");
                views.addressText.setText(location);
                views.dayText.setText(DateFormatter.formatCurrentDay(context));
                views.summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                views.thumbnailIcon.setImageResource(imageRes);
                // Fills the clock right away instead of waiting up to a minute for the first
                // ACTION_TIME_TICK.
                updateTimeText();


                views.windSpeedText.setText(WeatherUtils.formatWindSpeed(context,currently.getWindSpeed()));

                // This follows the same unit rule as the details page, so both pages show matching
                // numbers.
                if (isFahrenheit) {
                    views.temperatureText.setText("" + Math.round(currently.getTemperature()));
                    views.minTempText.setText(String.valueOf(Math.round(day.getTemperatureMin())));
                    views.maxTempText.setText(String.valueOf(Math.round(day.getTemperatureMax())));
                    views.unitText.setText("f");
                } else {

                    views.unitText.setText("c");
                    if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0))) {
                        views.temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        views.temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    }
                    views.minTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()))));
                    views.maxTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()))));


                }

                // The home page's hourly list is configured like the details page's, using this
                // page's own RecyclerView.
                ArrayList<DataHour> weatherHours = weather.getHourly().getData();

                HourlyAdapter hourAdapter = new HourlyAdapter(context, weatherHours,utcOffsetMs,
                        isFahrenheit, isTwelveHour, null, this);

                RecyclerView.LayoutManager hourLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                views.hourRecycler.setLayoutManager(hourLayoutManager);
                views.hourRecycler.setItemAnimator(new DefaultItemAnimator());
                views.hourRecycler.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            // Binding errors are logged and not rethrown, so one bad value does not stop the pager
            // from showing the page.
            DebugLog.loge(e);
        }
    }

    /**
     * Shows the settings menu. The dialog is built once per holder, but its toggles are reset from
     * stored preferences on every open, so they reflect saved state rather than the last unsaved
     * clicks.
     */
    private void showMenuDialog(LockScreenViews views, View v) {
        if (views.menuDialog == null) {
            views.menuDialog = new Dialog(context);
            // A transparent window background lets the inflated layout define the dialog's visible
            // shape.
            views.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialog = inflater.inflate(R.layout.dialog_rename, null);

            // Window features must be requested before setContentView, or Android throws an
            // AndroidRuntimeException, so this line has to stay above it.
            views.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The context is a Service with no activity window token, so the dialog needs a system
            // alert window type to be shown; this type also needs the overlay permission.
            views.menuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            views.menuDialog.setContentView(dialog);
            views.menuDialog.setCancelable(true);
            WeatherUtils.setDialogSize(context, dialog, 90, WindowManager.LayoutParams.MATCH_PARENT);
        }
        ToggleButton tbLockScreen = (ToggleButton) views.menuDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton tbNotifyScreen = (ToggleButton) views.menuDialog.findViewById(R.id.tg_notifi_screen_menu);

        TextView tvDoneLock = (TextView) views.menuDialog.findViewById(R.id.tvDoneLock);
        // The notification flag is stored as a string and the lock-screen flag as a boolean, so
        // reads here must match the saveStringSPR/saveBooleanSPR calls in the Done handler.
        tbNotifyScreen.setChecked(Boolean.parseBoolean(preferences.getStringKey("KEY_NOTIFICATION", context)));
        tbLockScreen.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));


        // When system notifications are off, the toggle still shows the saved value but cannot be
        // changed.
        if (notificationChecker.areNotificationsEnabled()) {
            tbNotifyScreen.setClickable(true);
        } else {
            tbNotifyScreen.setClickable(false);
        }
        // Each open replaces the Done listener. On Done, the click is reported, the dialog is
        // dismissed and the unlock broadcast is sent before any setting is saved.
        tvDoneLock.setOnClickListener(view -> {
            actionHandler.handleClick(view, false);
            views.menuDialog.dismiss();
            sendUnlockBroadcast();

            // The notification choice is saved only while system notifications are enabled;
            // otherwise the user is shown a toast.
            if (notificationChecker.areNotificationsEnabled()){

                // Only toggle notifications when they are enabled

                    if (tbNotifyScreen.isChecked()) {
                        // Scheduling and the saved flag change together, so the stored value
                        // matches whether daily alarms are set.
                        AlarmScheduler.scheduleDailyAlarms(context);
                        preferences.saveStringSPR("KEY_NOTIFICATION", "true", context);

                    } else {
                        AlarmScheduler.cancelDailyAlarms(context);
                        preferences.saveStringSPR("KEY_NOTIFICATION", "false", context);
                    }

            }else{

                Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }


            // Only the off state is acted on: it is saved as false, the lock-screen service is
            // stopped and the indicator is told the screen is unlocked.
            if (!tbLockScreen.isChecked()) {
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                stopLockService();
                indicatorListener.onUnlocked();
            }

        });
        views.menuDialog.show();
    }

    /**
     * Stops ServiceLockScreen through an explicit intent.
     */
    private void stopLockService() {

        Intent intent = new Intent(context, ServiceLockScreen.class);
        context.stopService(intent);

    }

    /**
     * Sends a broadcast with a custom action; only receivers registered for that action string
     * respond.
     */
    private void sendUnlockBroadcast() {
        context.sendBroadcast(new Intent("com.zalvinix.weather.forecast.channel.unlock"));
    }

    /**
     * Interface callback with no action in this adapter.
     */
    @Override
    public void onStarted() {

    }

    @Override
    public void onStopped() {

    }

    /**
     * Removes the page view and, for either position, takes this adapter off all three
     * FeedbackConfig sources.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        FeedbackConfig.themeEvents.removeListener(this);
        FeedbackConfig.unitEvents.removeListener(this);
        FeedbackConfig.settingsEvents.removeListener(this);
    }

    /**
     * instantiateItem returns the page view itself as the key, so an identity check is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // Refreshes the clock on every time tick
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK is sent once a minute and only to runtime-registered receivers,
            // such as the one the constructor registers.
            updateTimeText();
        }
    };


    /**
     * Writes the device's current time to the banner clock using UtilsLib.getDateTime. It re-reads
     * the 12-hour preference each time, so a format change shows on the next tick, and it does not
     * apply utcOffsetMs.
     */
    @Override
    public void updateTimeText() {

        // Before the banner page is bound these views are null, and the call does nothing.
        if (hourView != null && periodView != null) {
            try {
                boolean isFormatTime12H = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));
                if (!isFormatTime12H) {
                    hourView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    // In 24-hour mode the period view is cleared so no AM/PM marker is left from
                    // an earlier 12-hour display.
                    periodView.setText("");
                } else {
                    // In 12-hour mode the time and the AM/PM marker come from two separate reads
                    // of the clock.
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String ampm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    hourView.setText(time);
                    periodView.setText(ampm);
                }
            } catch (Exception e) {
                // Formatting errors are logged, so one tick failing does not break later updates.
                DebugLog.loge(e);
            }
        }
    }
}
