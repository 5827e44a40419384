/*
 * Shows the weather for one saved or current location: it reads a stored forecast from the local
 * store, fetches a new one over the network when the stored copy is missing or old, and fills the
 * home screen, the hourly line chart, the daily bar chart and two horizontal lists from it.
 * Control runs from updateAddress to CachedWeatherTask, then on stale data to
 * loadWeatherForLocation and LoadWeatherTask, then to the WeatherFetcher request, onSuccess and
 * FetchWeatherTask; each path that has a forecast ends in updateUI. updateUI stores the forecast
 * in shared fields (weatherEntity, currently, today, hourlyData, dailyData, timezone,
 * timezoneOffset), which the unit, time-format and lifecycle callbacks and the click handlers
 * later read to redraw or to open detail screens. bindViews must run before any of this, because
 * every view field is assigned there. Locations flagged as ad views show an ad page instead and
 * never load weather.
 */
package com.zalvinix.weather.forecast.channel.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.adapters.BarChartAdapter;
import com.zalvinix.weather.forecast.channel.adapters.DailyAdapter;
import com.zalvinix.weather.forecast.channel.adapters.HomeHourlyAdapter;
import com.zalvinix.weather.forecast.channel.custom.RoundedValueFormatter;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.network.WeatherFetcher;
import com.zalvinix.weather.forecast.channel.format.AdHelper;
import com.zalvinix.weather.forecast.channel.format.AppLinks;
import com.zalvinix.weather.forecast.channel.format.DateFormatter;
import com.zalvinix.weather.forecast.channel.format.IconResolver;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.Preference;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.BarChartItem;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.Precipitation;
import com.zalvinix.weather.forecast.channel.models.Pressure;
import com.zalvinix.weather.forecast.channel.models.WindSpeed;
import com.zalvinix.weather.forecast.channel.models.weather.Currently;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.DataHour;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.zalvinix.weather.forecast.channel.weather.listener.ActionHandler;
import com.zalvinix.weather.forecast.channel.weather.listener.CardClickListener;
import com.zalvinix.weather.forecast.channel.weather.listener.HomeActionListener;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the refresh, click, home-action, action and card-click callbacks itself, so listeners
 * and adapters are handed this instance. It uses activity and the isFahrenheit, isTimeFormat12h
 * and isBackgroundHidden lookups, none of which are declared here.
 */
public class WeatherFragment extends BaseWeatherFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        HomeActionListener, ActionHandler, CardClickListener {
    /**
     * Fixed at true, so the AssertionError checks in updateAddress and bindViews are never taken.
     */
    private static final boolean assertionsOff = true;
    /**
     * Each of the three task fields holds the latest run, so that starting a new one can cancel
     * the previous one; cancel(true) makes AsyncTask skip onPostExecute, so a cancelled read never
     * reaches updateUI.
     */
    LoadWeatherTask loadWeatherTask;
    CachedWeatherTask cachedWeatherTask;
    private FetchWeatherTask fetchWeatherTask;
    private View rootView;
    private LinearLayout locationLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ScrollView scrollWeather;
    /**
     * Kept so that updateUI can detach the listener it added last time before adding a new one;
     * the listener added in bindViews is not stored here.
     */
    private android.view.ViewTreeObserver.OnScrollChangedListener scrollListener;
    private ScrollView adsScrollView;
    private RecyclerView hourlyRecycler;
    private RecyclerView dailyRecycler;
    private RecyclerView dailyChartRecycler;
    private TextView hourTypeText;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private TextView maxTemperatureText;
    private TextView minTemperatureText;
    private TextView chanceOfRainText;
    private TextView windText;
    private TextView summaryText;
    private ImageView precipTypeImage;
    private ImageView rateButton;
    private ImageView shareButton;
    private TextView humidityText;
    private TextView precipitationText;
    private TextView apparentTemperatureText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView uvIndexText;
    private TextView pressureText;
    private TextView sunsetText;
    private ImageView weatherIcon;
    private TextView moonPhaseText;
    private ImageView moonPhaseImage;
    private TextView rainProbabilityText;
    private TextView currentlyDetailText;
    private TextView weatherDetailText;
    private LinearLayout detailCurrentlyLayout;
    private LinearLayout detailWeatherLayout;
    private LinearLayout homeWeatherLayout;
    private RelativeLayout adsLayout;
    //ads
    private LinearLayout adLayoutNative;
    private LinearLayout adLayoutTwo;
    private LinearLayout adLayoutBottom;
    private LinearLayout adViewBottomLayout;
    private LinearLayout adLayoutMed;
    private LineChart hourlyChart;
    private WeatherDetailDialog currentlyDetailDialog;
    /**
     * Created in onCreateView with this fragment passed in; onError clears its fetching flag for
     * weather requests.
     */
    private WeatherFetcher weatherRequestManager;
    /**
     * These start as empty models and lists, so that onResume and the click handlers have objects
     * to read before the first updateUI replaces them.
     */
    private Address address = new Address();
    private com.zalvinix.weather.forecast.channel.models.weather.Currently currently = new Currently();
    private WeatherEntity weatherEntity;
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    /**
     * Set from the forecast in updateUI; onTimeFormatChanged treats a non-null value as a sign
     * that a forecast has been shown.
     */
    private String timezone;
    /**
     * Offset from UTC in milliseconds, used for every date and time text; for example an offset
     * string of "5.5" gives 5.5 * 60 * 60 * 1000 = 19800000.
     */
    private int timezoneOffset = 0;
    /**
     * When true, updateUI also persists the forecast and replaces timezoneOffset with the device's
     * own offset before saving it under KEY_HOME_ADDRESS_OFFSET.
     */
    private boolean addToDatabase;
    private HomeHourlyAdapter hourlyAdapter;
    private DailyAdapter dailyAdapter;

