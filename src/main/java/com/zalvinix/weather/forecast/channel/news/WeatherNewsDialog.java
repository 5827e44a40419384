/*
 * Builds the weather news popup as a system-alert window that can be opened from a service. show
 * inflates and binds the layout, builds the settings link text and opens the dialog. It then fills
 * the dialog from the cached weather of the first saved address. The caller's dismiss listener is
 * set on the dialog, so every dismissDialog call ends by notifying the owner. showAd attaches a
 * banner and enlarges the background to make room for it. The click handlers open MainActivity,
 * dismiss the window, or both.
 */
package com.zalvinix.weather.forecast.channel.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.jrummyapps.android.util.HtmlBuilder;
import com.google.android.gms.ads.AdView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalvinix.weather.forecast.channel.BaseApplication;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.format.AdHelper;
import com.zalvinix.weather.forecast.channel.format.DateFormatter;
import com.zalvinix.weather.forecast.channel.format.IconResolver;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.Currently;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.service.LockScreen;
import com.zalvinix.weather.forecast.channel.weather.customview.TextViewIos;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {

    /**
     * The bound fields are package-private because the generated binding class assigns them
     * directly; they stay null until show binds them and are null again after unbind.
     */
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;

    @BindView(R.id.tv_address_name)
    TextView tvAddressName;

    @BindView(R.id.tvDate)
    TextView tvDate;

    @BindView(R.id.tvHour)
    TextView tvHour;

    @BindView(R.id.tvHourType)
    TextView tvHourType;

    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;

    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;

    /**
     * This field is bound to the ivPrecipType id, not to a summary id.
     */
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;

    @BindView(R.id.tvSummary)
    TextView tvSummary;

    @BindView(R.id.tvWind)
    TextView tvWind;

    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;

    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;

    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;

    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;

    /**
     * Make sure container weather news is invisible if can not retrieve the weather data.
     */
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;

    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;

    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;

    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;

    private Dialog dialog;

    private Unbinder unbinder;

    private Address address;
    private WeatherEntity weather;
    private Currently currently;
    private Context context;

    /**
     * Offset in milliseconds passed to the date and time formatters; populateViews recomputes it
     * each time it runs.
     */
    private int timeOffset = 0;

    /**
     * Sizes are in dp: containerWidth is the card width, and baseHeight is the content and
     * background height before 30 dp are added for the turn-off row.
     */
    final int containerWidth = 326;
    final int expandedHeight = 104 + 152 + 29;
    final int baseHeight = 255;
    final int compactHeight = 160;
    final int mediumHeight = 180;
    /**
     * Extra background height when a banner is attached; for example, with the turn-off row
     * showing the background becomes 255 + 30 + 103 = 388 dp.
     */
    final int adHeight = 103;
    /**
     * Taps on the background counted over the life of this dialog; it is never reset.
     */
    int clickCount = 0;

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Any exception inside show is only logged; the listener hears about the window only if it was
     * shown and later dismissed.
     */
    public void show(Context context, DialogInterface.OnDismissListener listener) {
        try {
            this.context = context;

            LayoutInflater inflater = LayoutInflater.from(context);
            // The layout is inflated without a parent; its size comes from the window attributes
            // set below.
            View weatherNewsView = inflater.inflate(R.layout.view_weather_news, null);
            unbinder = ButterKnife.bind(this, weatherNewsView);
            HtmlBuilder highlightBuilder = new HtmlBuilder();
            // Builds white description text and a space, followed by an underlined link label in a
            // separate color; the Html.fromHtml overload that takes a mode flag exists only from
            // API 24, hence the version check.
            highlightBuilder.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().append(" ");
            highlightBuilder.underline().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(highlightBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(highlightBuilder.toString()));
            }
            dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable, so the back key and outside taps do not close it; only the buttons,
            // a second background tap or a failed populateViews close it.
            dialog.setCancelable(false);
            dialog.setContentView(weatherNewsView);
            // TYPE_SYSTEM_ALERT lets the window appear from a service context; it needs the
            // overlay permission, and without it dialog.show throws and the catch logs it.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.setOnDismissListener(listener);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // The window's current attributes are copied first so that only the width, height and
            // gravity are overridden.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;

            dialog.getWindow().setAttributes(layoutParams);
            // The window is shown before its views are filled, so that populateViews can dismiss
            // it (and the listener stop the service) when no data can be loaded.
            dialog.show();
            populateViews();

            if (WeatherNewsHelper.canShowTurnOffDescription(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            // These counters are updated even when populateViews has already dismissed the window,
            // since that failure is handled inside populateViews.
            WeatherNewsHelper.increaseTurnOffDescriptionCount(this.context);
            WeatherNewsHelper.markWeatherNewsShown(this.context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * Does nothing when show failed before binding, because unbinder is still null.
     */
    public void unbind() {
        if (unbinder != null)
            unbinder.unbind();
    }


    public void showAd(AdView adView) {
        if (adView != null) {
            // A null banner is ignored, so the background only grows when an ad is actually
            // attached.
            AdHelper.attachAdView(llAdsWeatherNews, adView);
            setBackgroundHeight(adHeight);
        }
    }


    /**
     * Example: with the turn-off row hidden and a 103 dp ad, the height becomes 255 + 103 = 358
     * dp, converted to pixels.
     */
    public void setBackgroundHeight(int heightIncrease) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        if (!WeatherNewsHelper.canShowTurnOffDescription(context)) {
            params.height = UtilsLib.convertDPtoPixel(context, baseHeight + heightIncrease);
        } else {
            params.height = UtilsLib.convertDPtoPixel(context, baseHeight + 30 + heightIncrease);
        }

        ivBackgroundWeatherNews.setLayoutParams(params);
    }


    /**
     * The content height is 255 dp, or 285 dp with the turn-off row, and the card is fixed at 326
     * dp wide.
     */
    private void resizeLayouts() {
        int containerHeight = baseHeight;
        if (WeatherNewsHelper.canShowTurnOffDescription(context)) {
            containerHeight += 30;
        }

        RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        linearLayoutParams.height = UtilsLib.convertDPtoPixel(context, containerHeight);
        llContentNews.setLayoutParams(linearLayoutParams);

        RelativeLayout.LayoutParams cardViewLayoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        cardViewLayoutParams.width = UtilsLib.convertDPtoPixel(context, containerWidth);
        containerWeatherNews.setLayoutParams(cardViewLayoutParams);
    }


    public void populateViews() {
        // The card starts hidden and becomes visible only after the weather and today's entry have
        // been read.
        containerWeatherNews.setVisibility(View.GONE);

        resizeLayouts();

        // Reads the same first address and "lat,lng" cache key that GetDataService used to save
        // the weather.
        List<Address> addressList = ApplicationModules.getAddressList(context);

        if (addressList == null || addressList.isEmpty()) {
            dismissDialog();

            return;
        }

        try {
            address = addressList.get(0);
            String addressText = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

            weather = ApplicationModules.getInstants().getWeatherData(context, addressText);
            currently = weather.getCurrently();
            // Today is the first daily entry; a missing cache entry or an empty list throws here
            // and the catch dismisses the window.
            DataDay today = weather.getDaily().getData().get(0);
            containerWeatherNews.setVisibility(View.VISIBLE);

            try {
                // The offset string is in hours; for example "-4.5" gives -16,200,000 ms, and an
                // unparsable value keeps the previous offset. Both branches below then replace it
                // with a zone-based value.
                timeOffset = (int) ((Float.parseFloat(weather.getOffset()) * 60 * 60) * 1000);
            } catch (NumberFormatException ex1) {
            }

            // The current-location address uses the device zone and other addresses use the
            // weather's zone id, each with the raw offset plus DST savings when now falls in DST;
            // for example, a +1 h zone in DST gives 7,200,000 ms. An unknown zone id gives GMT,
            // which is offset 0.
            if (address.isCurrentAddress) {
                int realOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    realOffset += TimeZone.getDefault().getDSTSavings();
                }

                if (timeOffset != realOffset) {
                    timeOffset = realOffset;
                }
            } else {
                TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());

                int realOffset = timeZone.getRawOffset();

                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    realOffset += timeZone.getDSTSavings();
                }

                if (timeOffset != realOffset) {
                    timeOffset = realOffset;
                }
            }

            // A summary containing "Humid" overrides the icon chosen from the weather code with
            // the humidity drawable.
            int identifier = WeatherUtils.getWeatherIconResource(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                identifier = R.drawable.humidity;
            }

            // Set background for container.
            ivBackgroundWeatherNews.setImageResource(IconResolver.getBackgroundResource(currently.getIcon()));

            ivSummary.setImageResource(identifier);

            tvDate.setText(DateFormatter.formatDayAndDate(context, timeOffset));

            // Time: 15:33
            tvHour.setText(DateFormatter.formatCurrentTimeWithPattern(timeOffset, "HH:mm"));
            // Cleared so that the 24-hour display shows no AM/PM marker.
            tvHourType.setText("");

            if (WeatherUtils.is12HourFormat(context)) {
                // 00:00
                tvHour.setText(DateFormatter.formatCurrentTimeWithPattern(timeOffset, "hh:mm"));
                // PM
                tvHourType.setText(DateFormatter.formatCurrentTimeWithPattern(timeOffset, "a"));
            }

            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());

            // Stored temperatures are treated as Fahrenheit: they are rounded directly for F (71.6
            // shows as 72) and converted first for C.
            if (WeatherUtils.isTemperatureUnitFahrenheit(context)) {
                tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                tvMinTemperature.setText(Math.round(today.getTemperatureMin()) + "");
                tvMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "");
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
                tvTypeTemperature.setText("C");
            }

            String windSpeed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String windBearing = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            tvWind.setText(windSpeed + ", " + windBearing);

            StringBuilder builder = new StringBuilder();

            // The label reads like "(Rain) 50%" for a probability of "0.5". A null probability
            // counts as 0 and an unparsable one appends " 0". trim removes the leading space when
            // there is no type label.
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType()))
                builder.append("(").append(WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType())).append(")");

            try {
                // Percent Rain
                builder.append(" ").append((int) (Float.parseFloat((currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability())) * 100));
            } catch (NumberFormatException e2) {
                builder.append(" 0");
            }
            builder.append("%");
            tvRainProbability.setText(builder.toString().trim());
        } catch (Exception e) {
            dismissDialog();
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Stops the LockScreen service only if it is running; failures are logged and do not block the
     * caller.
     */
    private void stopLockScreen() {
        if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * dialog is set to null, so later calls and isShowing see no window; the dismiss triggers the
     * owner's listener.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openMainActivity() {
        // Stop show lock screen.
        stopLockScreen();

        // The activity is started only when BaseApplication.isEnabled() is false; NEW_TASK is
        // required because the context here is a service, not an activity.
        if (!BaseApplication.isEnabled()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

    }

    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        // The first tap does nothing else; the second and any later tap opens the app and closes
        // the window.
        clickCount++;
        if (clickCount >= 2) {
            openMainActivity();

            dismissDialog();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        // Stop show lock screen.
        stopLockScreen();

        // Dismiss weather news window.
        dismissDialog();

        if (!BaseApplication.isEnabled()) {
            Intent intent = new Intent(context, MainActivity.class);
            // MainActivity receives this extra so it can open its settings screen; here the window
            // is dismissed before the activity starts.
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

        }
    }


    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        dismissDialog();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        // Unlike onOpenAppSettings, this opens the app first and then dismisses the window.
        openMainActivity();

        dismissDialog();
    }
}
