/*
 * Shows the hourly forecast for one place from data passed in the arguments, with no network
 * access. onCreateView() counts the screen in FeedbackConfig.detailScreenCount and runs
 * initViews(). initViews() makes the toolbar the host's action bar, attaches the bottom banner,
 * reads the hourly and daily lists plus time zone, offset and address, and binds a DetailsAdapter
 * in hourly mode. The adapter also gets the moon phase of the first entry in the day list. A
 * change of temperature unit, time format or display setting rebuilds the adapter the same way, so
 * the new preferences take effect.
 */
package com.zalvinix.weather.forecast.channel.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.adapters.DetailsAdapter;
import com.zalvinix.weather.forecast.channel.format.AdHelper;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.DataHour;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;

import java.util.ArrayList;

public class HourlyListFragment extends BaseWeatherFragment {
    private String timeZone;
    private View rootView;

    private TextView addressText;
    private TextView timeText;

    private String addressName;

    private Toolbar toolbar;

    private ArrayList<Object> hourlyItems = new ArrayList<>();
    /**
     * Typed as Object because it is read straight from the KEY_DAY argument; element 0 is later
     * cast to DataDay, so the list must be non-empty and start with a DataDay.
     */
    private ArrayList<Object> days = new ArrayList<>();
    /**
     * Becomes null if KEY_HOURLY is absent, and updateData() then leaves hourlyItems as it was.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private DetailsAdapter adapter;


    private LinearLayout bottomBanner;


    private ListView listView;
    private int offset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        FeedbackConfig.detailScreenCount++;
        initViews();

        return rootView;
    }


    private void updateData() {
        // Guards against a missing KEY_HOURLY argument, which leaves hourlyItems empty on the
        // first call.
        if (hourlyData == null)
            return;
        hourlyItems.clear();
        hourlyItems.addAll(hourlyData);
    }

    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        timeText = rootView.findViewById(R.id.tv_hourly_time);

        listView = rootView.findViewById(R.id.lvHour);
        bottomBanner = rootView.findViewById(R.id.ll_banner_bottom);


        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        updateBanner();

        Bundle bundle = getArguments();
        hourlyData = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        days = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");

        // Runs after the lists are read and before the adapter is built, so the adapter receives
        // the filled hourlyItems.
        updateData();

        timeZone = bundle.getString("KEY_TIMEZONE");
        offset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");

        addressText.setText(addressName);
        timeText.setText(getContext().getString(R.string.title_hourly_weather));

        // Unlike the daily screen, both the hourly items and the day list go to the adapter, and
        // FeedbackConfig.hourlyListType picks the hourly layout.
        adapter = new DetailsAdapter(getActivity(), hourlyItems, days, timeZone,
                offset, FeedbackConfig.hourlyListType, isFahrenheit(), isTimeFormat12h());
        // days.get(0) throws if the day list is empty, and the cast fails if its first element is
        // not a DataDay.
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Visibility is decided after binding; with no hours the host background switches to
        // bg_search_location.
        if (hourlyItems.size() == 0) {
            listView.setVisibility(View.GONE);
            activity.setHomeBackground(R.drawable.bg_search_location);
        } else
            listView.setVisibility(View.VISIBLE);
    }

    public void updateBanner() {
        AdHelper.attachAdView(bottomBanner, FeedbackConfig.mBannerAds);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        adapter = new DetailsAdapter(getActivity(), hourlyItems, days, timeZone,
                offset, FeedbackConfig.hourlyListType, isFahrenheit(), isTimeFormat12h());
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();

        adapter = new DetailsAdapter(getActivity(), hourlyItems, days, timeZone,
                offset, FeedbackConfig.hourlyListType, isFahrenheit(), isTimeFormat12h());
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDisplaySettingChanged() {
        super.onDisplaySettingChanged();

        // Unlike the daily list, a display-setting change is also handled here, by rebuilding the
        // adapter with the same arguments as initViews().
        adapter = new DetailsAdapter(getActivity(), hourlyItems, days, timeZone,
                offset, FeedbackConfig.hourlyListType, isFahrenheit(), isTimeFormat12h());
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
