/*
 * Loads and shows the hourly forecast for one place on one day, identified by coordinates and a
 * time in seconds. newInstance() packs the place, time zone, coordinates and time into the
 * arguments, and onCreate() unpacks them and creates a WeatherFetcher. onCreateView() builds the
 * views and calls loadWeather() only when those arguments were present. loadWeather() first checks
 * the hourly cache in ApplicationModules and shows a hit at once; on a miss it shows a toast when
 * offline or asks the fetcher, whose reply reaches onSuccess() to be parsed, shown and cached. The
 * loading flag and hourlyData decide whether updateBanner() also fills the empty-state banner.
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
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.format.AdHelper;
import com.zalvinix.weather.forecast.channel.format.DateFormatter;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.DataHour;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.network.WeatherFetcher;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Hourly detail screen for one location and day: reads its arguments in onCreate(), then shows cached
 * data or fetches it.
 */
public class HourlyWeatherFragment extends BaseWeatherFragment {
    private String timeZone;
    private WeatherFetcher weatherRequester;

    private View progressBar;
    private View rootView;

    private TextView addressText;
    private TextView timeText;

    private String addressName;
    private double latitude;
    private double longitude;
    /**
     * The day's time in seconds; it is multiplied by 1000 wherever a date is formatted and is
     * appended to the cache key.
     */
    private long time;
    private Toolbar toolbar;

    private ArrayList<Object> hourlyData = new ArrayList<>();
    private DetailsAdapter adapter;
    /**
     * Offset in milliseconds, 0 until showWeather() parses the entity's offset given in hours; for
     * example "5.5" becomes 5.5 × 3,600,000 = 19,800,000.
     */
    private int offsetMillis = 0;
    private boolean loaded = false;
    /**
     * Optional; if set before showWeather() runs, its moon phase goes to the adapter.
     */
    private DataDay dataDay;

    private LinearLayout bottomBanner;
    private LinearLayout emptyBanner;

    /**
     * While true, updateBanner() never attaches the empty banner; it is cleared by a cached or
     * fetched result.
     */
    private boolean loading = true;  // Flag to track loading state
    /**
     * Makes sure the heading is rewritten with the localized date only on the first showWeather()
     * call.
     */
    private boolean timeTextSet = false;
    private ListView listView;

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setDataDay(DataDay data) {
        this.dataDay = data;
    }

