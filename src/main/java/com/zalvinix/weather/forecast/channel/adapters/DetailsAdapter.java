/*
 * Fills the rows of a ListView with detailed weather readings, one row per hourly or daily entry.
 * It picks which list to read by comparing itemType with FeedbackConfig.DETAIL_TYPE_DAILY. The
 * constructor fixes the mode, units, clock style and time offset, and loads the field labels once;
 * setMoonPhase supplies the phase that hourly rows use. getView reuses rows through a
 * DetailsViewHolder stored as the view's tag, then fills the hourly or the daily set of views,
 * reading the precipitation and pressure units from SharedPreference on every bind. Tapping a
 * row's detail text opens one shared WeatherDetailDialog for that row's entry.
 */
package com.zalvinix.weather.forecast.channel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.format.DateFormatter;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.fragments.WeatherDetailDialog;
import com.zalvinix.weather.forecast.channel.models.Precipitation;
import com.zalvinix.weather.forecast.channel.models.Pressure;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.DataHour;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.utility.SharedPreference;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Holds both lists but shows only one per instance, because getCount, getItem and getView all
 * branch on itemType.
 */
public class DetailsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Elements are cast to DataHour or DataDay in getView and in the click handler, so each list
     * must hold only that type.
     */
    private ArrayList<Object> hours, days;
    /**
     * Passed to DateFormatter with each time in milliseconds and handed on to the detail dialog.
     */
    private int timeOffset = 0;
    /**
     * The phase is kept as a numeric string and parsed with Double.parseDouble for every hourly
     * row, so it must stay parseable; "0" applies until setMoonPhase is called.
     */
    private String moonPhase = "0";
    /**
     * Used for the daily day label and passed to the dialog; hourly rows format their times with
     * timeOffset only.
     */
    private String timeZone = "";
    /**
     * Compared with DETAIL_TYPE_DAILY and DETAIL_TYPE_HOURLY to choose the list and which views a
     * row shows.
     */
    private String itemType;
    /**
     * When useFahrenheit is false, every temperature goes through
     * WeatherUtils.fahrenheitToCelsius; twelveHourClock chooses the hh:mm a pattern over HH:mm for
     * hourly times.
     */
    private boolean twelveHourClock, useFahrenheit;
    /**
     * Created on the first tap and reused for later taps on any row.
     */
    private WeatherDetailDialog detailsFragment;
    /**
     * Each label is set once in the constructor and placed in front of its value in getView.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String cloudCoverLabel = "";
    @SuppressWarnings("FieldCanBeLocal")
    private String precipitationLabel = "";
    @SuppressWarnings("FieldCanBeLocal")
    private String windChillLabel = "";
    @SuppressWarnings("FieldCanBeLocal")
    private String moonPhasesLabel = "";
    @SuppressWarnings("FieldCanBeLocal")
    private String windSpeedLabel = "";
    @SuppressWarnings("FieldCanBeLocal")
    private String humidityLabel = "";
    @SuppressWarnings("FieldCanBeLocal")
    private String dewPointLabel = "";
    @SuppressWarnings("FieldCanBeLocal")
    private String pressureLabel = "";
    @SuppressWarnings("FieldCanBeLocal")
    private String uvIndexLabel = "";
    @SuppressWarnings("FieldCanBeLocal")
    private String windDirectionLabel = "";

    /**
     * Each label has its colons replaced by a space so the value can follow it directly; a label
     * such as "Humidity:" becomes "Humidity " and then reads "Humidity 65%".
     */
    public DetailsAdapter(Context context, ArrayList<Object> hours, ArrayList<Object> days,
                          String timeZone, int timeOffset, String itemType, boolean useFahrenheit, boolean twelveHourClock) {
        this.context = context;
        this.hours = hours;
        this.days = days;
        this.timeOffset = timeOffset;
        this.timeZone = timeZone;
        this.itemType = itemType;
        this.useFahrenheit = useFahrenheit;
        this.twelveHourClock = twelveHourClock;
        this.cloudCoverLabel = context.getString(R.string.lbl_cloud_cover).replace(":", " ");
        this.precipitationLabel = context.getString(R.string.details_weather_precipitation).replace(":", " ");
        this.windChillLabel = context.getString(R.string.details_weather_wind_chill).replace(":", " ");
        this.moonPhasesLabel = context.getString(R.string.lbl_moon_phases).replace(":", " ");
        this.windSpeedLabel = context.getString(R.string.details_weather_wind_speed).replace(":", " ");
        this.humidityLabel = context.getString(R.string.details_weather_humidity).replace(":", " ");
        this.dewPointLabel = context.getString(R.string.details_weather_dew_point).replace(":", " ");
        this.pressureLabel = context.getString(R.string.details_weather_pressure).replace(":", " ");
        this.uvIndexLabel = context.getString(R.string.uv_index_str).replace(":", " ");
        this.windDirectionLabel = context.getString(R.string.details_weather_wind_direct).replace(":", " ");
    }

    /**
     * Sets the phase shown by hourly rows and passed to the detail dialog for every row; daily
     * rows display each DataDay's own phase. The string must parse as a double.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }


    /**
     * Two types are declared, but getItemViewType returns 0 for every position, so every row takes
     * the inflated-layout path in getView.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Any itemType other than DETAIL_TYPE_DAILY counts the hourly list.
     */
    @Override
    public int getCount() {
        if (itemType.equals(FeedbackConfig.DETAIL_TYPE_DAILY)) {
            return days.size();
        } else {
            return hours.size();
        }
    }

    /**
     * Uses the same itemType test as getCount, so any position below getCount is a valid index.
     */
    @Override
    public Object getItem(int position) {
        if (itemType.equals(FeedbackConfig.DETAIL_TYPE_DAILY)) {
            return days.get(position);
        } else {
            return hours.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Builds a row or reuses one, then overwrites the views for the current mode, because a
     * recycled row still holds the previous entry's text, icons and visibility.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        if (type == 1) {
            // getItemViewType never returns 1, so this branch is not reached
            DetailsViewHolder holderOther = convertView == null ? new DetailsViewHolder() : (DetailsViewHolder) convertView.getTag();
            holderOther.rootLayout.setBackgroundDrawable(null);

        } else {

            DetailsViewHolder holder;
            // On a row's first use, the layout is inflated without attaching (the ListView
            // attaches it) and every child lookup is cached in a holder, so later binds skip
            // findViewById.
            if (convertView == null) {

                holder = new DetailsViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_list_details_wethear, parent, false);

                holder.timeHourText = (TextView) convertView.findViewById(R.id.tvTimeHour);

                holder.dateText = (TextView) convertView.findViewById(R.id.tvDateHourly);
                holder.humidityText = (TextView) convertView.findViewById(R.id.tvHumidity);
                holder.rainChanceText = (TextView) convertView.findViewById(R.id.tvRainChanceValueDetail);
                holder.rainChanceIcon = (ImageView) convertView.findViewById(R.id.ivIconRainChanceDetail);
                holder.precipitationText = (TextView) convertView.findViewById(R.id.tvPrecipitation);
                holder.windSpeedText = (TextView) convertView.findViewById(R.id.tvWidSpeed);
                holder.windChillText = (TextView) convertView.findViewById(R.id.tvWillChill);
                holder.dewPointText = (TextView) convertView.findViewById(R.id.tvDewPoint);
                holder.cloudCoverText = (TextView) convertView.findViewById(R.id.tvCloudCover);
                holder.ozoneText = (TextView) convertView.findViewById(R.id.tv_ozone);
                holder.pressureText = (TextView) convertView.findViewById(R.id.tvPressure);
                holder.weatherIcon = (ImageView) convertView.findViewById(R.id.ivWeather);
                holder.weatherDayIcon = (ImageView) convertView.findViewById(R.id.ivWeatherDay);
                holder.temperatureText = (TextView) convertView.findViewById(R.id.tvTemperature);
                holder.minTemperatureText = (TextView) convertView.findViewById(R.id.tvMinTemperature);
                holder.maxTemperatureText = (TextView) convertView.findViewById(R.id.tvMaxTemperature);
                holder.windDirectionText = (TextView) convertView.findViewById(R.id.tvWindDrect);
                holder.dayText = (TextView) convertView.findViewById(R.id.tvDay);
                holder.summaryText = (TextView) convertView.findViewById(R.id.tv_summary_item);
                holder.typeTemperatureText = (TextView) convertView.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout = (LinearLayout) convertView.findViewById(R.id.llTemperature);
                holder.minMaxTemperatureLayout = (LinearLayout) convertView.findViewById(R.id.llMinMaxTemperature);
                holder.uvIndexText = (TextView) convertView.findViewById(R.id.tv_uv_index);
                holder.moonPhasesText = (TextView) convertView.findViewById(R.id.tv_moon_phases);
                holder.backgroundImage = (ImageView) convertView.findViewById(R.id.img_background);
                holder.blurImage = convertView.findViewById(R.id.img_blur);
                holder.detailItemLayout = convertView.findViewById(R.id.ll_detail_weather_item);
                holder.detailItemText = convertView.findViewById(R.id.tv_detail_weather_item);


                // The tag is how recycled rows get their holder back in the else branch.
                convertView.setTag(holder);

            } else {
                holder = (DetailsViewHolder) convertView.getTag();
            }
            // Reset on each bind so recycled rows start from the same state.
            holder.blurImage.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.VISIBLE);

            // Shows up to three decimals with no trailing zeros and at least one integer digit:
            // 2.5 gives "2.5" and 0.0004 gives "0".
            final DecimalFormat df = new DecimalFormat("#0.###");
            // The listener is replaced on every bind and captures this call's position, so a
            // recycled row opens the entry it shows now.
            holder.detailItemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailsFragment == null) {
                        detailsFragment = new WeatherDetailDialog();
                    }
                    // Only the object that matches itemType is set; the other stays null when
                    // passed to showDetailItemDialog.
                    DataHour dataHour = null;
                    DataDay dataDay = null;
                    if (itemType.equals(FeedbackConfig.DETAIL_TYPE_HOURLY)) {
                        dataHour = (DataHour) hours.get(position);
                    } else if (itemType.equals(FeedbackConfig.DETAIL_TYPE_DAILY)) {
                        dataDay = (DataDay) days.get(position);
                    }
                    detailsFragment.showDetailItemDialog(context, dataDay, dataHour, timeOffset, timeZone, moonPhase);
                }
            });
            // The wind builder starts with its label, while the moon label is added only when its
            // text is set; all three builders are trimmed and set after both mode blocks.
            StringBuilder windDirectionString = new StringBuilder();
            windDirectionString.append(windDirectionLabel);

            StringBuilder rainChanceString = new StringBuilder();
            StringBuilder moonPhaseString = new StringBuilder();

            // Hourly mode shows the single-temperature layout and hides the day text, the min/max
            // layout and the daily icon.
            if (itemType.equals(FeedbackConfig.DETAIL_TYPE_HOURLY)) {
                DataHour dataHour = (DataHour) hours.get(position);
                holder.dayText.setVisibility(View.GONE);
                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxTemperatureLayout.setVisibility(View.GONE);

                // The icon is switched to snow when the type is not rain, and back to rain
                // otherwise, as a recycled view may still show the snow icon.
                if (!WeatherUtils.isRain(context, dataHour.getPrecipType())) {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                } else {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }

                // The probability is a fraction string: "0.25" gives 25, and the int cast
                // truncates rather than rounds. A null value shows 0%; an unparseable one appends
                // " 0", which the final trim reduces to "0%".
                try {
                    rainChanceString.append((int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0"
                            : dataHour.getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    rainChanceString.append(" 0");
                }
                rainChanceString.append("%");
                // Hourly summaries are capped at two lines; the daily branch leaves the line limit
                // unchanged.
                holder.summaryText.setMaxLines(2);
                holder.summaryText.setText(WeatherUtils.translateSummary(dataHour.getSummary(), context));
                // Model temperatures are shown as they are in Fahrenheit mode and converted
                // otherwise, so they hold Fahrenheit values; Math.round gives whole degrees, so
                // 71.6 shows 72.
                if (useFahrenheit) {
                    holder.dewPointText.setText(dewPointLabel + Math.round(dataHour.getDewPoint()));
                    holder.temperatureText.setText(Math.round(dataHour.getTemperature()) + "");
                    holder.typeTemperatureText.setText("F");
                    holder.windChillText.setText(windChillLabel + Math.round(dataHour.getApparentTemperature()));
                } else {
                    holder.dewPointText.setText(dewPointLabel + Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint())));
                    holder.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature())) + "");
                    holder.typeTemperatureText.setText("C");
                    holder.windChillText.setText(windChillLabel + Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature())) + "");
                }

                // The stored unit is compared with Precipitation.mm, which is also the default
                // when nothing is saved. mm goes through convertToMm; any other setting shows the
                // raw intensity with the inch unit.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.precipitationText.setText(precipitationLabel + df.format(WeatherUtils.convertToMm(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
                } else {
                    holder.precipitationText.setText(precipitationLabel + df.format(dataHour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
                }
                holder.windSpeedText.setText(windSpeedLabel + WeatherUtils.formatWindSpeed(context, dataHour.getWindSpeed()));

                // Pressure arrives in mbar, and the preference defaults to mbar. hPa and mbar show
                // the same rounded number; only the unit text differs. mmHg is rounded to a whole
                // number and inHg shows two decimals, so 1013 mbar in inHg shows 29.91.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(WeatherUtils.convertToMmHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    holder.pressureText.setText(pressureLabel + new DecimalFormat("#0.00").format(WeatherUtils.convertToInHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
                } else {
                    holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_mbar));
                }

                // The cast drops the fraction, so 5.9 shows 5.
                int uvIndex = (int) dataHour.getUvIndex();
                holder.uvIndexText.setText(uvIndexLabel + uvIndex + "");

                // Times are in seconds, so they are multiplied by 1000L into milliseconds before
                // formatting with the offset; the pattern chooses 24-hour or 12-hour text.
                if (!twelveHourClock) {
                    holder.timeHourText.setText(DateFormatter.formatWithOffsetAndPattern(dataHour.getTime() * 1000L, timeOffset, "HH:mm"));
                } else {
                    holder.timeHourText.setText(DateFormatter.formatWithOffsetAndPattern(dataHour.getTime() * 1000L, timeOffset, "hh:mm a"));
                }

                holder.dateText.setText(DateFormatter.formatDateLocalized(dataHour.getTime() * 1000L, timeOffset, context));
                // Cloud cover and humidity are fractions: 0.734 times 100.0 rounds to 73.
                holder.cloudCoverText.setText(cloudCoverLabel + Math.round(dataHour.getCloudCover() * 100.0) + "%");
                holder.humidityText.setText(humidityLabel + Math.round((dataHour.getHumidity() * 100.0)) + "%");
                // Ozone is shown unformatted with the Dobson unit string and no label.
                holder.ozoneText.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));
                // The icon comes from both the summary and the icon code; hourly rows show it in
                // weatherIcon, daily rows in weatherDayIcon.
                int dayIcon = WeatherUtils.getWeatherIconResource(dataHour.getSummary(), dataHour.getIcon());
                windDirectionString.append(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
                // Hourly rows use the adapter-wide moonPhase instead of a per-entry value; a
                // non-numeric string throws NumberFormatException here.
                moonPhaseString.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));
                holder.weatherIcon.setImageResource(dayIcon);
                holder.weatherDayIcon.setVisibility(View.GONE);
            }

            // Daily mode shows min and max in place of the single temperature, and puts date text
            // in both the time and the date views.
            if (itemType.equals(FeedbackConfig.DETAIL_TYPE_DAILY)) {
                DataDay dataDay = (DataDay) days.get(position);
                holder.dayText.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);

                if (!WeatherUtils.isRain(context, dataDay.getPrecipType())) {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                } else {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }
                // The conversion matches the hourly branch: fraction times 100, truncated, with 0%
                // for a null or unparseable value.
                try {
                    rainChanceString.append((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0"
                            : dataDay.getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    rainChanceString.append(" 0");
                }
                rainChanceString.append("%");

                holder.summaryText.setText(WeatherUtils.translateSummary(dataDay.getSummary(), context));
                // Wind chill shows the day's maximum apparent temperature; all four values follow
                // the same Fahrenheit-or-converted rule as hourly rows.
                if (useFahrenheit) {
                    holder.windChillText.setText(windChillLabel + Math.round(dataDay.getApparentTemperatureMax()));
                    holder.dewPointText.setText(dewPointLabel + Math.round(dataDay.getDewPoint()));
                    holder.maxTemperatureText.setText(Math.round(dataDay.getTemperatureMax()) + "");
                    holder.minTemperatureText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                } else {
                    holder.windChillText.setText(windChillLabel + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax())));
                    holder.dewPointText.setText(dewPointLabel + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint())));
                    holder.maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                    holder.minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                }

                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.precipitationText.setText(precipitationLabel + df.format(WeatherUtils.convertToMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
                } else {
                    holder.precipitationText.setText(precipitationLabel + df.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
                }
                holder.windSpeedText.setText(windSpeedLabel + WeatherUtils.formatWindSpeed(context, dataDay.getWindSpeed()));

                // The unit choice matches the hourly branch and reads PRESSURE_UNIT again for each
                // comparison.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(WeatherUtils.convertToMmHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    holder.pressureText.setText(pressureLabel + new DecimalFormat("#0.00").format(WeatherUtils.convertToInHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
                } else {
                    holder.pressureText.setText(pressureLabel + String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));
                }

                int uvIndex = (int) dataDay.getUvIndex();

                holder.uvIndexText.setText(uvIndexLabel + uvIndex + "");
                holder.cloudCoverText.setText(cloudCoverLabel + Math.round((dataDay.getCloudCover()) * 100.0) + "%");
                // formatDayLabel uses the time zone name, unlike the offset-based DateFormatter
                // calls; its result goes into dateText and the localized date into timeHourText.
                String date = WeatherUtils.formatDayLabel(dataDay.getTime(), timeZone, context);

                // dayText was made visible above and is cleared and hidden again here, so daily
                // rows end with it hidden.
                holder.dayText.setText("");
                holder.dayText.setVisibility(View.GONE);
                holder.dateText.setText(date);
                holder.timeHourText.setText(DateFormatter.formatDateLocalized(dataDay.getTime() * 1000L, timeOffset, context));
                holder.humidityText.setText(humidityLabel + Math.round((dataDay.getHumidity() * 100.0)) + "%");

                // Hidden because daily rows show only the min and max values.
                holder.temperatureText.setVisibility(View.GONE);
                holder.ozoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));

                int dayIcon = WeatherUtils.getWeatherIconResource(dataDay.getSummary(), dataDay.getIcon());
                windDirectionString.append(WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
                // Daily rows take the phase from each DataDay, parsed as a double.
                moonPhaseString.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));

                holder.weatherDayIcon.setImageResource(dayIcon);
                holder.weatherIcon.setVisibility(View.GONE);
            }
            // Trimming removes the leading space of the " 0" fallback and any space left at either
            // end by a label.
            holder.windDirectionText.setText(windDirectionString.toString().trim());
            holder.rainChanceText.setText(rainChanceString.toString().trim());
            // Unlike the other two, this label is added here and only the phase name is trimmed.
            holder.moonPhasesText.setText(moonPhasesLabel + moonPhaseString.toString().trim());


        }

        return convertView;
    }

    /**
     * Caches a row's child views; filled once at inflation and stored as the row's tag.
     */
    public class DetailsViewHolder {

        TextView timeHourText;
        TextView dateText;
        TextView humidityText;
        TextView rainChanceText;
        TextView precipitationText;
        TextView windSpeedText;
        TextView windChillText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;

        ViewGroup rootLayout;
        TextView temperatureText;
        TextView minTemperatureText;
        TextView maxTemperatureText;
        TextView windDirectionText;
        TextView dayText;
        TextView summaryText;
        TextView typeTemperatureText;
        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        ImageView weatherIcon, weatherDayIcon, rainChanceIcon;
        TextView moonPhasesText;
        TextView uvIndexText, ozoneText;
        ImageView backgroundImage;
        View blurImage;
        View detailItemLayout;
        View detailItemText;
    }

}