    /**
     * The system needs this empty constructor to recreate the fragment; newInstance is the way to
     * pass the address.
     */
    public WeatherFragment() {
    }

    /**
     * Packs the address and the load flag into the arguments bundle, so the address survives
     * fragment recreation; onCreateView reads back only "Address".
     */
    public static WeatherFragment newInstance(Address address, boolean isLoaded) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", isLoaded);
        args.putSerializable("Address", address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before anything else reads the view fields. The add-location button is
        // hidden once more than three addresses are saved: four saved addresses hide it, three
        // keep it visible.
        rootView = inflater.inflate(com.zalvinix.weather.forecast.channel.R.layout.fragment_home, container, false);
        bindViews();
        List<Address> addresses = Preference.getAddressList(getContext());
        if (addresses != null && addresses.size() > 3) {
            activity.getAddLocationButton().setVisibility(View.GONE);
        } else {
            activity.getAddLocationButton().setVisibility(View.VISIBLE);
        }
        // Restores the address from the arguments; updateAddress may replace it later.
        address = (Address) getArguments().getSerializable("Address");
        weatherRequestManager = new WeatherFetcher(this);
        return rootView;
    }

    /**
     * Called when the shown location changes: records the address and the persistence flag, sets
     * the toolbar title, and then either shows the ad page or starts a stored-forecast read for
     * the location's coordinates. A null address is ignored and all state stays as it was.
     */
    public void updateAddress(Address address, boolean addToDatabase) {
        if (address == null) return;
        this.address = address;
        this.addToDatabase = addToDatabase;
        final boolean isAdView = this.address.isAdView();

        if (!assertionsOff && activity == null) {
            throw new AssertionError();
        }
        List<Address> addresses = Preference.getAddressList(getContext());
        if (addresses != null && addresses.size() > 3) {
            activity.getAddLocationButton().setVisibility(View.GONE);
        } else {
            activity.getAddLocationButton().setVisibility(View.VISIBLE);
        }

        // A current-location entry with no formatted name gets the txt_current_location string, so
        // the toolbar title is not blank.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(com.zalvinix.weather.forecast.channel.R.string.txt_current_location));
        }
        activity.setToolbarTitle(this.address.getFormatted_address());

        // Ad pages hide the weather layout entirely and start no weather load.
        if (isAdView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);

            AdHelper.attachAdView(adLayoutTwo, FeedbackConfig.mBannerAds);
            AdHelper.attachAdView(adLayoutNative, FeedbackConfig.mLargeBannerAdsPage);
            adsScrollView.fullScroll(ScrollView.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);

            scrollWeather.fullScroll(ScrollView.FOCUS_UP);

