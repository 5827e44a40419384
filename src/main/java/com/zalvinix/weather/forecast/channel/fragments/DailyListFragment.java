/*
 * Shows a list of daily forecasts for one place, taken entirely from the fragment's arguments and
 * never fetched. onCreateView() inflates the layout, bumps FeedbackConfig.detailScreenCount and
 * runs initViews(). initViews() makes the toolbar the host's action bar with an up button,
 * attaches the bottom banner, copies the day list into dayItems and binds a DetailsAdapter in
 * daily mode. When the temperature unit or time format changes, the adapter is rebuilt so it picks
 * up the new isFahrenheit() and isTimeFormat12h() values.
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
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;

import java.util.ArrayList;

public class DailyListFragment extends BaseWeatherFragment {
    private View rootView;
    private Toolbar toolbar;
    private ListView listView;
    private LinearLayout bottomBanner;
    /**
     * The list the adapter actually displays; updateData() fills it from days, and this same
     * instance goes to every adapter built here.
     */
    private ArrayList<Object> dayItems = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();
    private DetailsAdapter adapter;
    private String timeZone;
    /**
     * Passed unchanged from the KEY_OFFSET argument to each DetailsAdapter.
     */
    private int offset = 0;
    private String addressName;
    private TextView addressText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        FeedbackConfig.detailScreenCount++;
        initViews();
        return rootView;
    }

    private void updateData() {
        // Clearing first keeps the list free of duplicates if this runs more than once.
        dayItems.clear();
        dayItems.addAll(days);
    }

    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_daily);
        addressText = rootView.findViewById(R.id.tv_address_name);

        listView = rootView.findViewById(R.id.lvDay);
        bottomBanner = rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The banner is attached before the arguments are read, so it appears even when the list
        // ends up empty.
        updateBanner();

        Bundle bundle = getArguments();
        // getArguments() must carry these keys; a missing Bundle throws here, and a missing "KEY_DAY" makes
        // days null so updateData() throws.
        days = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offset = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        updateData();
        // The hourly slot is null and FeedbackConfig.dailyListType picks the daily layout. The
        // unit and format flags are read only once, here, which is why the change handlers below
        // build a new adapter instead of refreshing this one.
        adapter = new DetailsAdapter(getActivity(), null, dayItems, timeZone, offset, FeedbackConfig.dailyListType, isFahrenheit(), isTimeFormat12h());
        listView.setAdapter(adapter);
        // With no days the list is hidden and the host background is switched to
        // bg_search_location through activity, so activity must be non-null at this point.
        if (dayItems.size() == 0) {
            listView.setVisibility(View.GONE);
            activity.setHomeBackground(R.drawable.bg_search_location);
        } else
            listView.setVisibility(View.VISIBLE);

        adapter.notifyDataSetChanged();
    }

    public void updateBanner() {
        AdHelper.attachAdView(bottomBanner, FeedbackConfig.mBannerAds);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // isFahrenheit() is only read when an adapter is built, so a new adapter is needed;
        // dayItems itself is reused.
        adapter = new DetailsAdapter(getActivity(), null, dayItems, timeZone, offset, FeedbackConfig.dailyListType, isFahrenheit(), isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();

        adapter = new DetailsAdapter(getActivity(), null, dayItems, timeZone, offset, FeedbackConfig.dailyListType, isFahrenheit(), isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