    /**
     * The keys written here must match those read in onCreate(); "address_name" also serves as the
     * marker that arguments were supplied.
     */
    public static HourlyWeatherFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without the address_name key the fields stay unset and weatherRequester stays null, so
        // onCreateView() falls back to the superclass view and loadWeather() is never reached.
        if (bundle != null && bundle.containsKey("address_name")) {
            addressName = bundle.getString("address_name");
            timeZone = bundle.getString("timeZone");
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            time = bundle.getLong("time");
            // The fetcher reports back to this fragment through the FetchListener methods
            // onSuccess() and onError().
            weatherRequester = new WeatherFetcher(this);

            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hourly view is only built when the location arguments were supplied
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadWeather();

            return rootView;
        }
        // Falls back to Fragment's default view creation.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        timeText = rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);
        bottomBanner = rootView.findViewById(R.id.ll_banner_bottom);
        emptyBanner = rootView.findViewById(R.id.ll_banner_empty);
        updateBanner();
        // The spinner is shown up front, and loadWeather(), onSuccess() or onError() hides it once
        // an outcome is known.
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // offsetMillis is still 0 here, so this first heading uses a zero offset and the user's
        // date pattern; showWeather() replaces it once the real offset is known.
        timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatWithOffsetAndPattern((time * 1000L), offsetMillis, WeatherUtils.getDateFormatPattern(getContext())));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Loads the hourly weather from the cache or, when online, from the network.
     */
    public void loadWeather() {
        // The doubles keep their default string form, so latitude 10.5, longitude -3.25 and time
        // 86400 give the cache key "10.5,-3.25,86400".
        String strCoordinates = latitude + "," + longitude;

        // The cache is keyed by place and day, as two places in one time zone share the day's time.
        WeatherEntity weather = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), strCoordinates + "," + time);

        // A cache hit is shown at once without touching the network, and loading is cleared so a
        // later updateBanner() can add the empty banner.
        if (weather != null) {
            loading = false;
            progressBar.setVisibility(View.GONE);
            showWeather(weather);

        } else {
            // Offline with no cache, only a toast appears and the spinner is hidden; loading stays
            // true, so no empty banner is added.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The reply arrives later in onSuccess() or onError(), and both of them hide the
                // spinner.
                weatherRequester.fetchHourlyWeather(latitude, longitude, time);
            }
        }
    }

    public void updateBanner() {
        AdHelper.attachAdView(bottomBanner, FeedbackConfig.mBannerAds);
        // The empty-state banner is added only once loading has finished and there are no hours to
        // show.
        if (!loading && hourlyData.isEmpty())
            AdHelper.attachAdView(emptyBanner, FeedbackConfig.mBannerAds);
    }


    private void setHourlyData(List<DataHour> data) {
        // A null list leaves the hours shown before in place instead of clearing them.
        if (data != null) {
            hourlyData.clear();
            hourlyData.addAll(data);
        }
    }

    public void showWeather(WeatherEntity weather) {
        loading = false; // Weather loaded, set loading to false

        if (weather != null) {
            try {
                // The offset arrives as hours in text and is scaled to milliseconds; the int cast
                // holds any real offset, since even 14 hours is only 50,400,000.
                offsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);

            } catch (NumberFormatException ex) {
                // keep the previous offset
            }

            if (!timeTextSet) {
                // The heading is reformatted with the localized date and the parsed offset.
                timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatDateLocalized((time * 1000L), offsetMillis, getContext()));
                timeTextSet = true; // Mark timeText as set
            }

            // weather.getHourly() must be non-null; when called from onSuccess() a failure here is
            // caught and logged, but from loadWeather() it propagates.
            setHourlyData(weather.getHourly().getData());
            timeZone = weather.getTimezone();

            // The adapter gets the hourly list but no day list, and uses the offset just parsed
            // from the entity.
            adapter = new DetailsAdapter(getActivity(), hourlyData, null, weather.getTimezone(),
                    offsetMillis, FeedbackConfig.hourlyListType, isFahrenheit(), isTimeFormat12h());

            if (dataDay != null)
                adapter.setMoonPhase(dataDay.getMoonPhase());
            listView.setAdapter(adapter);

            adapter.notifyDataSetChanged();
            // With no hours the list is hidden, the background switched and updateBanner() run
            // again, which now adds the empty banner because loading is false.
            if (hourlyData.size() == 0) {
                listView.setVisibility(View.GONE);
                activity.setHomeBackground(R.drawable.bg_search_location);
                updateBanner();
            } else
                listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(RequestType type, String response, String tag) {
        super.onSuccess(type, response, tag);
        progressBar.setVisibility(View.GONE);
        loading = false; // Weather loading finished, set loading to false

        // Only hourly replies are handled, and the fetcher's fetching flag is cleared before the
        // response is parsed.
        if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherRequester.setFetching(false);
            WeatherEntity weatherResponse = WeatherUtils.parseWeatherEntity(response);
            if (weatherResponse != null) {
                try {
                    // Entities without a currently block are neither shown nor cached.
                    if (weatherResponse.getCurrently() != null) {
                        showWeather(weatherResponse);
                        String strCoordinates = latitude + "," + longitude;
                        // The cache entry is stored under the place and the request tag (the day's time).
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), strCoordinates + "," + tag, weatherResponse);
                    }
                } catch (Exception npe) {
                    // Any exception while showing or saving is logged and not rethrown, so the
                    // spinner stays hidden and the earlier view stays in place.
                    DebugLog.loge(npe);
                }
            }
        }
    }

    @Override
    public void onError(RequestType type, int code, String message) {
        super.onError(type, code, message);
        // Errors only hide the spinner; loading stays true, so the empty banner is not added.
        progressBar.setVisibility(View.GONE);
    }
}
