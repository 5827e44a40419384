/*
 * Connects a WeatherNewsDialog to the views of its inflated layout. The constructor looks up each
 * id under the source view and writes the result into the dialog's package-visible fields. It also
 * wires four clickable views to the dialog's handler methods through debouncing listeners. Those
 * four views are kept in this object's own fields so that unbind can later detach their listeners.
 * unbind clears everything in one pass, and calling it a second time throws.
 */
package com.zalvinix.weather.forecast.channel.news;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.weather.customview.TextViewIos;

/**
 * Binds the views and click handlers of a WeatherNewsDialog target to the views found under
 * source. Every lookup is required, so a layout without one of these ids fails in the constructor
 * instead of leaving a null field.
 */
public class DailyNewsDIalogActivity_ViewBinding implements Unbinder {
    /**
     * Holds the dialog until unbind runs; unbind sets it to null, and a null value here is how a
     * repeated unbind is detected.
     */
    private WeatherNewsDialog target;

    /**
     * The clickable views are kept only so unbind can remove their listeners; btn_got_it and
     * btn_more_details have no field on the target, so these are their only references.
     */
    private View viewGotIt;

    private View viewAppSettings;

    private View viewMoreDetails;

    private View viewBackground;

    public DailyNewsDIalogActivity_ViewBinding(final WeatherNewsDialog target, View source) {
        this.target = target;

        View view;
        // The untyped lookup is used because this view needs both a field and a listener; the
        // description names both, so the error for a missing id points at the field and at the
        // method.
        view = Utils.findRequiredView(source, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'");
        // castView checks that the found view really is an ImageView before it is stored on the
        // target.
        target.ivBackgroundWeatherNews = Utils.castView(view, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class);
        viewBackground = view;
        // ButterKnife's debouncing listener drops a second click delivered before the main thread
        // has handled the first, so one fast double tap does not reach onClickContainer twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickContainer();
            }
        });
        target.tvAddressName = Utils.findRequiredViewAsType(source, R.id.tv_address_name, "field 'tvAddressName'", TextView.class);
        target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
        target.tvHour = Utils.findRequiredViewAsType(source, R.id.tvHour, "field 'tvHour'", TextView.class);
        target.tvHourType = Utils.findRequiredViewAsType(source, R.id.tvHourType, "field 'tvHourType'", TextView.class);
        target.tvTemperature = Utils.findRequiredViewAsType(source, R.id.tvTemperature, "field 'tvTemperature'", TextViewIos.class);
        target.tvTypeTemperature = Utils.findRequiredViewAsType(source, R.id.tvTypeTemperature, "field 'tvTypeTemperature'", TextView.class);
        // The field name and the id differ here (ivSummary is bound to ivPrecipType); this must
        // stay in step with the @BindView annotation in WeatherNewsDialog.
        target.ivSummary = Utils.findRequiredViewAsType(source, R.id.ivPrecipType, "field 'ivSummary'", ImageView.class);
        target.tvSummary = Utils.findRequiredViewAsType(source, R.id.tvSummary, "field 'tvSummary'", TextView.class);
        target.tvWind = Utils.findRequiredViewAsType(source, R.id.tvWind, "field 'tvWind'", TextView.class);
        target.tvRainProbability = Utils.findRequiredViewAsType(source, R.id.tv_rain_probability, "field 'tvRainProbability'", TextView.class);
        target.tvMaxTemperature = Utils.findRequiredViewAsType(source, R.id.tvMaxTemperature, "field 'tvMaxTemperature'", TextView.class);
        target.tvMinTemperature = Utils.findRequiredViewAsType(source, R.id.tvMinTemperature, "field 'tvMinTemperature'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'");
        target.tvLinkToAppSettings = Utils.castView(view, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class);
        viewAppSettings = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOpenAppSettings();
            }
        });
        target.llAdsWeatherNews = Utils.findRequiredViewAsType(source, R.id.ll_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class);
        target.llTurnOffFeature = Utils.findRequiredViewAsType(source, R.id.ll_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class);
        target.llContentNews = Utils.findRequiredViewAsType(source, R.id.ll_content_news, "field 'llContentNews'", LinearLayout.class);
        target.containerWeatherNews = Utils.findRequiredViewAsType(source, R.id.container_weather_news, "field 'containerWeatherNews'", CardView.class);
        // btn_got_it binds only a handler method and no field, so the view is held only by
        // viewGotIt.
        view = Utils.findRequiredView(source, R.id.btn_got_it, "method 'onGotIt'");
        viewGotIt = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onGotIt();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_more_details, "method 'onMoreDetails'");
        viewMoreDetails = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMoreDetails();
            }
        });
    }

    @Override
    public void unbind() {
        WeatherNewsDialog target = this.target;
        // A second unbind throws; GetDataService calls unbind once per dialog from onDismiss and
        // then drops the dialog.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before its fields, so any later call already sees the bindings as
        // cleared.
        this.target = null;

        target.ivBackgroundWeatherNews = null;
        target.tvAddressName = null;
        target.tvDate = null;
        target.tvHour = null;
        target.tvHourType = null;
        target.tvTemperature = null;
        target.tvTypeTemperature = null;
        target.ivSummary = null;
        target.tvSummary = null;
        target.tvWind = null;
        target.tvRainProbability = null;
        target.tvMaxTemperature = null;
        target.tvMinTemperature = null;
        target.tvLinkToAppSettings = null;
        target.llAdsWeatherNews = null;
        target.llTurnOffFeature = null;
        target.llContentNews = null;
        target.containerWeatherNews = null;

        // Removing the listeners stops the views from keeping the dialog reachable through their
        // anonymous listener objects after unbind.
        viewBackground.setOnClickListener(null);
        viewBackground = null;
        viewAppSettings.setOnClickListener(null);
        viewAppSettings = null;
        viewGotIt.setOnClickListener(null);
        viewGotIt = null;
        viewMoreDetails.setOnClickListener(null);
        viewMoreDetails = null;
    }
}
