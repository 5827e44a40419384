/*
 * Builds and shows three pop-up weather dialogs: a short current-conditions card, a fuller
 * current-conditions sheet, and a sheet for a single forecast day or hour. Each show method
 * inflates its layout only while its cached root view is null, and keeps the child views it finds
 * in fields. On every call it refills those views from the forecast model, treating model
 * temperatures as Fahrenheit and reading the unit preferences for wind, pressure and
 * precipitation. It then places the same cached view into a new full-width, centred Dialog.
 * Because the view object is reused, each call first detaches it from whatever parent held it
 * before.
 */
package com.zalvinix.weather.forecast.channel.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.format.DateFormatter;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.Precipitation;
import com.zalvinix.weather.forecast.channel.models.Pressure;
import com.zalvinix.weather.forecast.channel.models.WindSpeed;
import com.zalvinix.weather.forecast.channel.models.weather.Currently;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.DataHour;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * One instance keeps one cached view tree per dialog kind, so reusing the instance skips inflation
 * and child lookups on later calls; a new instance inflates again.
 */
public class WeatherDetailDialog {

    /**
     * Root of the day/hour item layout. It is null until the first showDetailItemDialog call, and
     * every item field below is only valid after that call.
     */
    private View itemView;

    /**
     * These package-private item views are assigned together when itemView is first inflated;
     * before that they are all null.
     */
    TextView itemSummaryText;
    TextView itemTimeText;
    TextView itemDateText;
    TextView itemHumidityText;
    TextView itemChanceOfRainText;

    TextView itemPrecipitationText;
    TextView itemWindSpeedText;
    TextView itemWindChillText;
    TextView itemDewPointText;
    TextView itemCloudCoverText;
    TextView itemPressureText;

    TextView itemTemperatureText;
    TextView itemMinTemperatureText;
    TextView itemMaxTemperatureText;
    TextView itemWindDirectionText;
    TextView itemOzoneText;
    TextView itemDayText;
    TextView itemUvIndexText;
    TextView itemSunriseText;
    TextView itemSunsetText;
    TextView itemMoonPhaseText;
    TextView itemTemperatureUnitText;

    ImageView itemWeatherImage;

    /**
     * Only one of these two layouts is visible at a time: a day shows the min/max pair, and an
     * hour shows the single temperature.
     */
    LinearLayout itemTemperatureLayout;
    LinearLayout itemMinMaxTemperatureLayout;
    /**
     * Kept as a plain View because the code only attaches a click listener to it.
     */
    View itemCloseButton;

    /**
     * Root of the current-conditions card. The currently fields below are looked up from it once
     * and reused on every later showCurrentlyDialog call.
     */
    private View currentlyView;
    private TextView currentlyDateText;
    private TextView currentlyHourText;
    private TextView currentlyTemperatureText;
    private TextView currentlyTemperatureUnitText;
    private TextView currentlyMaxTemperatureText;
    private TextView currentlyMinTemperatureText;
    private TextView currentlyWindText;
    private TextView currentlyRainProbabilityText;
    private TextView currentlySummaryText;
    private ImageView currentlySummaryImage;
    private ImageView currentlyCloseImage;
    private View currentlyContainerView;

    /**
     * Root of the detailed current-conditions sheet, cached in the same way and filled by
     * showWeatherDetailDialog.
     */
    private View detailView;
    private TextView detailHumidityText;
    private TextView detailChanceOfRainText;
    private TextView detailPrecipitationText;
    private TextView detailApparentTemperatureText;
    private TextView detailSunriseText;
    private TextView detailDewPointText;
    private TextView detailCloudCoverText;
    private TextView detailUvIndexText;
    private TextView detailPressureText;
    private TextView detailSunsetText;
    private TextView detailMoonPhaseText;
    private ImageView detailWeatherImage;
    private ImageView detailMoonPhaseImage;
    private ImageView detailCloseImage;


