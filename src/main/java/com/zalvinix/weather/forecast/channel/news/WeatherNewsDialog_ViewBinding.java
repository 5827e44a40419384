/*
 * Binds a WeatherNewsDialog to its inflated layout. The constructor looks up each view by id,
 * casts it and stores it in the dialog's fields, and connects four clickable views to the dialog's
 * handler methods. unbind reverses this by nulling every field and detaching the listeners. It may
 * run only once: the target reference is cleared on the first call, and a second call throws
 * IllegalStateException.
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

public class WeatherNewsDialog_ViewBinding implements Unbinder {
   /**
    * Holds the dialog until unbind, where it is set to null; a null value means the bindings are
    * already cleared.
    */
   private WeatherNewsDialog target;

   /**
    * The four view fields keep each clickable view so unbind can detach its listener later,
    * including for the buttons the dialog has no field for.
    */
   private View viewBackgroundWeatherNews;

   private View viewLinkAppSettings;

   /**
    * btn_got_it and btn_more_details are bound only to methods, so this field and viewMoreDetails
    * are unbind's only references to them.
    */
   private View viewGotIt;

   private View viewMoreDetails;

   public WeatherNewsDialog_ViewBinding(WeatherNewsDialog target, View source) {
      this.target = target;
      // findRequiredView throws when source lacks the id; the description string names the field
      // and method that needed the view, for that error message.
      View view = Utils.findRequiredView(source, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'");
      // castView reuses the view just found, so a single lookup serves both the field and the
      // click handler.
      target.ivBackgroundWeatherNews = Utils.castView(view, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class);
      viewBackgroundWeatherNews = view;
      // DebouncingOnClickListener filters out rapid repeated clicks before calling doClick, which
      // forwards to the dialog's handler.
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onClickContainer();
         }
      });
      // findRequiredViewAsType combines the lookup and the cast, so a missing id or a view of
      // another class fails here, during construction.
      target.tvAddressName = Utils.findRequiredViewAsType(source, R.id.tv_address_name, "field 'tvAddressName'", TextView.class);
      target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
      target.tvHour = Utils.findRequiredViewAsType(source, R.id.tvHour, "field 'tvHour'", TextView.class);
      target.tvHourType = Utils.findRequiredViewAsType(source, R.id.tvHourType, "field 'tvHourType'", TextView.class);
      // The layout must supply a TextViewIos at this id; a plain TextView would fail the cast.
      target.tvTemperature = Utils.findRequiredViewAsType(source, R.id.tvTemperature, "field 'tvTemperature'", TextViewIos.class);
      target.tvTypeTemperature = Utils.findRequiredViewAsType(source, R.id.tvTypeTemperature, "field 'tvTypeTemperature'", TextView.class);
      // The field ivSummary is bound to the view with id ivPrecipType, so the field name and the
      // layout id differ here.
      target.ivSummary = Utils.findRequiredViewAsType(source, R.id.ivPrecipType, "field 'ivSummary'", ImageView.class);
      target.tvSummary = Utils.findRequiredViewAsType(source, R.id.tvSummary, "field 'tvSummary'", TextView.class);
      target.tvWind = Utils.findRequiredViewAsType(source, R.id.tvWind, "field 'tvWind'", TextView.class);
      target.tvRainProbability = Utils.findRequiredViewAsType(source, R.id.tv_rain_probability, "field 'tvRainProbability'", TextView.class);
      target.tvMaxTemperature = Utils.findRequiredViewAsType(source, R.id.tvMaxTemperature, "field 'tvMaxTemperature'", TextView.class);
      target.tvMinTemperature = Utils.findRequiredViewAsType(source, R.id.tvMinTemperature, "field 'tvMinTemperature'", TextView.class);
      view = Utils.findRequiredView(source, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'");
      target.tvLinkToAppSettings = Utils.castView(view, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class);
      viewLinkAppSettings = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onOpenAppSettings();
         }
      });
      target.llAdsWeatherNews = Utils.findRequiredViewAsType(source, R.id.ll_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class);
      target.llTurnOffFeature = Utils.findRequiredViewAsType(source, R.id.ll_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class);
      target.llContentNews = Utils.findRequiredViewAsType(source, R.id.ll_content_news, "field 'llContentNews'", LinearLayout.class);
      target.containerWeatherNews = Utils.findRequiredViewAsType(source, R.id.container_weather_news, "field 'containerWeatherNews'", CardView.class);
      // Only the onGotIt handler is attached here; no dialog field receives this button.
      view = Utils.findRequiredView(source, R.id.btn_got_it, "method 'onGotIt'");
      viewGotIt = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onGotIt();
         }
      });
      view = Utils.findRequiredView(source, R.id.btn_more_details, "method 'onMoreDetails'");
      viewMoreDetails = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onMoreDetails();
         }
      });
   }

   @Override
   public void unbind() {
      WeatherNewsDialog target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // The binding is cleared before the fields, so a repeated unbind fails at the check above
      // rather than nulling fields a second time.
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

      // Each anonymous listener captures the dialog, so removing it stops the views from keeping
      // the dialog reachable after unbind.
      viewBackgroundWeatherNews.setOnClickListener(null);
      viewBackgroundWeatherNews = null;
      viewLinkAppSettings.setOnClickListener(null);
      viewLinkAppSettings = null;
      viewGotIt.setOnClickListener(null);
      viewGotIt = null;
      viewMoreDetails.setOnClickListener(null);
      viewMoreDetails = null;
   }
}