            // The "lat,lng" string, for example "12.5,100.25", is the key of the stored forecast.
            // A read still running for an earlier address is cancelled first, so its result can't
            // be drawn after this one.
            if (this.address != null && this.address.getGeometry() != null) {
                String coordinates = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                if (cachedWeatherTask != null) {
                    cachedWeatherTask.cancel(true);
                }
                cachedWeatherTask = new CachedWeatherTask(this.getContext(), coordinates);
                cachedWeatherTask.execute("");
            }
        }
    }

    /**
     * Fills the ad containers for the current page: ad pages use the native and second slots,
     * weather pages use the medium and bottom slots.
     */
    public void updateAdLayout() {
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.attachAdView(adLayoutNative, FeedbackConfig.mLargeBannerAdsPage);
            AdHelper.attachAdView(adLayoutTwo, FeedbackConfig.mBannerAds);
            adsScrollView.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdHelper.attachAdView(adLayoutMed, FeedbackConfig.mLargeBannerAdsPage);
            AdHelper.attachAdView(adLayoutBottom, FeedbackConfig.mBannerAds);
        }
    }

    /**
     * Starts LoadWeatherTask, which rereads the stored forecast and decides whether a network
     * fetch is needed. It returns silently when the fragment has no context or the address has no
     * coordinates; in that case a swipe-refresh spinner started by onRefresh stays on.
     */
    private void loadWeatherForLocation() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }
        double longitude = address.getGeometry().getLocation().getLng();
        double latitude = address.getGeometry().getLocation().getLat();

        DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
        try {
            if (loadWeatherTask != null) {
                loadWeatherTask.cancel(true);
            }
            // The key string puts latitude first, while the LoadWeatherTask constructor takes
            // longitude before latitude.
            String coordinates = latitude + "," + longitude;
            loadWeatherTask = new LoadWeatherTask(context, coordinates, longitude, latitude);
            loadWeatherTask.execute("");
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh goes through the same age check as a normal load, so a stored forecast
        // still inside LoadWeatherTask's age limit is not fetched again.
        swipeRefreshLayout.setRefreshing(true);
        loadWeatherForLocation();
        activity.setWeatherLoaded(true);
    }

    /**
     * Looks up every view from rootView and wires the listeners; it must run after rootView is
     * inflated and before any method touches a view field. The weather page starts visible, and
     * the currently-detail link stays hidden until updateUI finds the summary cut off.
     */
    public void bindViews() {
        locationLayout = (LinearLayout) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onLocationClick();
            }
        });
        //ads
        adLayoutNative = (LinearLayout) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.ll_native_home_page);
        adLayoutTwo = (LinearLayout) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.ll_ads_two);
        adLayoutBottom = (LinearLayout) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.ll_AdView_Botton);
        adLayoutMed = (LinearLayout) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.ll_med_ads_home);
        adViewBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = (LinearLayout) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.ll_adsview);
        detailCurrentlyLayout = rootView.findViewById(R.id.ll_detail_currently);
        detailWeatherLayout = rootView.findViewById(R.id.ll_detail_weather_detail);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        detailCurrentlyLayout.setVisibility(View.GONE);
        detailWeatherLayout.setVisibility(View.VISIBLE);
        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        currentlyDetailText = (TextView) rootView.findViewById(R.id.tv_detail_currently);
        weatherDetailText = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainText = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.red_strip);

        scrollWeather = (ScrollView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.scrollWeather);
        adsScrollView = (ScrollView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.scroll_page_ads);

        if (!assertionsOff && activity == null) {
            throw new AssertionError();
        }
        hourTypeText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvHourType);
        dateText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvDate);
        hourText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvTemperature);
        temperatureUnitText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvTypeTemperature);
        maxTemperatureText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvMaxTemperature);
        minTemperatureText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvMinTemperature);
        rainProbabilityText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tv_rain_probability);
        windText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvWind);
        summaryText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvSummary);
        precipTypeImage = (ImageView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.ivPrecipType);
        rateButton = (ImageView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.iv_rate_home);
        shareButton = (ImageView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.iv_share_home);
        humidityText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvHumidity);
        precipitationText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvPrecipitation);
        apparentTemperatureText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvDewPoint);
        cloudCoverText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvCloudCover);
        uvIndexText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tv_uv_index);
        pressureText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.ivWeatherHome);
        moonPhaseText = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.tv_moon_phases);
        moonPhaseImage = (ImageView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.iv_moon_phases);
        dailyRecycler = (RecyclerView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.rvDay);
        hourlyRecycler = (RecyclerView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.rvHour);
        final TextView moreHourButton = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.llMoreHour);
        final TextView moreDayButton = (TextView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.llMoreDay);
        // The bottom ad containers start hidden.
        adViewBottomLayout.setVisibility(View.GONE);
        adLayoutBottom.setVisibility(View.GONE);

        moreHourButton.setOnClickListener(this);
        moreDayButton.setOnClickListener(this);

        // Clicks on the recyclers themselves reach onClick's default case and do nothing.
        hourlyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);

        currentlyDetailText.setOnClickListener(this);
        weatherDetailText.setOnClickListener(this);

        scrollWeather.fullScroll(ScrollView.FOCUS_UP);
        adsScrollView.fullScroll(ScrollView.FOCUS_UP);

        // Swipe-to-refresh is enabled only while the scroll view is at the very top, so a pull
        // inside the page scrolls it instead of refreshing.
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scrollWeather.getScrollY() == 0)
                swipeRefreshLayout.setEnabled(true);
            else
                swipeRefreshLayout.setEnabled(false);
        });
        shareButton.setOnClickListener(v -> AppLinks.shareApp(getActivity()));
        rateButton.setOnClickListener(v -> WeatherUtils.rateApp(getContext()));
    }

    @Override
    public void onSuccess(RequestType type, String response, String tag) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.dismissLoading();
        swipeRefreshLayout.setRefreshing(false);
        // Weather responses are parsed off the main thread by a new FetchWeatherTask, and any
        // earlier task still pending is cancelled; other request types only reach the base class.
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (fetchWeatherTask != null) {
                fetchWeatherTask.cancel(true);
                fetchWeatherTask = null;
            }
            fetchWeatherTask = new FetchWeatherTask(response);
            fetchWeatherTask.execute("");
        }
        super.onSuccess(type, response, tag);
    }

    /**
     * Receives the list built by createHourlyTemperatureObservable on the main thread and draws
     * it; errors and completion are ignored.
     */
    public Observer<ArrayList<Integer>> createHourlyTemperatureObserver() {
        return new Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
            }

            @Override
            public void onNext(ArrayList<Integer> value) {
                handleTemperatures(value);
            }

            // For example 48 values give a 24-point chart, and 10 values give 10 points.
            public void handleTemperatures(ArrayList<Integer> value) {
                // the chart shows at most 24 hours
                ArrayList<Integer> mData = new ArrayList<>();
                for (int i = 0; i < value.size(); i++) {
                    if (i == 24) break;
                    mData.add(value.get(i));
                }
                drawHourlyChart(mData);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };

    }

    /**
     * Builds one whole-degree temperature per hourly entry of weatherEntity, converting from
     * Fahrenheit when the Celsius setting is on; for example 71.6 rounds to 72. It reads the
     * untrimmed hourly data, so the observer makes the 24-item cut. No entity or no hourly data
     * emits an empty list, which drawHourlyChart ignores.
     */
    public Observable<ArrayList<Integer>> createHourlyTemperatureObservable() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<Integer>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Integer>> emitter) {
                ArrayList<Integer> list = new ArrayList<Integer>();
                if (weatherEntity != null && !weatherEntity.getHourly().getData().isEmpty()) {
                    for (DataHour hourly : weatherEntity.getHourly().getData()) {
                        int temp = (int) Math.round(hourly.getTemperature());
                        if (!isFahrenheit()) {
                            temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(hourly.getTemperature()));
                        }
                        list.add(temp);
                    }
                }
                // Skips the emission when the subscriber has already disposed; otherwise exactly
                // one list is emitted and the stream completes.
                if (!emitter.isDisposed()) {
                    emitter.onNext(list);
                    emitter.onComplete();
                }
            }
        });
    }


    public void subscribeHourlyTemperatures() {
        // Builds the list on an IO thread and delivers it on the main thread, where the chart view
        // may be touched. The Disposable passed to onSubscribe isn't kept.
        createHourlyTemperatureObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(createHourlyTemperatureObserver());
    }

    /**
     * Turns each day's min and max into a BarChartItem and gives every item the same scale, the
     * largest span of any day. In Fahrenheit, days of 62–80 and 70–82 give spans 18 and 12, so
     * both items get progressMax 18. In Celsius the int casts truncate the converted values rather
     * than round them.
     */
    public void setupDailyChart() {
        if (weatherEntity == null || weatherEntity.getDaily() == null)
            return;
        if (weatherEntity.getDaily().getData().isEmpty())
            return;

        ArrayList<BarChartItem> list = new ArrayList<>();
        double max = 0;
        for (DataDay day : weatherEntity.getDaily().getData()) {
            double maxTemp = day.getTemperatureMax();
            double minTemp = day.getTemperatureMin();
            if (!isFahrenheit()) {
                maxTemp = (int) (WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
                minTemp = (int) (WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));
            }
            int span = (int) Math.abs(maxTemp - minTemp);
            if (max < span) {
                max = span;
            }
            list.add(new BarChartItem(span, (int) minTemp, (int) maxTemp));
        }
        // This second pass runs only after every span is known, because the shared scale is the
        // maximum over all days.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).progressMax = (int) max;
        }
        setDailyChartItems(list);
    }

    public void setDailyChartItems(ArrayList<BarChartItem> list) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), list);
        LinearLayoutManager layout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(layout);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);


        // On API 24 and up the chart list gets a minimum width of 56dp per day, counted from
        // dailyData; for example 8 days need 448dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth((dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56)));
        }
    }

    /**
     * Rebuilds the daily adapter from dailyData and timezone, then the bar chart. A failure is
     * logged, so the rest of updateUI keeps running.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyAdapter(getContext(), dailyData, timezone, this);
            LinearLayoutManager layout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(layout);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);
            setupDailyChart();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dailyRecycler.setMinimumWidth((dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56)));
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView horizontalScroll = (HorizontalScrollView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.scroll_view7_day);
            // In right-to-left layouts the horizontal scroller moves to its right end after 100
            // ms, so the start of the list is in view.
            if (isRtl()) {
                horizontalScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            horizontalScroll.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ignored) {
                        }
                    }
                }, 100);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the hourly adapter with the current offset, unit and clock settings, which is why
     * it is called again whenever those change, and redraws the line chart through
     * subscribeHourlyTemperatures.
     */
    public void setupHourlyList() {
        try {
            hourlyAdapter = new HomeHourlyAdapter(getContext(), hourlyData, timezoneOffset, isFahrenheit(), isTimeFormat12h(), this, this);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(horizontalLayoutManager);
            hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler.setAdapter(hourlyAdapter);
            subscribeHourlyTemperatures();

            // Minimum width is 70dp per hour with 12-hour labels and 50dp with 24-hour labels; for
            // example 24 hours at 50dp need 1200dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isTimeFormat12h()) {
                    hourlyRecycler.setMinimumWidth((hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 70)));
                } else {
                    hourlyRecycler.setMinimumWidth((hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 50)));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView horizontalScroll = (HorizontalScrollView) rootView.findViewById(com.zalvinix.weather.forecast.channel.R.id.scroll_view24_hour);
            if (isRtl()) {
                horizontalScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            horizontalScroll.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ignored) {
                        }
                    }
                }, 100);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Before API 17 the layout direction comes from the default locale; from API 17 on it is read
     * from the configuration. getContext() must be non-null here.
     */
    public boolean isRtl() {
        Resources resources = getContext().getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)
                return true;
            else
                return false;
        } else {
            return configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
    }

    /**
     * Pads the axis around the data so the line and its value labels stay inside the chart: for
     * [12, 15, 9] the sorted copy gives a maximum of 15 + 2 = 17 and a minimum of 9 − 5 = 4. The
     * sort works on a copy, so the caller's order is kept. An empty list leaves the axis range
     * unchanged.
     */
    private void setChartAxisRange(ArrayList<Integer> mData, com.github.mikephil.charting.components.YAxis leftYAxis) {
        ArrayList<Integer> sortedItems = new ArrayList<>(mData);
        Collections.sort(sortedItems);
        if (!sortedItems.isEmpty()) {
            leftYAxis.setAxisMaximum(sortedItems.get(sortedItems.size() - 1) + 2);
            leftYAxis.setAxisMinimum(sortedItems.get(0) - 5);
        }
    }

    /**
     * Draws the hourly temperatures as a static line chart with touch, zoom and drag turned off. A
     * null chart or empty data returns before anything changes.
     */
    public void drawHourlyChart(ArrayList<Integer> data) {
        if (hourlyChart == null) {
            return;
        }

        if (data.isEmpty()) {
            return;
        }

        adjustChartLayout();
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);
        // Right-to-left layouts reverse the points, so [10, 11, 12] becomes [12, 11, 10] and the
        // chart runs the same way as the right-to-left hourly list.
        if (isRtl()) {
            ArrayList<Integer> mData = new ArrayList<>();
            for (int i = data.size() - 1; i >= 0; i--) {
                mData.add(data.get(i));
            }
            setChartData(mData);
        } else {
            setChartData(data);
        }
        //remove legend
        hourlyChart.getLegend().setEnabled(false);
        com.github.mikephil.charting.components.XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setAxisLineColor(Color.TRANSPARENT);
        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Sets the axis range, then either puts the new points into the chart's first existing dataset
     * or, on the first call, builds a styled dataset. Reusing the dataset keeps its styling across
     * redraws, and each point's x value is its index.
     */
    public void setChartData(ArrayList<Integer> data) {
        com.github.mikephil.charting.components.YAxis leftYAxis = hourlyChart.getAxisLeft();
        setChartAxisRange(data, leftYAxis);
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setDrawAxisLine(false);
        leftYAxis.setEnabled(false);
        hourlyChart.getAxisRight().setEnabled(false);

        ArrayList<com.github.mikephil.charting.data.Entry> entries = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            entries.add(new com.github.mikephil.charting.data.Entry(i, (int) data.get(i), null));
        }

        // Later calls must notify both the data and the chart; otherwise the chart keeps its
        // cached values.
        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
            ((com.github.mikephil.charting.data.LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(entries);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            com.github.mikephil.charting.data.LineDataSet dataset = new com.github.mikephil.charting.data.LineDataSet(entries, "");
            dataset.setDrawCircles(false);
            dataset.setDrawFilled(true);
            dataset.setColor(Color.parseColor("#ead709"));
            dataset.setLineWidth(2.0f);
            dataset.setValueTextSize(14f);
            dataset.setValueTextColor(Color.WHITE);
            dataset.setValueFormatter(new RoundedValueFormatter(getContext()));

            // Fill drawables need API 18, so older devices get a plain white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                dataset.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                dataset.setFillColor(Color.WHITE);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataset);

            LineData lineData = new LineData(dataSets);
            lineData.setHighlightEnabled(false);
            hourlyChart.setData(lineData);
        }
        hourlyChart.invalidate();
    }

    /**
     * Chart margins follow the same 12-hour flag that sets the hourly cell width in
     * setupHourlyList: 16dp per side for 12-hour labels and 7dp for 24-hour labels. The cast
     * requires the chart's parent to be a LinearLayout.
     */
    public void adjustChartLayout() {
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTimeFormat12h()) {
            param.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            param.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            param.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            param.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(param);
    }

    /**
     * Renders one forecast into every view and into the shared fields read by the other callbacks.
     * It returns early when the fragment has no context or the entity is null; otherwise it
     * expects hourly data and at least one daily entry. It ends by rebuilding both lists and
     * charts, setting the background, and scheduling the scroll and ellipsis checks.
     */
    private void updateUI(WeatherEntity weatherEntity) {
        if (getContext() == null) {
            return;
        }

        if (addToDatabase) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }

        if (weatherEntity == null) {
            return;
        }
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;

        try {
            // The offset is a string of hours, so "-3.5" becomes −12600000 ms. An unparseable
            // value keeps the previous timezoneOffset.
            timezoneOffset = (int) ((Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000));
        } catch (NumberFormatException ignored) {

        }
        scrollWeather.fullScroll(ScrollView.FOCUS_UP);
        adsScrollView.fullScroll(ScrollView.FOCUS_UP);

        currently = weatherEntity.getCurrently();
        // For a location added to the database, the device's own offset replaces the forecast's:
        // the raw offset plus daylight saving while it is in effect, so a raw 3600000 plus 3600000
        // of daylight saving gives 7200000. The result is then saved.
        if (addToDatabase) {
            int currentTimeZoneOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                currentTimeZoneOffset += TimeZone.getDefault().getDSTSavings();
            }
            if (timezoneOffset != currentTimeZoneOffset) {
                timezoneOffset = currentTimeZoneOffset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffset, getContext());
        }

        // A summary containing "Humid" overrides the icon chosen from the icon code; the same id
        // is also set on precipTypeImage further down.
        int iconId = WeatherUtils.getWeatherIconResource(currently.getIcon());
        if (currently.getSummary().contains("Humid"))
            iconId = com.zalvinix.weather.forecast.channel.R.drawable.humidity;

        timezone = weatherEntity.getTimezone();
        //update current weather
        dateText.setText(DateFormatter.formatWithOffsetAndPattern(currently.getTime() * 1000L,
                timezoneOffset, "EEE") + " "
                + DateFormatter.formatDateLocalized(currently.getTime() * 1000L, timezoneOffset, getContext()));
        hourText.setText(DateFormatter.formatWithOffsetAndPattern(currently.getTime() * 1000L, timezoneOffset, "HH:mm"));

        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));

        // More than 24 hourly entries are cut to the first 24, so this screen and the More-hours
        // screen get the same 24 hours; 24 or fewer are kept as they are.
        hourlyData = weatherEntity.getHourly().getData();
        if (hourlyData != null && hourlyData.size() > 24) {
            ArrayList<DataHour> tmpData = new ArrayList<>();
            for (int i = 0; i <= 23; i++) {
                tmpData.add(hourlyData.get(i));
            }
            hourlyData = tmpData;
        }
        dailyData = weatherEntity.getDaily().getData();
        // The first daily entry is treated as today; an empty daily list would throw here.
        today = dailyData.get(0);

        // Sunrise and sunset use the 24-hour "HH:mm" or 12-hour "hh:mm a" pattern, both shifted by
        // timezoneOffset; the times are in seconds, so they are multiplied by 1000L to get
        // milliseconds.
        if (!isTimeFormat12h()) {
            sunriseText.setText(DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
            sunsetText.setText(DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));
        } else {
            sunriseText.setText(DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a"));
            sunsetText.setText(DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a"));
        }

        // updateTimeText replaces the hour set above with the current clock time in the location's
        // offset. Forecast temperatures are in Fahrenheit, so the Celsius branch converts each
        // value before rounding.
        updateTimeText();
        //update weather information
        if (isFahrenheit()) {
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            minTemperatureText.setText("" + Math.round(today.getTemperatureMin()));
            maxTemperatureText.setText("" + Math.round(today.getTemperatureMax()));
            temperatureUnitText.setText("F");
        } else {
            long temp = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
            if ((temp < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                temperatureText.setText("" + Math.round((WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            } else {
                temperatureText.setText("" + Math.round((WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            }
            minTemperatureText.setText("" + Math.round((WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
            maxTemperatureText.setText("" + Math.round((WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
            temperatureUnitText.setText("C");
        }

        weatherIcon.setImageResource(iconId);

        // Cloud cover and humidity arrive as fractions, so 0.63 shows as 63%.
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + "%");
        humidityText.setText(Math.round(currently.getHumidity() * 100) + "%");

        // The moon phase is a numeric string parsed to double; a non-numeric value throws
        // NumberFormatException here, which nothing in this method catches.
        moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), getContext()));
        moonPhaseImage.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

        // The UV index shows as its truncated whole number next to a description built from the
        // full value; for example 6.7 shows as 6.
        int index = (int) currently.getUvIndex();
        String summary = WeatherUtils.getUvIndexDescription(getContext(), currently.getUvIndex());
        uvIndexText.setText(index + " (" + summary + ")");

        // Builds text such as "(Rain) 50%" from the type and a probability of 0.5. With no type
        // the text is "50%" after trim; a null probability counts as "0", and an unparseable one
        // also ends as "0%". The same text goes to both rain views.
        StringBuilder builder = new StringBuilder();
        if (!WeatherUtils.isPrecipTypeEmpty(getContext(), currently.getPrecipType())) {
            builder.append("(");
            builder.append(WeatherUtils.getPrecipTypeLabel(getContext(), currently.getPrecipType()));
            builder.append(")");
        }
        try {
            builder.append(" ");
            builder.append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
        } catch (NumberFormatException e) {
            builder.append(" 0");
        }
        builder.append("%");
        chanceOfRainText.setText(builder.toString().trim());
        rainProbabilityText.setText(builder.toString().trim());

        // "#0.######" prints up to six decimals and drops trailing zeros, so 0.25 stays "0.25" and
        // 3.0 prints "3".
        DecimalFormat formatter = new DecimalFormat("#0.######");
        if (isFahrenheit()) {
            dewPointText.setText("" + Math.round((currently.getDewPoint())));
            apparentTemperatureText.setText("" + Math.round((currently.getApparentTemperature())));
        } else {
            dewPointText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            apparentTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
        }
        // updateWindSpeed writes into rainProbabilityText, so after this call that view shows the
        // wind speed instead of the rain text set above.
        updateWindSpeed();
        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));

        // Precipitation defaults to mm when no unit is saved; the mm branch converts the
        // intensity, and the inch branch shows it unconverted.
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(formatter.format(WeatherUtils.convertToMm(currently.getPrecipIntensity())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_mm)));
        } else {
            precipitationText.setText(formatter.format((currently.getPrecipIntensity())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_in));
        }

        // Pressure defaults to mbar. mmHg and hPa round to whole numbers, inHg keeps two decimals,
        // and any other saved value falls through to mbar with the reading unconverted.
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToMmHg(currently.getPressure())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_mmHg)));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(String.valueOf(new DecimalFormat("#0.00").format(WeatherUtils.convertToInHg(currently.getPressure())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_inHg)));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(String.valueOf(Math.round((currently.getPressure())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_hPa)));
        } else {
            pressureText.setText(String.valueOf(Math.round((currently.getPressure())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_mbar)));
        }

        // The lists and charts are rebuilt last, once hourlyData, dailyData, timezone and
        // timezoneOffset hold the new forecast.
        setupHourlyList();
        setupDailyList();

        precipTypeImage.setImageResource(iconId);

        // The background is picked from the current icon code and passed with the
        // hidden-background flag.
        activity.changeBackground(IconResolver.getBackgroundResource(currently.getIcon()), isBackgroundHidden());

        //swipe to refresh only when the scroll view is at the top; the last update's listener is replaced
        scrollWeather.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(scrollListener = () -> {
            if (scrollWeather.getScrollY() == 0)
                swipeRefreshLayout.setEnabled(true);
            else
                swipeRefreshLayout.setEnabled(false);
        });

        // Posted so it runs after the summary has been laid out, when ellipsis can be measured;
        // the detail link appears only when the summary is cut off.
        summaryText.post(() -> {
            if (WeatherUtils.isTextEllipsized(summaryText)) {
                detailCurrentlyLayout.setVisibility(View.VISIBLE);
            } else {
                detailCurrentlyLayout.setVisibility(View.GONE);
            }
        });
        scrollHourlyToEnd();
    }

    /**
     * Posted to the queue of the thread that calls it, which is the main thread from updateUI, so
     * it runs after the new adapter is attached. In right-to-left layouts it jumps to the last
     * hour, and any failure is logged.
     */
    private void scrollHourlyToEnd() {
        Handler handler = new Handler();
        handler.post(() -> {
            if (WeatherUtils.isRtlLayout(getContext())) {
                try {
                    hourlyRecycler.scrollToPosition(hourlyRecycler.getAdapter().getItemCount() - 1);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        });
    }

    /**
     * Formats the current wind speed in the saved unit, defaulting to km/h. km/h, m/s, knots and
     * ft/s are converted and rounded, and any other unit shows the unconverted speed with the
     * distance_mi label. It does nothing when currently is null.
     */
    private void updateWindSpeed() {
        if (currently == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        //convert wind speed
        if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.convertToKmh(currently.getWindSpeed()))));
            builder.append(" ");
            builder.append(getContext().getString(com.zalvinix.weather.forecast.channel.R.string.distance_km));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.convertToMs(currently.getWindSpeed()))));
            builder.append(" ");
            builder.append(getContext().getString(com.zalvinix.weather.forecast.channel.R.string.distance_ms));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.convertToKnot(currently.getWindSpeed()))));
            builder.append(" ");
            builder.append(getContext().getString(com.zalvinix.weather.forecast.channel.R.string.distance_knot));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.convertToFts(currently.getWindSpeed()))));
            builder.append(" ");
            builder.append(getContext().getString(com.zalvinix.weather.forecast.channel.R.string.distance_fts));
        } else {
            builder.append(String.valueOf(Math.round(currently.getWindSpeed())));
            builder.append(" ");
            builder.append(getContext().getString(com.zalvinix.weather.forecast.channel.R.string.distance_mi));
        }

        rainProbabilityText.setText(builder.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the temperature unit to the values already held in currently and today, then
        // rebuilds both lists, so a unit or clock change made on another screen shows up. Before
        // the first forecast it reads the empty models set at construction.
        if (isFahrenheit()) {
            apparentTemperatureText.setText("" + Math.round((currently.getApparentTemperature())));
            temperatureText.setText("" + Math.round((currently.getTemperature())));
            minTemperatureText.setText("" + Math.round((today.getTemperatureMin())));
            maxTemperatureText.setText("" + Math.round((today.getTemperatureMax())));
            temperatureUnitText.setText("F");

            dewPointText.setText("" + Math.round((currently.getDewPoint())));

        } else {
            dewPointText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));

            apparentTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            minTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
            maxTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
            temperatureUnitText.setText("C");

            long temp = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
            if ((temp < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                temperatureText.setText("" + Math.round((WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            } else {
                temperatureText.setText("" + Math.round((WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            }
        }
        setupHourlyList();
        setupDailyList();
    }

    /**
     * Re-renders only the precipitation text from currently, with the same unit rules as updateUI.
     */
    @Override
    public void updatePrecipitationUnit() {
        super.updatePrecipitationUnit();
        DecimalFormat formatter = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(formatter.format(WeatherUtils.convertToMm(currently.getPrecipIntensity())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_mm)));
        } else {
            precipitationText.setText(formatter.format((currently.getPrecipIntensity())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_in));
        }
    }

    /**
     * Re-renders only the pressure text, checking the units in the same order as updateUI.
     */
    @Override
    public void updatePressureUnit() {
        super.updatePressureUnit();
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToMmHg(currently.getPressure())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_mmHg)));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(String.valueOf(new DecimalFormat("#0.00").format(WeatherUtils.convertToInHg(currently.getPressure())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_inHg)));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(String.valueOf(Math.round((currently.getPressure())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_hPa)));
        } else {
            pressureText.setText(String.valueOf(Math.round((currently.getPressure())) + " " + getContext().getString(com.zalvinix.weather.forecast.channel.R.string.unit_mbar)));
        }

    }

    /**
     * Uses the background for the current icon when a Currently object exists, and the default bg1
     * otherwise.
     */
    @Override
    public void onDisplaySettingChanged() {
        super.onDisplaySettingChanged();
        if (currently != null) {
            activity.changeBackground(IconResolver.getBackgroundResource(currently.getIcon()), isBackgroundHidden());
        } else {
            activity.changeBackground(R.drawable.bg1, isBackgroundHidden());
        }
    }

    /**
     * Reformats only the wind text, which lives in rainProbabilityText.
     */
    @Override
    public void refreshWindSpeed() {
        super.refreshWindSpeed();
        updateWindSpeed();
    }

    /**
     * A unit change redraws the whole forecast, because temperatures appear in many views and in
     * both charts; before any forecast nothing happens. With addToDatabase set, the redraw also
     * saves the forecast again.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (weatherEntity != null) updateUI(weatherEntity);
    }

    /**
     * Needs a shown forecast, signalled by a non-null timezone, because it reads the first daily
     * entry of weatherEntity. The hourly list is rebuilt for the new labels and cell widths.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timezone != null) {
            if (!isTimeFormat12h()) {
                sunriseText.setText(DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatWithOffsetAndPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a"));
            }
            updateTimeText();
            setupHourlyList();
        }

    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        // Shows the current day and date in the location's offset, not the forecast's own
        // timestamp that updateUI uses.
        dateText.setText(DateFormatter.formatDayAndDate(getContext(), timezoneOffset));
    }

    /**
     * For weather requests it clears the fetching flag, marks the weather as loaded, resets the
     * background unless the code is −101, and shows a non-empty message as a toast; message must
     * be non-null. The loading dialog is dismissed for every request type.
     */
    @Override
    public void onError(RequestType type, int errorCode, String message) {
        WeatherUtils.dismissLoading();
        swipeRefreshLayout.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequestManager.setFetching(false);
            activity.setWeatherLoaded(true);
            if (errorCode != -101) {
                activity.changeBackground(R.drawable.bg1, isBackgroundHidden());
            }
            swipeRefreshLayout.setRefreshing(false);
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onError(type, errorCode, message);
    }

    /**
     * Network-level failures reset the background to bg1 and stop the refresh spinner.
     */
    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        super.onErrorResponse(error);
        activity.changeBackground(R.drawable.bg1, isBackgroundHidden());
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The More buttons open list screens with the current forecast in their arguments and the
     * navigation drawer locked; the detail links reuse one WeatherDetailDialog instance. Both More
     * buttons require hourlyData to be non-empty, so nothing opens before a forecast has been
     * shown.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llMoreDay:
                if (hourlyData.size() != 0) {
                    activity.dailyFragment = new DailyListFragment();
                    Bundle bundle = new Bundle();
                    // dailyData and hourlyData are passed as Serializable lists, so the list
                    // screens get the same trimmed hourly data as this screen.
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timezoneOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    activity.dailyFragment.setArguments(bundle);
                    // NavigationDrawerFragment.drawerLayout is a static field and must already
                    // exist when a list screen opens.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    activity.addFragment(activity.dailyFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    activity.hourlyFragment = new HourlyListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timezoneOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    activity.hourlyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    activity.addFragment(activity.hourlyFragment, true);
                }
                break;
            case R.id.tv_detail_currently:
                if (currentlyDetailDialog == null) {
                    currentlyDetailDialog = new WeatherDetailDialog();
                }
                currentlyDetailDialog.showCurrentlyDialog(getContext(), currently, timezoneOffset, today);
                break;
            case R.id.tv_detail_weather_detail:
                if (currentlyDetailDialog == null) {
                    currentlyDetailDialog = new WeatherDetailDialog();
                }
                currentlyDetailDialog.showWeatherDetailDialog(getContext(), weatherEntity, currently, timezoneOffset);
                break;
            default:
                break;
        }
    }

    @Override
    public void onHidden() {
        super.onHidden();
    }

    @Override
    public void handleClick(View view, boolean selected) {
    }

    /**
     * Tapping a day opens the day detail screen for that position in the daily data, using the
     * address's coordinates and the day's time. Any failure, such as a missing geometry or a
     * position past the end of the list, is logged and nothing opens.
     */
    @Override
    public void onItemClick(View view, int position, boolean longClick) {
        switch (view.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (weatherEntity != null) {
                        String formatted_address = address.getFormatted_address();
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        long time = weatherEntity.getDaily().getData().get(position).getTime();

                        activity.dayDetailFragment = HourlyWeatherFragment.newInstance(formatted_address, timezone, lat, lng, time);
                        if (address.isCurrentAddress) {
                            activity.dayDetailFragment.setLoaded(true);
                        }
                        activity.dayDetailFragment.setDataDay(weatherEntity.getDaily().getData().get(position));
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        activity.addFragment(activity.dayDetailFragment, true);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
        }
    }

    @Override
    public void onItemTouch(View view, int position) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void updateTimeText() {
        try {
            if (!isTimeFormat12h()) {
                hourText.setText(DateFormatter.formatCurrentTimeWithPattern(timezoneOffset, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(DateFormatter.formatCurrentTimeWithPattern(timezoneOffset, "hh:mm"));
                hourTypeText.setText(DateFormatter.formatCurrentTimeWithPattern(timezoneOffset, "a"));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Parses a network response in the background, stores it under the "lat,lng" key with the
     * current time as its update stamp, and draws it on the main thread.
     */
    private class FetchWeatherTask extends AsyncTask<String, Void, Boolean> {
        private String response;

        FetchWeatherTask(String response) {
            this.response = response;
        }

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the value written
         * on the worker thread visible to the main thread.
         */
        private WeatherEntity fetchedWeather = null;

        /**
         * Always returns true; success is judged by fetchedWeather being non-null. The update
         * stamp set here is what LoadWeatherTask and CachedWeatherTask compare against their age
         * limits. A failed save is printed, and the forecast is still shown.
         */
        protected Boolean doInBackground(String... args) {
            fetchedWeather = WeatherUtils.parseWeatherEntity(response);
            if (fetchedWeather != null) {
                fetchedWeather.setAddressFormatted(address.getFormatted_address());
                fetchedWeather.setUpdatedTime(System.currentTimeMillis());

                if (address != null) {
                    try {
                        String locationId = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(getContext(), locationId, fetchedWeather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WeatherUtils.notifyWeatherUpdated(getContext());
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            onFetchComplete(result);
        }

        /**
         * The spinner stops and loading is marked done even when parsing failed.
         */
        protected void onFetchComplete(Boolean result) {
            if (fetchedWeather != null) {
                updateUI(fetchedWeather);
            }
            swipeRefreshLayout.setRefreshing(false);
            activity.setWeatherLoaded(true);
        }
    }

    /**
     * Rereads the stored forecast in the background and decides on the main thread whether to
     * fetch: missing or old data starts a network request when the device is online, and otherwise
     * the stored data is used.
     */
    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        double latitude, longitude;
        private String coordinates;


        public LoadWeatherTask(Context context, String coordinates, double longitude, double latitude) {
            this.context = context;
            this.coordinates = coordinates;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        protected WeatherEntity doInBackground(String... reference) {
            return loadCachedWeather(reference);
        }

        protected void onPostExecute(WeatherEntity results) {
            onCachedWeatherLoaded(results);
        }

        protected WeatherEntity loadCachedWeather(String... args) {
            return ApplicationModules.getInstants().getWeatherData(context, coordinates);
        }

        /**
         * A stored forecast young enough to use is drawn only if none is shown yet, so a refresh
         * inside the limit keeps the current display. Offline, with nothing fresh stored, the
         * default background and a toast are shown instead.
         */
        protected void onCachedWeatherLoaded(WeatherEntity entity) {
            // cached data older than 15 minutes is fetched again
            if (entity == null || ((System.currentTimeMillis() - entity.getUpdatedTime()) >= 900000L)) {
                if (WeatherUtils.isNetworkAvailable(context)) {
                    WeatherUtils.showLoading(context, context.getString(com.zalvinix.weather.forecast.channel.R.string.alert_loading_data));
                    // The loading dialog shown here is dismissed in onSuccess or onError.
                    weatherRequestManager.fetchCurrentWeather(latitude, longitude, 0L);
                } else {
                    activity.changeBackground(R.drawable.bg1, isBackgroundHidden());
                    swipeRefreshLayout.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            } else {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(entity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                if (weatherEntity == null)
                    updateUI(entity);
                swipeRefreshLayout.setRefreshing(false);
                activity.setWeatherLoaded(true);
            }
        }
    }

    /**
     * First step after an address change: reads the stored forecast, sets the background from it
     * at once, then either draws it or, when it is missing or old, hands over to
     * loadWeatherForLocation.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String coordinates;

        public CachedWeatherTask(Context context, String coordinates) {
            this.context = context;
            this.coordinates = coordinates;
        }

        protected WeatherEntity doInBackground(String... args) {
            return loadWeatherFromDb(args);
        }

        protected WeatherEntity loadWeatherFromDb(String... args) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), coordinates);
        }

        protected void onPostExecute(WeatherEntity entity) {
            onWeatherLoaded(entity);
        }

        protected void onWeatherLoaded(WeatherEntity entity) {
            if (entity != null) {
                activity.changeBackground(IconResolver.getBackgroundResource(entity.getCurrently().getIcon()), isBackgroundHidden());
                // stored data older than 30 minutes is reloaded
                if ((System.currentTimeMillis() - entity.getUpdatedTime()) > 1800000L) {
                    // loadWeatherForLocation rereads the same store; with data this old,
                    // LoadWeatherTask's shorter age limit also calls for a fetch.
                    loadWeatherForLocation();
                } else {
                    updateUI(entity);
                }
            } else {
                // Nothing is stored yet, so the second read in LoadWeatherTask also finds nothing
                // and starts a network fetch when the device is online.
                loadWeatherForLocation();
            }
        }
    }
}