    /**
     * Fills the card from currentForecast and takes the day's min and max from dataDay, so a null
     * dataDay ends in the catch and no dialog appears. Times are epoch seconds, multiplied by 1000
     * for the millisecond formatter and shifted by gmtOffset.
     */
    public void showCurrentlyDialog(final Context context, Currently currentForecast, int gmtOffset, DataDay dataDay) {
        /* initViews */
        if (currentlyView == null) {
            // Inflating with a null parent gives a detached view that can later be handed to a
            // Dialog as content.
            currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            currentlyDateText = (TextView) currentlyView.findViewById(R.id.tvDate);
            currentlyHourText = (TextView) currentlyView.findViewById(R.id.tvHour);
            currentlyTemperatureText = (TextView) currentlyView.findViewById(R.id.tvTemperature);
            currentlyTemperatureUnitText = (TextView) currentlyView.findViewById(R.id.tvTypeTemperature);
            currentlyMaxTemperatureText = (TextView) currentlyView.findViewById(R.id.tvMaxTemperature);
            currentlyMinTemperatureText = (TextView) currentlyView.findViewById(R.id.tvMinTemperature);
            currentlyRainProbabilityText = (TextView) currentlyView.findViewById(R.id.tv_rain_probability);
            currentlyWindText = (TextView) currentlyView.findViewById(R.id.tvWind);
            currentlySummaryText = (TextView) currentlyView.findViewById(R.id.tvSummary);
            currentlySummaryImage = (ImageView) currentlyView.findViewById(R.id.iv_summary);
            currentlyCloseImage = (ImageView) currentlyView.findViewById(R.id.iv_close_dialog);
            currentlyContainerView = currentlyView.findViewById(R.id.rl_dialog_container);
        }

        // Every step up to showing the dialog sits in this try. Any exception, such as a null
        // summary reaching contains, skips the dialog entirely and only prints the stack trace.
        try {
            // A view that still has a parent from an earlier dialog cannot be added again; Android
            // throws IllegalStateException. Clearing the old parent's children frees it.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) currentlyView.getParent()).removeAllViews();
            }

            // The icon is chosen from the forecast's icon key first.
            int iconResource = WeatherUtils.getWeatherIconResource(currentForecast.getIcon());
            String summary = currentForecast.getSummary();

            // A case-sensitive substring match on the untranslated summary swaps in the humidity
            // drawable. For example, "Humid and Overcast" matches, but "humid" does not.
            if (summary.contains("Humid")) {
                iconResource = R.drawable.humidity;
            }

            /* set image icon Of Towards Meteorology */
            currentlySummaryImage.setImageResource(iconResource);

            /* set date */
            currentlyDateText.setText(DateFormatter.formatWithOffsetAndPattern(currentForecast.getTime() * 1000L, gmtOffset, "EEE.MM/dd/yyyy"));
            /* set Hour */
            currentlyHourText.setText(DateFormatter.formatWithOffsetAndPattern(currentForecast.getTime() * 1000L, gmtOffset, "HH:mm"));
            /* Set Summary Text */
            currentlySummaryText.setText(WeatherUtils.translateSummary(currentForecast.getSummary(), context));



            // In Fahrenheit mode the stored values are only rounded, so 72.5 shows as 73.
            // Otherwise each value is converted first and then rounded. The unit letter is set in
            // both branches because the reused view would otherwise keep the previous letter.
            if (isFahrenheit(context)) {
                currentlyTemperatureText.setText(Math.round(currentForecast.getTemperature()) + "");
                currentlyMinTemperatureText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                currentlyMaxTemperatureText.setText(Math.round(dataDay.getTemperatureMax()) + "");
                currentlyTemperatureUnitText.setText("F");

            } else {

                if (Math.round(WeatherUtils.fahrenheitToCelsius(currentForecast.getTemperature())) < 10 && Math.round(WeatherUtils.fahrenheitToCelsius(currentForecast.getTemperature())) > 0) {
                    currentlyTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currentForecast.getTemperature())) + "");
                } else {
                    currentlyTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currentForecast.getTemperature())) + "");
                }
                // The min and max here come from the day entry, not from the current reading.
                currentlyMinTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                currentlyMaxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                currentlyTemperatureUnitText.setText("C");
            }

            /* precipitation value and chance of rain */
            StringBuilder chanceOfRain = new StringBuilder();
            // In this dialog the precipitation-type label and its parentheses are always written,
            // whether or not a type is set.
            chanceOfRain.append("(").append(WeatherUtils.getPrecipTypeLabel(context, currentForecast.getPrecipType())).append(")");
            try {
                chanceOfRain.append(" ");
                // A null probability is read as "0". The fraction is scaled and then cast, and the
                // cast truncates. For example, "0.456" gives about 45.6, which becomes 45.
                float f_precipProbability = Float.parseFloat(currentForecast.getPrecipProbability() == null ? "0" : currentForecast.getPrecipProbability());
                int i_precipProbability = (int) (f_precipProbability * 100);
                chanceOfRain.append(i_precipProbability);
            } catch (NumberFormatException e) {
                // A space was already appended before parsing, so an unparsable value yields two
                // spaces before the 0.
                chanceOfRain.append(" ").append(0);
            }
            // The trim below removes any leading space that was left when no label went in front.
            chanceOfRain.append("%");
            /* set chance of rain with precipitation value */
            currentlyRainProbabilityText.setText(chanceOfRain.toString().trim());
            StringBuilder forecastBuilder = new StringBuilder();

            /* Wind Speed Unit */
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                forecastBuilder.append(String.valueOf(Math.round(WeatherUtils.convertToKmh(currentForecast.getWindSpeed()))))
                        .append(" ").append(context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                forecastBuilder.append(String.valueOf(Math.round(WeatherUtils.convertToMs(currentForecast.getWindSpeed()))))
                        .append(" ").append(context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {

                forecastBuilder.append(String.valueOf(Math.round(WeatherUtils.convertToKnot(currentForecast.getWindSpeed()))))
                        .append(" ").append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {

                forecastBuilder.append(String.valueOf(Math.round(WeatherUtils.convertToFts(currentForecast.getWindSpeed()))))
                        .append(" ").append(context.getString(R.string.distance_fts));
            } else {
                forecastBuilder.append(String.valueOf(Math.round(currentForecast.getWindSpeed()))).append(" ").append(context.getString(R.string.distance_mi));
            }


            /* set wind direction */
            currentlyWindText.setText(WeatherUtils.getWindDirection(currentForecast.getWindBearing(), context));

            currentlyRainProbabilityText.setText(forecastBuilder.toString());


            // A new Dialog is made on each call, and the cached view moves into it.
            final Dialog dialog = new Dialog(context);
            // The no-title feature has to be requested before setContentView; Android rejects
            // feature requests once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentlyView);
            dialog.show();

            // The window attributes are copied from the shown dialog, and only width, height and
            // gravity are overridden. The result is a full-width dialog, as tall as its content,
            // centred on screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
            // Because the view is reused, setting the listener replaces the one from the previous
            // call, so the close image always dismisses the dialog created by this call.
            currentlyCloseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            // The desugar runtime helper prints the trace, including any suppressed exceptions.
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * Fills the sheet from forecast and reads sunrise, sunset and moon phase from the first entry
     * of weatherEntity's daily data. An empty daily list, a null summary or a non-numeric moon
     * phase throws, and the outer catch then only logs without showing the dialog.
     */
    public void showWeatherDetailDialog(Context context, WeatherEntity weatherEntity, Currently forecast, int gmtOffset) {
        if (detailView == null) {
            detailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
            detailHumidityText = (TextView) detailView.findViewById(R.id.tvHumidity);
            detailChanceOfRainText = (TextView) detailView.findViewById(R.id.tv_chance_of_rain);
            detailPrecipitationText = (TextView) detailView.findViewById(R.id.tvPrecipitation);
            detailApparentTemperatureText = (TextView) detailView.findViewById(R.id.tvWillHome);
            detailSunriseText = (TextView) detailView.findViewById(R.id.tvSunrise);
            detailDewPointText = (TextView) detailView.findViewById(R.id.tvDewPoint);
            detailCloudCoverText = (TextView) detailView.findViewById(R.id.tvCloudCover);
            detailUvIndexText = (TextView) detailView.findViewById(R.id.tv_uv_index);
            detailPressureText = (TextView) detailView.findViewById(R.id.tvPressure);
            detailSunsetText = (TextView) detailView.findViewById(R.id.tvSunset);
            detailMoonPhaseText = (TextView) detailView.findViewById(R.id.tv_moon_phases);
            detailWeatherImage = (ImageView) detailView.findViewById(R.id.ivWeatherHome);
            detailMoonPhaseImage = (ImageView) detailView.findViewById(R.id.iv_moon_phases);
            detailCloseImage = (ImageView) detailView.findViewById(R.id.iv_close_dialog);
        }
        try {
            if (detailView.getParent() != null) {
                ((ViewGroup) detailView.getParent()).removeAllViews();
            }
            int iconResource = WeatherUtils.getWeatherIconResource(forecast.getIcon());
            String summary = forecast.getSummary();

            if (summary.contains("Humid")) {
                iconResource = R.drawable.humidity;
            }
            // Cloud cover is treated as a 0 to 1 fraction and rounded after scaling, so 0.456
            // shows as "46%". Humidity below is handled the same way.
            detailCloudCoverText.setText(String.valueOf(Math.round(forecast.getCloudCover() * 100)) + "%");
            detailWeatherImage.setImageResource(iconResource);
            detailHumidityText.setText(String.valueOf(Math.round(forecast.getHumidity() * 100)) + "%");
            // Dew point and apparent temperature follow the same unit rule as the card: rounded as
            // stored in Fahrenheit mode, otherwise converted first.
            if (isFahrenheit(context)) {
                detailDewPointText.setText(String.valueOf(Math.round(forecast.getDewPoint())));
                detailApparentTemperatureText.setText(String.valueOf(Math.round(forecast.getApparentTemperature())));
            } else {
                detailDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(forecast.getDewPoint()))));
                detailApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(forecast.getApparentTemperature()))));
            }
            // This pattern always shows at least one integer digit, up to six fraction digits, and
            // no trailing zeros. For example, 0.5 shows as "0.5" and 0.0 shows as "0".
            DecimalFormat df = new DecimalFormat("#0.######");
            // Only the mm preference converts. Any other stored value shows the raw intensity
            // labelled in inches.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                detailPrecipitationText.setText(String.valueOf(df.format(WeatherUtils.convertToMm(forecast.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));

            } else {

                detailPrecipitationText.setText(df.format(forecast.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }


            // mmHg and inHg are converted. hPa and the mbar fallback both print the same rounded
            // raw value, because the two units are equal; they differ only in their label.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                detailPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToMmHg(forecast.getPressure()))) + " " + context.getString(R.string.unit_mmHg));

            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {

                // inHg keeps two decimals. For example, 1013 mbar shows as 29.91 inHg.
                detailPressureText.setText(new DecimalFormat("#0.00").format(WeatherUtils.convertToInHg(forecast.getPressure())) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {

                detailPressureText.setText(String.valueOf(Math.round(forecast.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {

                detailPressureText.setText(String.valueOf(Math.round(forecast.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }
            // The cast truncates the displayed number, so 5.8 shows as 5, while the description is
            // computed from the unrounded 5.8.
            int uvIndex = (int) forecast.getUvIndex();
            String uvIndexSummary = WeatherUtils.getUvIndexDescription(context, forecast.getUvIndex());
            detailUvIndexText.setText(uvIndex + " (" + uvIndexSummary + ")");

            StringBuilder chanceOfRain = new StringBuilder();
            // The label is added only when a precipitation type is present. Without one, the trim
            // leaves just the percentage, such as "45%" instead of "(Rain) 45%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, forecast.getPrecipType())) {
                chanceOfRain.append("(").append(WeatherUtils.getPrecipTypeLabel(context, forecast.getPrecipType())).append(")");
            }
            try {
                chanceOfRain.append(" ");
                float f_precipProbability = Float.parseFloat(forecast.getPrecipProbability() == null ? "0" : forecast.getPrecipProbability());
                int i_precipProbability = (int) (f_precipProbability * 100);
                chanceOfRain.append(i_precipProbability);
            } catch (NumberFormatException e) {
                chanceOfRain.append(" ").append(0);
            }
            chanceOfRain.append("%");
            detailChanceOfRainText.setText(chanceOfRain.toString().trim());

            // The 12-hour preference picks "hh:mm a", with an AM/PM marker, over the 24-hour
            // "HH:mm".
            if (!isTwelveHourFormat(context)) {
                detailSunriseText.setText((DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, gmtOffset, "HH:mm")));
                detailSunsetText.setText((DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, gmtOffset, "HH:mm")));
            } else {
                detailSunriseText.setText((DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, gmtOffset, "hh:mm a")));
                detailSunsetText.setText((DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, gmtOffset, "hh:mm a")));

            }
            // The moon phase is stored as a string and parsed to a double for both the name and
            // the icon.
            detailMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
            detailMoonPhaseImage.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));


            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(detailView);
            dialog.show();

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
            detailCloseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            // Failures anywhere above are only logged, so the caller gets no signal that the
            // dialog was not shown.
            DebugLog.loge(e);
        }
    }

    /**
     * A non-null dataDay takes precedence and dataHour is then ignored. The hour branch uses the
     * moonPhase argument, and only the day branch uses timeZone. Unlike the other two methods,
     * this one has no surrounding try, so exceptions such as a failed moon-phase parse propagate
     * to the caller.
     */
    public void showDetailItemDialog(Context context, DataDay dataDay, DataHour dataHour, int gmtOffset, final String timeZone, String moonPhase) {
        /* initViews */
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
            itemSummaryText = (TextView) itemView.findViewById(R.id.tv_summary_item);
            itemTimeText = (TextView) itemView.findViewById(R.id.tvTimeHour);
            itemDateText = (TextView) itemView.findViewById(R.id.tvDateHourly);
            itemHumidityText = (TextView) itemView.findViewById(R.id.tvHumidity);
            itemChanceOfRainText = (TextView) itemView.findViewById(R.id.tv_chance_of_rain);
            itemPrecipitationText = (TextView) itemView.findViewById(R.id.tvPrecipitation);
            itemWindSpeedText = (TextView) itemView.findViewById(R.id.tvWidSpeed);
            itemWindChillText = (TextView) itemView.findViewById(R.id.tvWillChill);
            itemDewPointText = (TextView) itemView.findViewById(R.id.tvDewPoint);
            itemCloudCoverText = (TextView) itemView.findViewById(R.id.tvCloudCover);
            itemPressureText = (TextView) itemView.findViewById(R.id.tvPressure);
            itemWeatherImage = (ImageView) itemView.findViewById(R.id.ivWeather);
            itemTemperatureText = (TextView) itemView.findViewById(R.id.tvTemperature);
            itemMinTemperatureText = (TextView) itemView.findViewById(R.id.tvMinTemperature);
            itemMaxTemperatureText = (TextView) itemView.findViewById(R.id.tvMaxTemperature);
            itemWindDirectionText = (TextView) itemView.findViewById(R.id.tvWindDrect);
            itemDayText = (TextView) itemView.findViewById(R.id.tvDay);
            itemTemperatureUnitText = (TextView) itemView.findViewById(R.id.tvTypeTemperature);
            itemTemperatureLayout = (LinearLayout) itemView.findViewById(R.id.llTemperature);
            itemMinMaxTemperatureLayout = (LinearLayout) itemView.findViewById(R.id.llMinMaxTemperature);
            itemOzoneText = (TextView) itemView.findViewById(R.id.tv_ozone);
            itemUvIndexText = (TextView) itemView.findViewById(R.id.tv_uv_index);
            itemSunriseText = (TextView) itemView.findViewById(R.id.tv_sunrise);
            itemSunsetText = (TextView) itemView.findViewById(R.id.tv_sunset);
            itemMoonPhaseText = (TextView) itemView.findViewById(R.id.tv_moon_phases);
            itemCloseButton = itemView.findViewById(R.id.iv_close_dialog);
        }
        // This pattern allows up to five fraction digits, one fewer than the detail sheet's
        // pattern.
        DecimalFormat df = new DecimalFormat("#0.#####");
        int icon;
        // Both branches set the visibility of the same rows, so a day shown after an hour, or the
        // reverse, does not keep the previous layout.
        if (dataDay != null) {
            ((LinearLayout) itemView.findViewById(R.id.ll_sunrise)).setVisibility(View.VISIBLE);
            ((LinearLayout) itemView.findViewById(R.id.ll_sunset)).setVisibility(View.VISIBLE);
            itemDayText.setVisibility(View.VISIBLE);
            itemTemperatureLayout.setVisibility(View.GONE);
            itemMinMaxTemperatureLayout.setVisibility(View.VISIBLE);

            if (isFahrenheit(context)) {
                // For a day, the wind chill field shows the apparent temperature maximum.
                itemWindChillText.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                itemDewPointText.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                itemMinTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            } else {
                itemWindChillText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                itemMinTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }
            // The precipitation, pressure and wind blocks below follow the same preference rules
            // as the other dialogs, using the day's values.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(df.format(WeatherUtils.convertToMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));

            } else {

                itemPrecipitationText.setText(df.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToMmHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_mmHg));

            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {

                itemPressureText.setText(new DecimalFormat("#0.00").format(WeatherUtils.convertToInHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {

                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {

                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            /* Wind Speed Unit */
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.convertToKmh(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.convertToMs(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {

                itemWindSpeedText.setText(Math.round(WeatherUtils.convertToKnot(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {

                itemWindSpeedText.setText(Math.round(WeatherUtils.convertToFts(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(Math.round(dataDay.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            int uvIndex = (int) dataDay.getUvIndex();
            String uvIndexSummary = WeatherUtils.getUvIndexDescription(context, dataDay.getUvIndex());
            itemUvIndexText.setText(uvIndex + " (" + uvIndexSummary + ")");

            // Day and hour percentages here have a space before "%", unlike the other two dialogs.
            itemCloudCoverText.setText((Math.round(dataDay.getCloudCover() * 100) + " %"));
            // The day label uses the timeZone string and goes into the date field, while the day
            // field is cleared.
            String dayLabel = WeatherUtils.formatDayLabel(dataDay.getTime(), timeZone, context);

            itemSummaryText.setText(WeatherUtils.translateSummary(dataDay.getSummary(), context));
            itemDayText.setText("");
            itemDateText.setText(dayLabel);

            // The time field holds a date in this branch, formatted with the pattern chosen by
            // WeatherUtils.
            itemTimeText.setText(DateFormatter.formatWithOffsetAndPattern(dataDay.getTime() * 1000L, gmtOffset, WeatherUtils.getDateFormatPattern(context)));
            itemHumidityText.setText((String.valueOf(Math.round(dataDay.getHumidity() * 100) + " %")));

            // The single temperature is hidden for days; the hour branch makes it visible again.
            itemTemperatureText.setVisibility(View.GONE);
            if (!isTwelveHourFormat(context)) {
                itemSunriseText.setText((DateFormatter.formatWithOffsetAndPattern(dataDay.getSunriseTime() * 1000L, gmtOffset, "HH:mm")));
                itemSunsetText.setText((DateFormatter.formatWithOffsetAndPattern(dataDay.getSunsetTime() * 1000L, gmtOffset, "HH:mm")));
            } else {
                itemSunriseText.setText((DateFormatter.formatWithOffsetAndPattern(dataDay.getSunriseTime() * 1000L, gmtOffset, "hh:mm a")));
                itemSunsetText.setText((DateFormatter.formatWithOffsetAndPattern(dataDay.getSunsetTime() * 1000L, gmtOffset, "hh:mm a")));

            }
            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
            // Days use their own moon-phase value, not the method argument.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));
            StringBuilder chanceOfRain = new StringBuilder();
            // The label is added only when a type exists, and the trim then removes the leading
            // space otherwise. For example, probability "0.5" with no type shows "50%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, dataDay.getPrecipType())) {
                chanceOfRain.append("(").append(WeatherUtils.getPrecipTypeLabel(context, dataDay.getPrecipType())).append(")");
            }
            try {
                chanceOfRain.append(" ");
                float f_precipProbability = Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability());
                int i_precipProbability = (int) (f_precipProbability * 100);
                chanceOfRain.append(i_precipProbability);
            } catch (NumberFormatException e) {
                chanceOfRain.append(" ").append(0);
            }
            chanceOfRain.append("%");
            /* set chance of rain with precipitation value */
            itemChanceOfRainText.setText(chanceOfRain.toString().trim());
            // The ozone value is concatenated as returned, with no rounding, followed by the
            // Dobson unit label.
            itemOzoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));
            int iconResource = WeatherUtils.getWeatherIconResource(dataDay.getIcon());
            String summary = dataDay.getSummary();

            // The same case-sensitive "Humid" check overrides the day's icon.
            if (summary.contains("Humid")) {
                iconResource = R.drawable.humidity;
            }
            icon = iconResource;
        } else if (dataHour != null) {
            ((LinearLayout) itemView.findViewById(R.id.ll_sunrise)).setVisibility(View.GONE);
            ((LinearLayout) itemView.findViewById(R.id.ll_sunset)).setVisibility(View.GONE);
            // The hour branch hides the sunrise, sunset and day rows and shows the single
            // temperature in place of the min/max pair.
            itemDayText.setVisibility(View.GONE);
            itemTemperatureLayout.setVisibility(View.VISIBLE);
            itemTemperatureText.setVisibility(View.VISIBLE);
            itemMinMaxTemperatureLayout.setVisibility(View.GONE);

            if (isFahrenheit(context)) {
                itemDewPointText.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                // For an hour, the wind chill field shows the apparent temperature.
                itemWindChillText.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                itemTemperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                itemTemperatureUnitText.setText("F");
            } else {
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                itemWindChillText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                itemTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                itemTemperatureUnitText.setText("C");
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToMmHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_mmHg));

            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {

                itemPressureText.setText(new DecimalFormat("#0.00").format(WeatherUtils.convertToInHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {

                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {

                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(df.format(WeatherUtils.convertToMm(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));

            } else {

                itemPrecipitationText.setText(df.format(dataHour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.convertToKmh(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.convertToMs(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {

                itemWindSpeedText.setText(Math.round(WeatherUtils.convertToKnot(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {

                itemWindSpeedText.setText(Math.round(WeatherUtils.convertToFts(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(Math.round(dataHour.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            int uvIndex = (int) dataHour.getUvIndex();
            String uvIndexSummary = WeatherUtils.getUvIndexDescription(context, dataHour.getUvIndex());
            itemUvIndexText.setText(uvIndex + " (" + uvIndexSummary + ")");
            // The time follows the 12- or 24-hour preference, and the date goes through the
            // localized formatter.
            if (!isTwelveHourFormat(context)) {
                itemTimeText.setText(DateFormatter.formatWithOffsetAndPattern(dataHour.getTime() * 1000L, gmtOffset, "HH:mm"));
            } else {
                itemTimeText.setText(DateFormatter.formatWithOffsetAndPattern(dataHour.getTime() * 1000L, gmtOffset, "hh:mm a"));
            }
            itemSummaryText.setText(WeatherUtils.translateSummary(dataHour.getSummary(), context));
            itemDateText.setText(DateFormatter.formatDateLocalized(dataHour.getTime() * 1000L, gmtOffset, context));
            itemCloudCoverText.setText((Math.round(dataHour.getCloudCover() * 100) + " %"));
            itemHumidityText.setText((String.valueOf(Math.round(dataHour.getHumidity() * 100)) + " %"));
            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
            // The hour branch depends on the caller passing a numeric moonPhase string. A null or
            // non-numeric value throws here.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));

            StringBuilder chanceOfRain = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, dataHour.getPrecipType())) {
                chanceOfRain.append("(").append(WeatherUtils.getPrecipTypeLabel(context, dataHour.getPrecipType())).append(")");
            }
            try {
                chanceOfRain.append(" ");
                float f_precipProbability = Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability());
                int i_precipProbability = (int) (f_precipProbability * 100);
                chanceOfRain.append(i_precipProbability);
            } catch (NumberFormatException e) {
                chanceOfRain.append(" ").append(0);
            }
            chanceOfRain.append("%");
            /* set chance of rain with precipitation value */
            itemChanceOfRainText.setText(chanceOfRain.toString().trim());
            itemOzoneText.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));
            // The hour icon is picked the same way, with the "Humid" override.
            icon = WeatherUtils.getWeatherIconResource(dataHour.getIcon());
            if (dataHour.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }

        } else {
            // With neither a day nor an hour, only this fallback icon is set. Every other field
            // and every visibility keep whatever the previous call left on the reused view.
            icon = R.drawable.ic_cloudy_max;

        }

        /* set right icon of towards Meteorology */
        itemWeatherImage.setImageResource(icon);

        // Detaching must happen before setContentView, for the same reason as in the other
        // dialogs.
        if (itemView.getParent() != null) {
            ((ViewGroup) itemView.getParent()).removeAllViews();
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(itemView);
        dialog.show();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        // The lambda replaces any earlier listener on the reused close button and dismisses only
        // this call's dialog.
        itemCloseButton.setOnClickListener(view -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        });

    }

    /**
     * Boolean.parseBoolean returns true only for "true", ignoring case. A missing (null) or other
     * stored value gives false, so Celsius is the default.
     */
    public boolean isFahrenheit(Context context) {
        String temperature = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
        return Boolean.parseBoolean(temperature);
    }

    /**
     * Parsed the same way as the temperature flag, so anything other than "true" selects the
     * 24-hour pattern.
     */
    public boolean isTwelveHourFormat(Context context) {
        String timeFormat12h = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        return Boolean.parseBoolean(timeFormat12h);
    }

}
