/*
 * Runs the app's main screen. It shows a splash while the open-app interstitial loads, then either
 * shows that ad or starts location setup at once. It keeps a pager of saved addresses, with one ad
 * entry always last, and refills the shared addresses list in place before rebuilding or notifying
 * the pager. The current location comes from a location service or from an IP lookup, which two
 * AsyncTasks apply on the main thread. Broadcast receivers, activity results and permission
 * callbacks drive dialogs for network, GPS and lock screen, and back navigation pops fragments,
 * toggles the drawer or exits.
 */
package com.zalvinix.weather.forecast.channel;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonObject;
import com.zalvinix.weather.forecast.channel.activities.BaseActivity;
import com.zalvinix.weather.forecast.channel.activities.MyLocationActivity;
import com.zalvinix.weather.forecast.channel.adapters.LocationPagerAdapter;
import com.zalvinix.weather.forecast.channel.network.LocationDetector;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.custom.CustomViewPager;
import com.zalvinix.weather.forecast.channel.format.AdHelper;
import com.zalvinix.weather.forecast.channel.format.CityDataHelper;
import com.zalvinix.weather.forecast.channel.format.PermissionHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.Preference;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.fragments.HourlyListFragment;
import com.zalvinix.weather.forecast.channel.fragments.HourlyWeatherFragment;
import com.zalvinix.weather.forecast.channel.fragments.DailyListFragment;
import com.zalvinix.weather.forecast.channel.fragments.NavigationDrawerFragment;
import com.zalvinix.weather.forecast.channel.models.FamousCity;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.Location.Geometry;
import com.zalvinix.weather.forecast.channel.models.Location.Location;
import com.zalvinix.weather.forecast.channel.models.LocationNetwork;
import com.zalvinix.weather.forecast.channel.radar.RadarActivity;
import com.zalvinix.weather.forecast.channel.service.LocationService;
import com.zalvinix.weather.forecast.channel.service.NotificationService;
import com.zalvinix.weather.forecast.channel.service.ServiceLockScreen;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.zalvinix.weather.forecast.channel.weather.listener.BaseClickListener;
import com.zalvinix.weather.forecast.channel.weather.listener.LockStateListener;
import com.zalvinix.weather.forecast.channel.weather.customview.WeatherPageChangeListener;
import com.zalvinix.weather.forecast.channel.weather.indicator.CirclePageIndicator;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity
        implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, LockStateListener {
    /**
     * Set in onCreate and returned by getInstance and getInstanceOrNull, so other code can reach
     * the live activity through the class.
     */
    public static MainActivity instance;
    /**
     * Monitor that both LocationDetectTask and AddressLoadTask hold in onPostExecute while they
     * rebuild or notify the pager. Both callbacks run on the main thread.
     */
    private static String syncLock = "syncUpdateUI";

    /**
     * Shortest time the splash image stays up while the timer waits for the open-app ad. Once this
     * much time has passed, only the loading overlay stays visible.
     */
    private static int splashDelayMs = 2000;
    public static NavigationDrawerFragment navigationDrawer;
    /**
     * Backing list for LocationPagerAdapter and WeatherPageChangeListener. Every reload clears and
     * refills this same object, runs ensureAdItem, and then calls setupPager or notifyChanges.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private CirclePageIndicator pageIndicator;
    private WeatherPageChangeListener pageChangeListener;
    private Toolbar toolbar;
    private LinearLayout locationLayout, toolbarTitleLayout, lockHomeLayout;
    private CustomViewPager viewPager;
    /**
     * Set when the user taps the location icon. The address tasks then jump to page 1 once and
     * clear it, and the cancel buttons of the GPS, low-accuracy and network dialogs also clear it.
     */
    private boolean manualLocationRequest = false;
    private ProgressDialog progressDialog;
    private TextView titleText, lockText;
    private ImageView homeImage, locationImage, giftImage, lockImage;
    private View splashView;
    private int backgroundResId;
    private RelativeLayout optionHomeLayout;
    private boolean hasWidget = false;
    private volatile boolean adShownOnResume = false;
    /**
     * Set by localeReceiver and read in onRestoreInstanceState to decide whether to restart the
     * activity.
     */
    private volatile boolean localeChanged = false;
    private boolean useCurrentLocation, firstLaunch;
    private InterstitialAd openAppAd;
    private AlertDialog exitDialog;
    private LocationPagerAdapter pagerAdapter;
    private int adShowCount = 0; // the interstitial is shown when this is 0 or a multiple of 3
    private boolean lockScreenEnabled;
    /**
     * Bound by ButterKnife in onCreate. It is shown during the splash and hidden once location
     * setup starts, and popBackStackOrExit ignores back presses while it is visible.
     */
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Dismisses any earlier dialog first, so progressDialog only ever tracks the dialog on screen.
     * The dialog can be cancelled by touch. Failures from showing it, such as a window that is
     * gone, are only logged.
     */
    private void showDetectingDialog(String msg) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState stops the framework from restoring saved
        // fragment state, so every launch builds its fragments fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        // Must follow setContentView so mProgressLoading resolves. startSplashTimer makes it
        // visible a few lines below.
        ButterKnife.bind(this);
        UtilsLib.preventCrashError(this);
        locationDetector = new LocationDetector(this);
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        // True until initLocation or the location-permission result stores false under the same
        // key. It limits the automatic GPS-settings prompt to the first run.
        firstLaunch = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // Five receivers are registered here and the same five are unregistered in onDestroy. Keep
        // the two lists matched, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.zalvinix.weather.forecast.channel.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Runs before startSplashTimer and the ad loaders because those use splashView and
        // giftImage, which are looked up here.
        setupViews();

        // Starts the open-app interstitial load before the splash timer, whose ticks poll
        // openAppAd to decide when the splash can end.
        new Thread(() -> loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_0))).run();
        startSplashTimer();
        loadFamousCities();

        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        WeatherUtils.loadBackground(this, R.drawable.bg1, homeImage);
        clearOldHourlyData();
        // A zero-delay post still runs only after onCreate returns and the looper is free, so the
        // banner and gift loads come after the first layout.
        new Handler().postDelayed(this::loadAds, 0);
    }

    /**
     * Entry point for location setup, called from finishSplash or, when the open-app ad was shown,
     * from its onAdClosed. Example with network on, permission granted, GPS off and firstLaunch
     * true: the flag is saved as false and the GPS dialog opens. On the next launch the same state
     * goes straight to startLocationService. Without network the location steps are skipped, but
     * the lock-screen state and the settings extra are still applied.
     */
    private void initLocation() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                // A later run starts the service even with GPS off. Only the first run stops to
                // ask for GPS.
                if (isGpsEnabled() || !firstLaunch) {
                    startLocationService();
                } else {
                    firstLaunch = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                }

            } else {
                // The grant or denial comes back through onRequestPermissionsResult.
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        applyLockScreenState();
        checkOpenSettingsExtra();
        reservedHook();
    }

    public boolean openAppSettings = false;

    /**
     * A launch intent that carries the OPEN_APP_SETTINGS key sets openAppSettings. After 200 ms
     * goBackOrOpenDrawer runs, which with an empty back stack opens the drawer. The delay lets the
     * drawer set up in setupViews finish its layout pass first.
     */
    public void checkOpenSettingsExtra() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openAppSettings = true;
        }
        new Handler().postDelayed(() -> {
            if (openAppSettings) {
                goBackOrOpenDrawer();
            }
        }, 200);
    }

    /**
     * Called by popBackStackOrExit when ExitHelper does not show its own exit dialog.
     */
    public void onExitRequested() {
        showExitDialog();
    }

    /**
     * Posted so the hourly-weather cleanup runs after onCreate instead of during it.
     */
    private void clearOldHourlyData() {
        new Handler().postDelayed(() -> {
            ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext());
        }, 0);

    }

    /**
     * Always enqueues LocationService and returns true. Before that, if the location mode is not
     * high accuracy but the GPS provider is on, the low-accuracy dialog is shown while the service
     * runs anyway.
     */
    public boolean startLocationService() {
        if (!isLocationEnabled()) {
            if (isGpsEnabled()) {
                showGpsLowAccuracyDialog();
            }

        }
        LocationService.enqueueWork(this, new Intent(this, LocationService.class));
        return true;

    }

    /**
     * On KitKat and later this is true only in high-accuracy mode, and a missing setting counts as
     * false. On older versions it is true when the allowed-providers string is non-empty. Example:
     * battery-saving mode returns false, so startLocationService may prompt.
     */
    public boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

        } else {
            locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }


    /**
     * This dialog cannot be dismissed by back or touch. Cancel clears the manual request and the
     * progress dialog. Settings opens location settings with request code 116, and
     * onActivityResult then starts the service or falls back to IP detection.
     */
    private void showGpsLowAccuracyDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel).onNegative((dialog, which) -> {
            manualLocationRequest = false;
            dismissProgressDialog();
        })
                .positiveText(R.string.settings)
                .onPositive((dialog, which) -> {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(myIntent, 116);
                })
                .build()
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume only starts the 60 s refresh clock, so no page refresh can happen on
        // it.
        if (lastRefreshTime == 0) {
            lastRefreshTime = System.currentTimeMillis();
        }
        // onPause calls disable() and enable() is only called at the end of this method, so these
        // checks see the flag as it was left. Example: back after 90 s, the current page is
        // refreshed and the clock reset. Back after 30 s, nothing is refreshed.
        if (!BaseApplication.isEnabled()) {
            // refreshOnResume is set by connectivityReceiver when a network change arrived while
            // the app was disabled.
            if (refreshOnResume) refreshLocationsOnResume();
            if (System.currentTimeMillis() - lastRefreshTime > 60000 && pagerAdapter != null) {
                lastRefreshTime = System.currentTimeMillis();
                pagerAdapter.updateFragment(viewPager.getCurrentItem());
            }
        }
        BaseApplication.enable();
    }

    /**
     * Same online path as connectivityReceiver: dismiss the network dialog, then detect the
     * current location if it is enabled but missing, otherwise reload the pager from storage.
     * refreshOnResume stays true while offline, so the next resume tries again.
     */
    private void refreshLocationsOnResume() {
        boolean enabled = false;
        try {
            enabled = WeatherUtils.isNetworkAvailable(this);
        } catch (Exception ignored) {
        }

        if (enabled) {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }

            boolean currentEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null && currentEnabled) {
                detectCurrentLocation(true);
            } else {
                ArrayList<Address> adds = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
                setAddresses(adds);
            }
            refreshOnResume = false;
        } else {
            // turn off progress
            dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.disable();
    }

    @Override
    protected void onStop() {
        // finishSplash checks this flag and does not show the open-app ad once the activity has
        // stopped.
        stopped = true;
        WeatherUtils.setLocationRunning(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Late onSuccess and onError callbacks for the IP lookup check this flag and return, so
        // they touch no views after destruction.
        active = false;
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        scheduleNotificationService();
    }

    /**
     * Runs only when the ongoing-notification preference is on. FLAG_CANCEL_CURRENT replaces any
     * earlier PendingIntent for the same intent, so repeated onStart calls leave one half-hour
     * repeating alarm starting now. The service is also started at once, without waiting for the
     * first alarm.
     */
    public void scheduleNotificationService() {
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent alarmIntent = new Intent(this, NotificationService.class);
            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            manager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR,
                    pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only reached when the system restores the activity from saved state. If the locale
        // changed meanwhile, a new task is started with the activity and this instance finishes,
        // so resources load in the new language.
        if (localeChanged) {
            // restart the activity so the new locale is applied
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns at once when ads are disabled or offline. Otherwise it loads the main banner, the
     * exit-dialog banner, the page banner and the gift interstitial, each with its own retry
     * chain.
     */
    private void loadAds() {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) return;

        new Thread(() -> {
            loadMainBanner(getString(R.string.banner_id_main));
            loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_0));
            loadPageBanner(getString(R.string.banner_medium_ad_page_retry_0));
            loadGiftInterstitial(getString(R.string.inter_gift_retry0));
        }).run();



    }

    /**
     * Position in the main banner's retry chain: 0 means the first id, then 1 and 2 for the two
     * retry ids.
     */
    private int bannerMainRetryCount = 0;

    /**
     * Each call builds a new banner and stores it in FeedbackConfig.mBannerAds. Failure chain: the
     * first id fails, the count goes 0 to 1 and retry_1 loads; that fails, it goes to 2 and
     * retry_2 loads; a third failure resets it to 0 and stops. So there are at most three
     * attempts. A success also resets the count and calls refreshBanners so the visible screens
     * pick up the new view.
     */
    private void loadMainBanner(final String adsId) {
        if (!AppConfig.adsEnabled) return;
        FeedbackConfig.mBannerAds = AdHelper.createBannerAd(getContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (FeedbackConfig.mBannerAds != null) {
                    FeedbackConfig.mBannerAds.setVisibility(View.GONE);
                }
                DebugLog.loge("\n---" +
                        "\nadsId: " + adsId +
                        "\ntryToReloadBannerAds: " + bannerMainRetryCount + "\n---");

                if (bannerMainRetryCount < 2) {
                    // The failed view is taken out of its parent before the next attempt replaces
                    // the shared field, so it is not left attached in the layout.
                    if (FeedbackConfig.mBannerAds != null && FeedbackConfig.mBannerAds.getParent() != null) {
                        ((ViewGroup) FeedbackConfig.mBannerAds.getParent()).removeView(FeedbackConfig.mBannerAds);
                    }
                    bannerMainRetryCount++;
                    if (bannerMainRetryCount == 1) {
                        loadMainBanner(getString(R.string.banner_id_main_retry_1));
                    } else if (bannerMainRetryCount == 2) {
                        loadMainBanner(getString(R.string.banner_id_main_retry_2));
                    }


                } else {
                    bannerMainRetryCount = 0;
                }


            }

            @Override
            public void onAdLoaded()  {
                super.onAdLoaded();
                bannerMainRetryCount = 0;
                if (FeedbackConfig.mBannerAds != null) {
                    FeedbackConfig.mBannerAds.setVisibility(View.VISIBLE);
                }
                refreshBanners();
            }

        });
    }

    /**
     * Separate retry positions for the exit-dialog and page banners, each following the same 0 to
     * 1 to 2 chain as the main banner.
     */
    private int bannerDialogRetryCount = 0, bannerPageRetryCount = 0;

    /**
     * Fills FeedbackConfig.mLargeBannerAdsDialogQuitApp, which showExitDialog attaches to the exit
     * dialog. Unlike the main banner, a successful load calls no refresh, because the dialog reads
     * the view when it is built.
     */
    private void loadDialogBanner(String adsId) {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) return;
        FeedbackConfig.mLargeBannerAdsDialogQuitApp = AdHelper.createLargeBannerAd(getContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (FeedbackConfig.mLargeBannerAdsDialogQuitApp != null) {
                    FeedbackConfig.mLargeBannerAdsDialogQuitApp.setVisibility(View.GONE);
                }
                DebugLog.loge("\n---" +
                        "\nadsId: " + adsId +
                        "\ntryToReloadBannerDialogQuitApp: " + bannerDialogRetryCount + "\n---");
                if (bannerDialogRetryCount < 2) {
                    if (FeedbackConfig.mLargeBannerAdsDialogQuitApp != null && FeedbackConfig.mLargeBannerAdsDialogQuitApp.getParent() != null) {
                        ((ViewGroup) FeedbackConfig.mLargeBannerAdsDialogQuitApp.getParent()).removeView(FeedbackConfig.mLargeBannerAdsDialogQuitApp);
                    }
                    bannerDialogRetryCount++;

                    if (bannerDialogRetryCount == 1) {
                        loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_1));
                    } else if (bannerDialogRetryCount == 2) {
                        loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_2));
                    }

                } else {
                    bannerDialogRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded()  {
                super.onAdLoaded();
                bannerDialogRetryCount = 0;
                if (FeedbackConfig.mLargeBannerAdsDialogQuitApp != null) {
                    FeedbackConfig.mLargeBannerAdsDialogQuitApp.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    /**
     * Fills FeedbackConfig.mLargeBannerAdsPage with the same three-attempt chain. Reading it is
     * left to the code that displays pages, so a load only sets visibility here.
     */
    private void loadPageBanner(final String adsId) {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) return;
        FeedbackConfig.mLargeBannerAdsPage = AdHelper.createLargeBannerAd(getContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (FeedbackConfig.mLargeBannerAdsPage != null) {
                    FeedbackConfig.mLargeBannerAdsPage.setVisibility(View.GONE);
                }
                DebugLog.loge("\n---" +
                        "\nadsId: " + adsId +
                        "\ntryToReloadBannerAdsPage: " + bannerPageRetryCount + "\n---");

                if (bannerPageRetryCount < 2) {
                    if (FeedbackConfig.mLargeBannerAdsPage != null && FeedbackConfig.mLargeBannerAdsPage.getParent() != null) {
                        ((ViewGroup) FeedbackConfig.mLargeBannerAdsPage.getParent()).removeView(FeedbackConfig.mLargeBannerAdsPage);
                    }
                    bannerPageRetryCount++;

                    if (bannerPageRetryCount == 1) {
                        loadPageBanner(getString(R.string.banner_medium_ad_page_retry_1));
                    } else if (bannerPageRetryCount == 2) {
                        loadPageBanner(getString(R.string.banner_medium_ad_page_retry_2));
                    }


                } else {
                    bannerPageRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded()  {
                super.onAdLoaded();
                bannerPageRetryCount = 0;
                if (FeedbackConfig.mLargeBannerAdsPage != null) {
                    FeedbackConfig.mLargeBannerAdsPage.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    /**
     * Retry position for the gift interstitial, following the same three-attempt chain as the
     * banners.
     */
    int giftRetryCount = 0;

    /**
     * Hides the gift icon before any check, so the icon appears only from onAdLoaded. This touches
     * giftImage, so setupViews must run first. canShowAdsGift throttles loading against the time
     * that onAdOpened stores. After the third failed attempt the ad is dropped and the icon stays
     * hidden.
     */
    private void loadGiftInterstitial(final String adsId) {
        giftImage.setVisibility(View.GONE);
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) return;
        if (!PreferenceHelper.canShowAdsGift(getContext())) {
            DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
            return;
        }
        FeedbackConfig.mGiftInterstitial = AdHelper.createInterstitialAd(getContext(), adsId, new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                DebugLog.loge("\n---" +
                        "\nadsId: " + adsId +
                        "\ntryToReloadInterstitialGift: " + giftRetryCount + "\n---");
                if (giftRetryCount < 2) {
                    giftRetryCount++;
                    if (giftRetryCount == 1) {
                        loadGiftInterstitial(getString(R.string.inter_gift_retry1));
                    } else if (giftRetryCount == 2) {
                        loadGiftInterstitial(getString(R.string.inter_gift_retry2));
                    }
                } else {
                    FeedbackConfig.mGiftInterstitial = null;
                    giftRetryCount = 0;
                    giftImage.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdLoaded()  {
                giftImage.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * Called from the gift icon's click listener, which checks the network first.
     */
    public void showGiftInterstitial() {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            // Shows only when the ad object is present and isLoaded() returns true. The icon is then
            // hidden until the next successful load.
            if (FeedbackConfig.mGiftInterstitial != null && FeedbackConfig.mGiftInterstitial.isLoaded()) {
                FeedbackConfig.mGiftInterstitial.show();
                giftImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Retry position for the open-app interstitial.
     */
    private int openAppRetryCount = 0;

    /**
     * Throttled by canShowAdsOPA against the time saved in onAdOpened. The same openAppAd object
     * is shown by finishSplash and by maybeShowInterstitial. onAdClosed only resumes startup when
     * finishSplash set adPendingLoad, so closing it after a back press does nothing more. After
     * three failed attempts openAppAd is null, which lets the splash end on its next tick.
     */
    private void loadOpenAppInterstitial(final String adsId) {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) return;
        if (!PreferenceHelper.canShowAdsOPA(getContext())) {
            DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
            return;
        }
        openAppAd = AdHelper.createInterstitialAd(getContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                DebugLog.loge("\n---" +
                        "\nadsId: " + adsId +
                        "\ntryToReloadInterstitialOPA: " + openAppRetryCount + "\n---");

                if (openAppRetryCount < 2) {
                    openAppRetryCount++;
                    if (openAppRetryCount == 1) {
                        loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_1));
                    } else if (openAppRetryCount == 2) {
                        loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_2));
                    }
                } else {
                    openAppAd = null;
                    openAppRetryCount = 0;
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                if (exitPending) {
                    exitPending = false;
                    showExitDialog();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // The second half of finishSplash's deferral: the loading overlay is hidden and
                // location setup starts only after the user closes the ad.
                if (adPendingLoad) {
                    adPendingLoad = false;
                    mProgressLoading.setVisibility(View.GONE);
                    initLocation();
                }
            }
        });
    }

    /**
     * Posted by startMarquee 3 s after a title change. It switches the title from END ellipsis to
     * a marquee that repeats forever (-1). The title was marked selected in setupViews so the
     * marquee can move.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    /**
     * Called after the main banner loads. It refreshes the current pager page and any list
     * fragments still referenced, and skips each one that is null.
     */
    private void refreshBanners() {
        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.refreshFragment(viewPager.getCurrentItem());
        }
        if (todayFragment != null) {
            todayFragment.updateBanner();
        }
        if (dailyFragment != null) {
            dailyFragment.updateBanner();
        }
        if (hourlyFragment != null) {
            hourlyFragment.updateBanner();
        }

    }

    public volatile boolean stopped = false;
    /**
     * True only from finishSplash showing the open-app ad until that ad's onAdClosed consumes it.
     */
    private volatile boolean adPendingLoad = false;
    private volatile boolean active = true;
    private volatile boolean exitPending = false;
    /**
     * Used by scheduleExit and exitCheckRunnable to poll whether the exit flow may finish.
     */
    private Handler uiHandler = new Handler();

    private void finishSplash() {
        // When the ad is ready and the activity is not stopped, the ad is shown and initLocation
        // is deferred until the onAdClosed() callback sees adPendingLoad. Otherwise location setup starts
        // right away.
        if (!stopped && openAppAd != null && openAppAd.isLoaded()) {
            adPendingLoad = true;
            openAppAd.show();
        } else {
            initLocation();
            mProgressLoading.setVisibility(View.GONE);
        }
        // The splash image is hidden in both branches. The loading overlay is hidden only on the
        // direct path, or later by onAdClosed when the ad was shown.
        splashView.setVisibility(View.GONE);
    }

    /**
     * Example with splashDelayMs 2000 and skipSplashDelay false: the timer runs 7000 ms and ticks
     * every 100 ms. Each tick checks the ad. After 2000 ms the splash image is hidden but the
     * loading overlay remains. If nothing ended it early, onFinish at 7000 ms calls finishSplash,
     * which shows the ad only if it has loaded by then.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        final long delay = splashDelayMs;
        final long duration = delay + (AppConfig.skipSplashDelay ? 0 : 5000);
        splashTimer = new CountDownTimer(duration, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
                // && binds tighter than ||. With no ad object, the splash ends at the first tick.
                // Otherwise it ends only when isLoaded() returns true and BaseApplication is enabled.
                if (openAppAd == null || (openAppAd != null && openAppAd.isLoaded()) && BaseApplication.isEnabled()) {
                    // The timer is cancelled before finishSplash so that onFinish cannot call it a
                    // second time.
                    splashTimer.cancel();
                    finishSplash();
                } else {
                    if (duration - millisUntilFinished >= delay) {
                        splashView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFinish() {
                finishSplash();
            }
        };
        splashTimer.start();


    }

    /**
     * Checks only the GPS provider. Network-based location is ignored.
     */
    public boolean isGpsEnabled() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Cannot be dismissed by back or touch. Settings opens location settings under request code
     * 116. Cancel falls back to IP detection when the user asked for a location by hand, and
     * otherwise still enqueues LocationService.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                d.dismiss();
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(myIntent, 116);

            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                if (manualLocationRequest) {
                    detectCurrentLocation(true);
                } else {
                    LocationService.enqueueWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                }
                d.dismiss();

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * An empty grantResults array, as for an interrupted request, counts as denied. For 1004, a
     * grant checks GPS and either prompts or starts the service. A denial clears the manual flag
     * and falls back to IP-based detection. For 1010, a toast appears only when the phone-state
     * permission was denied and a rationale may still be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 1004) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                if (!isGpsEnabled()) {
                    showGpsSettingsDialog();
                    // The first-run flag is cleared here too, so initLocation will not prompt for
                    // GPS again on the next launch.
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                } else {
                    startLocationService();
                }

            } else {
                manualLocationRequest = false;
                detectCurrentLocation(true);
            }
        } else if (requestCode == 1010) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!granted && android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)) {
                UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
            }

        }
    }

    /**
     * Returns false when a connected network exists. Otherwise it opens Wi-Fi settings under
     * request code 115, whose result onActivityResult handles, and returns true.
     */
    public boolean ensureNetworkConnected() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return false;
        } else {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            return true;
        }
    }

    /**
     * Syncs the lock-screen service with the stored preference, starting or stopping it.
     */
    private void applyLockScreenState() {
        boolean locked = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (locked) {
            startLockService();
        } else {
            stopLockService();
        }
    }

    /**
     * After starting the service, a zero-delay post checks the phone-state permission and requests
     * it if missing. The request's result comes back through onRequestPermissionsResult.
     */
    private void startLockService() {
        startService(new Intent(this, ServiceLockScreen.class));
        new Handler().postDelayed(() -> {
            if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
                PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
            }
        }, 0);

    }

    private void stopLockService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    /**
     * Builds the view references, drawer and click handlers. The pager itself is created in a
     * posted runnable, which runs after onCreate and its splash timer start. By then viewPager and
     * pageIndicator, found just above, are set.
     */
    private void setupViews() {
        useCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initAddressesFromStorage();
                setupPager();
                if (hasWidget) {
                    // The pager was just built from storage, so a widget launch can jump to its
                    // address right away.
                    selectPageByAddress(widgetLocation);
                }

            }
        }, 0);


        splashView = findViewById(R.id.rl_splash);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);
        optionHomeLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        toolbarTitleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockHomeLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockText = (TextView) findViewById(R.id.tv_lock_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftImage.setVisibility(View.GONE);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // MainActivity itself listens for lock changes made from the drawer and updates the lock
        // icon.
        navigationDrawer.setLockStateListener(this);
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        assert drawerView != null;
        // The drawer takes 80% of the screen width. Example: 1080 px wide gives 1080 * 8 / 10 =
        // 864 px.
        drawerView.getLayoutParams().width = width * 8 / 10;
        if (useCurrentLocation) {
            locationImage.setVisibility(View.VISIBLE);

        } else {
            locationImage.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);
        navigationDrawer.setUp(R.id.navigation_drawer, drawer, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Pages cannot be clicked while the drawer is open, and closing it makes them
                // clickable again.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toolbar.setNavigationOnClickListener(v -> goBackOrOpenDrawer());
        // While the drawer is open the tap is ignored. Otherwise, when online, it opens
        // MyLocationActivity under request code 110 and locks the drawer closed. Back navigation
        // unlocks it again.
        toolbarTitleLayout.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START))
                    return;
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent i_Map = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(i_Map, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }

            }
        });
        assert locationLayout != null;
        // A manual locate: hasWidget is cleared so later reloads do not jump back to the widget's
        // page, and manualLocationRequest makes the next address load jump to page 1.
        locationImage.setOnClickListener(v -> {
            hasWidget = false;
            manualLocationRequest = true;
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    if (isGpsEnabled()) {
                        showDetectingDialog(getString(R.string.alert_detecting_data));
                        startLocationService();
                    } else {
                        showGpsSettingsDialog();
                    }

                } else {
                    RuntimePermissions.requestLocationPermission(getContext());
                }
            } else {
                showNetworkSettingsDialog();
            }
        });

        giftImage.setOnClickListener(v -> {
            if (WeatherUtils.isNetworkAvailable(getContext())) {
                showGiftInterstitial();
            } else {
                ensureNetworkConnected();
            }
        });

        // Reads the stored state on each tap. When off and the permission is present, it turns the
        // lock on, updates the icon, notifies lockListener and starts the service.
        // onActivityResult's 1102 branch runs the same steps when the permission is present. When
        // on, it asks before turning off.
        lockHomeLayout.setOnClickListener(v -> {
            lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
            FeedbackConfig.lockScreenShown = false;
            if (!lockScreenEnabled) {
                if (WeatherUtils.hasLockScreenPermission(this)) {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                    lockImage.setImageResource(R.drawable.ic_lock_home);
                    // lockListener is used without a null check, so setLockListener must have been
                    // called before the lock can be toggled.
                    lockListener.onLockStateChanged(true, "LOCK_HOME");
                    Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                    startLockService();
                } else {
                    WeatherUtils.requestLockScreenPermission(this);

                }

            } else {
                showTurnOffLockDialog();
            }
        });
        updateLockIcon();

    }

    /**
     * Receives lock-state changes made from this screen. Set from outside through setLockListener.
     */
    private LockStateListener lockListener;

    public void setLockListener(LockStateListener lockListener) {
        this.lockListener = lockListener;
    }

    public TextView getLockText() {
        return lockText;
    }

    /**
     * Up navigation goes through the same back handling as finishOnce.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finishOnce();
        return super.onSupportNavigateUp();
    }

    /**
     * Turn Off clears the preference, swaps the icon, notifies lockListener and stops the service.
     * Keep does nothing.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), (dialog, which) -> {
            preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
            lockImage.setImageResource(R.drawable.ic_unlock_home);
            lockListener.onLockStateChanged(false, "LOCK_HOME");
            stopLockService();
        });
        builder.setNegativeButton(getString(R.string.txt_keep), (dialog, which) -> {

        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Sets the lock icon from the stored preference, not from lockScreenEnabled's earlier value.
     */
    private void updateLockIcon() {
        lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        if (lockScreenEnabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);

        }

    }

    /**
     * Same effect as setLocationLocked(!clickable).
     */
    public void setLocationClickable(boolean clickable) {
        locationLayout.setClickable(clickable);
        toolbarTitleLayout.setClickable(clickable);
    }

    public void setNavigationIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    private String title;

    /**
     * The title is stored so popBackStackOrExit and goBackOrOpenDrawer can restore it when
     * returning to the pager.
     */
    public void setToolbarTitle(String title) {
        titleText.setText(title);
        startMarquee();
        this.title = title;
    }

    /**
     * Resets to END ellipsis, then posts marqueeRunnable after 3 s. Removing pending callbacks
     * first means a quick series of title changes restarts the delay instead of queuing several
     * switches.
     */
    public void startMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);
    }

    Handler handler;

    /**
     * Used by detail screens: it sets the background and hides the pager, options row and location
     * icon. The back handlers show them again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHomeBackground(int resId) {

        homeImage.setBackgroundResource(resId);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionHomeLayout.setVisibility(View.GONE);
    }

    public void setLocationLocked(boolean locked) {
        if (locked) {
            locationLayout.setClickable(false);
            toolbarTitleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            toolbarTitleLayout.setClickable(true);
        }
    }

    /**
     * For the search screen a fixed image is used. Otherwise the background chosen by
     * changeBackground is used, or bg1 when backgroundResId is still 0.
     */
    public void applyHomeBackground(boolean isSearch) {
        if (!isSearch) {
            if (backgroundResId != 0) {
                homeImage.setBackgroundResource(backgroundResId);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }

    }

    /**
     * Sets the image layer of homeImage and remembers the resource in backgroundResId, which
     * applyHomeBackground and goBackOrOpenDrawer later apply as the background.
     */
    public void changeBackground(int resId, boolean isDefault) {
        if (isDefault) {
            backgroundResId = R.drawable.nobg;
            homeImage.setImageResource(R.drawable.nobg);
        } else {
            backgroundResId = resId;
            homeImage.setImageResource(resId);
        }

    }

    /**
     * The request codes are checked with separate ifs, not else-if, so each block tests its own
     * code independently.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean useCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Return from Wi-Fi settings. In the condition below, && binds tighter than ||. So the
        // page is refreshed when the current address has coordinates or the current-location
        // option is off. Otherwise the service starts if GPS and permission allow it, and IP
        // detection runs if not.
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                // The GPS prompt here only appears on a first run, matching initLocation.
                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && useCurrentLocation && !isGpsEnabled() && firstLaunch) {
                    showGpsSettingsDialog();
                }

                if (currentAddress != null && currentAddress.getGeometry() != null || !useCurrentLocation) {
                    if (pagerAdapter != null) {
                        pagerAdapter.updateFragment(viewPager.getCurrentItem());
                    }
                } else if (WeatherUtils.isGpsProviderEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    startLocationService();
                } else {
                    detectCurrentLocation(true);
                }

            } else {
                showNetworkSettingsDialog();
            }


        }

        // Return from MyLocationActivity. If the list changed, the pager is rebuilt from storage.
        // If a formatted address was passed back, the pager jumps to it.
        if (resultCode == RESULT_OK && requestCode == 110) {
            updateToolbarState();
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupPager();
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectPageByAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));

            }
        }

        // Return from location settings: GPS on starts the service with a progress dialog, and GPS
        // still off falls back to IP detection.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showDetectingDialog(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                detectCurrentLocation(true);
            }
        }
        // Return from the lock-permission screen: the lock is turned on only if the permission is
        // now present. In both cases the icon is re-read from the preference.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasLockScreenPermission(this)) {
                lockListener.onLockStateChanged(false, "LOCK_HOME");

            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
            }
            updateLockIcon();

        }

        // Return from RadarActivity with an ADDRESS_NAME extra: the pager is rebuilt if the list
        // changed, then moves to that address.
        if (resultCode == RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();
                    setupPager();
                }
                selectPageByAddress(data.getExtras().getString("ADDRESS_NAME"));
            }

        }
    }

    /**
     * Reloads from storage and keeps the ad item last. If the first entry is the current-location
     * address without coordinates, an IP lookup is started to fill it.
     */
    private void reloadAddresses() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getContext()));
        ensureAdItem(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
            detectCurrentLocation(true);
        }
    }

    /**
     * Same reload as reloadAddresses, but the lookup depends on the current-location preference
     * and the stored current address. When offline it shows the network dialog instead.
     */
    private void initAddressesFromStorage() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getContext()));
        ensureAdItem(addresses);
        useCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (WeatherUtils.isNetworkAvailable(this) && useCurrentLocation) {
            Address current = ApplicationModules.getCurrentAddress(getContext());
            if (current == null || current.getGeometry() == null) {
                detectCurrentLocation(true);
            }

        } else if (!WeatherUtils.isNetworkAvailable(this)) {
            showNetworkSettingsDialog();
        }
    }

    /**
     * Safe to call repeatedly: it dismisses only a showing dialog, clears the reference and
     * swallows window errors.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LocationDetector locationDetector;

    /**
     * Returns while a lookup is already running, so repeated triggers do not stack. It also needs
     * network and the current-location preference. The IP lookup's outcome reaches onSuccess and
     * onError as CURRENT_LOCATION_IP.
     */
    private void detectCurrentLocation(boolean showProgress) {
        if (locationDetector.isLocating()) {
            return;
        }
        if (WeatherUtils.isNetworkAvailable(this) &&
                preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {

            DebugLog.loge("requestLocationIP");
            if (showProgress) {
                showDetectingDialog(getString(R.string.alert_detecting_data));
            }
            locationDetector.detectLocation(getContext());
        }

    }

    /**
     * Stored in networkDialog so the reconnect paths in connectivityReceiver,
     * refreshLocationsOnResume and the 115 result can dismiss it. Cancel also clears the manual
     * location request.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                ensureNetworkConnected();
                d.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                manualLocationRequest = false;
                d.dismiss();

            }
        });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }

    /**
     * A new adapter and page listener are built over the shared addresses list on every call. With
     * at least two entries it opens page 1. With only the ad entry it updates page 0 directly. The
     * title always comes from the first entry. Failures are swallowed, so a bad state leaves the
     * old pager in place.
     */
    private void setupPager() {
        try {
            pagerAdapter = new LocationPagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);

            float density = getResources().getDisplayMetrics().density;
            // A radius of 5 dp in pixels. Example: density 3.0 gives 15 px.
            pageIndicator.setRadius(5 * density);

            pageChangeListener = new WeatherPageChangeListener(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);

            if (addresses.size() >= 2) viewPager.setCurrentItem(1);
            setToolbarTitle(addresses.get(0).getFormatted_address());
            if (addresses.size() == 1) pagerAdapter.updateFragment(0);
        } catch (Exception ignored) {

        }
    }

    /**
     * Pager positions are offset by one from list indexes. Example: a match at index 0 selects
     * page 1. Matching ignores case, and with no match the page does not change.
     */
    private void selectPageByAddress(String formattedAddress) {
        try {
            if (viewPager == null) {
                return;
            }
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(formattedAddress)) {
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ensureAdItem runs on the caller's list before it is copied, so that list also gains the ad
     * entry. With null nothing changes and the pager is not rebuilt.
     */
    public void setAddresses(ArrayList<Address> adds) {
        ensureAdItem(adds);
        if (adds != null) {
            addresses.clear();
            addresses.addAll(adds);
            setupPager();
            if (hasWidget) {
                selectPageByAddress(widgetLocation);
            }
        }
    }


    /**
     * Shows whatever the Preference store holds, or the current list if it returns null, with the
     * ad item kept last. Used when the IP lookup fails and no located address is saved.
     */
    private void loadAddressesFallback() {
        try {
            dismissProgressDialog();
            ArrayList<Address> addrs = Preference.getAddressList(this);
            if (addrs != null) {
                addresses.clear();
                addresses.addAll(addrs);
            }
            ensureAdItem(addresses);
            setupPager();

        } catch (Exception ex) {
        }
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        super.onErrorResponse(error);
        dismissProgressDialog();
    }

    /**
     * On an IP-lookup failure the progress dialog closes. If a saved address with coordinates
     * exists, nothing else happens. Otherwise the pager is filled from the fallback store and the
     * error message is shown.
     */
    @Override
    public void onError(RequestType id, int statusCode, String errorMessage) {
        super.onError(id, statusCode, errorMessage);
        if (id.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (!active) {
                return;
            }
            dismissProgressDialog();
            Type type = new com.google.gson.reflect.TypeToken<Address>() {
            }.getType();
            Address savedAddress = (Address) preferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, getContext());
            if (savedAddress == null || savedAddress.getGeometry() == null) {
                loadAddressesFallback();
                UtilsLib.showToast(this, errorMessage);
            }
        }
    }

    /**
     * The running IP-result task. onSuccess cancels it before starting a new one.
     */
    private LocationDetectTask locationTask;

    /**
     * Applies an IP lookup response. The background step parses it, updates the current address
     * and reloads the stored list. The main-thread step refills the pager list and notifies the
     * pager.
     */
    private class LocationDetectTask extends AsyncTask<String, Void, Boolean> {

        LocationNetwork networkLocation;
        String ipJson;
        List<Address> adds;

        LocationDetectTask(String response) {
            this.ipJson = response;

        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Returns null when the JSON cannot be parsed. The calls below then throw inside the
            // try.
            networkLocation = parseLocationNetwork(ipJson);

            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null) {
                currentAddress = new Address();
            }
            try {
                // The name is built as city, a comma, then country, with no space. Example: city
                // Oslo and country Norway give Oslo,Norway.
                currentAddress.setFormatted_address(networkLocation.getCity() + "," + networkLocation.getCountry());
                currentAddress.setGeometry(new Geometry(new Location(
                        networkLocation.getLatitude(),
                        networkLocation.getLongitude())));
                // The address is stored only when parsing and the coordinates succeed. On failure
                // it only gets the current-location label, and only if it had no name yet.
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
            } catch (Exception e) {
                if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                    currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                }
            }
            // mark the current location's weather data for reload
            PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);


            adds = ApplicationModules.getAddressList(getContext());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();
            // The list the pager reads is changed here, on the main thread, right before the
            // pager is told.
            addresses.clear();
            addresses.addAll(adds);
            ensureAdItem(addresses);
            synchronized (syncLock) {
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyChanges();
                }
                if (viewPager != null && addresses.size() >= 2 && manualLocationRequest) {
                    manualLocationRequest = false;
                    viewPager.setCurrentItem(1);
                }
                // The page shown after this is refreshed only when it is page 1.
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updateFragment(1);
                }

                if (hasWidget) {
                    selectPageByAddress(widgetLocation);
                }
            }
            // A null result from a failed parse skips the country callback.
            if (networkLocation != null) {
                CityDataHelper.onCountryDetected(MainActivity.this, networkLocation.getCountry());
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Only CURRENT_LOCATION_IP responses that contain country_code are used, and only while the
     * activity is active. Any earlier task is cancelled so only the newest response is applied.
     * Exceptions here are swallowed.
     */
    @Override
    public void onSuccess(RequestType id, String response, String extra) {
        super.onSuccess(id, response, extra);
        try {
            if (id.equals(RequestType.CURRENT_LOCATION_IP)) {
                if (!active || !response.contains("country_code")) {
                    return;
                }
                locationImage.setVisibility(View.VISIBLE);
                if (locationTask != null) {
                    locationTask.cancel(true);
                    locationTask = null;
                }
                locationTask = new LocationDetectTask(response);
                locationTask.execute("");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Gson parses the text into a JsonObject and then maps it onto LocationNetwork. Any parse
     * failure returns null instead of throwing.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject json = gson.fromJson(response, JsonObject.class);
            Type locType = new com.google.gson.reflect.TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(json, locType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces whatever sits in fragment_container. Only with transition true can back navigation
     * pop it. Commit failures, such as committing after state was saved, are swallowed.
     */
    public void addFragment(android.support.v4.app.Fragment fragment, boolean transition) {
        try {
            android.support.v4.app.FragmentTransaction ft =
                    getSupportFragmentManager().beginTransaction();

            ft.replace(R.id.fragment_container, fragment);
            if (transition) {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception ignored) {

        }
    }

    /**
     * Reacts to connectivity changes. The sticky broadcast sent when it is registered is skipped.
     * While the app is disabled the refresh is deferred to onResume through refreshOnResume.
     * Online, it reloads the pager or starts detection. Offline, it closes progress and shows a
     * toast.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInitialStickyBroadcast()) {
                // ignore the sticky broadcast delivered on registration
                return;
            }
            boolean enabled = false;
            try {
                enabled = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception ignored) {
            }
            try {
                if (!BaseApplication.isEnabled()) {
                    refreshOnResume = true;
                    return;
                }

                if (enabled) {
                    refreshOnResume = false;
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }

                    boolean currentEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                    if (currentAddress == null && currentEnabled) {
                        detectCurrentLocation(true);
                    } else {
                        ArrayList<Address> adds = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
                        setAddresses(adds);
                    }

                } else {
                    // turn off progress
                    dismissProgressDialog();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }

        }
    };


    private CountDownTimer splashTimer;

    /**
     * An intent with the DETECT_LOCATION extra starts IP detection. Any other intent reloads the
     * stored addresses in AddressLoadTask, cancelling one that is still running.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("DETECT_LOCATION")) {
                detectCurrentLocation(true);
            } else {
                if (addressLoadTask != null) {
                    addressLoadTask.cancel(true);
                    addressLoadTask = null;
                }
                addressLoadTask = new AddressLoadTask();
                addressLoadTask.execute("");
            }

        }
    };
    private MainActivity.AddressLoadTask addressLoadTask;


    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    public static MainActivity getInstanceOrNull() {
        return instance;
    }

    public View getAddLocationButton() {
        return locationLayout;
    }

    /**
     * Runs the location icon's own click handler, so the caller gets the same permission, GPS and
     * network checks.
     */
    public void onLocationClick() {
        locationImage.performClick();
    }

    public void setWeatherLoaded(boolean weatherLoaded) {
        this.weatherLoaded = weatherLoaded;
    }

    private boolean weatherLoaded;
    /**
     * List fragments that refreshBanners updates. popBackStackOrExit clears them when it pops the
     * back stack.
     */
    public DailyListFragment dailyFragment;
    public DailyListFragment todayFragment;
    public HourlyListFragment hourlyFragment;
    public HourlyWeatherFragment dayDetailFragment;

    /**
     * Shows only on counts divisible by 3. Example: the counter goes 0, 1, 2, 3 and so on, so the
     * first back press, then the fourth and the seventh, can show the ad, and only if it is
     * loaded. The counter rises on every call, even when nothing is shown.
     */
    private void maybeShowInterstitial() {
        if (!AppConfig.adsEnabled) return;
        boolean canShow = (adShowCount == 0 || adShowCount % 3 == 0);
        if (canShow && openAppAd != null && openAppAd.isLoaded()) {
            openAppAd.show();
            adShownOnResume = true;
        }
        adShowCount++;
    }

    @Override
    public synchronized void finishOnce() {
        popBackStackOrExit();
    }


    /**
     * Steps in order: ignore back while the loading overlay shows; pop a fragment and restore the
     * home pager, title, icon and drawer; close an open drawer; otherwise exit. For the exit,
     * ExitHelper may show its own dialog, which scheduleExit then polls. When it shows none, this
     * activity's exit dialog is used.
     */
    public void popBackStackOrExit() {
        try {
            if (mProgressLoading != null && mProgressLoading.getVisibility() == View.VISIBLE) {
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                try {
                    todayFragment = null;
                    dailyFragment = null;
                    hourlyFragment = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                maybeShowInterstitial();
                WeatherUtils.setLocationRunning(this, false);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                applyHomeBackground(false);
                setToolbarTitle(title);
                setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                updateToolbarState();
                optionHomeLayout.setVisibility(View.VISIBLE);
                setLocationLocked(false);

                if (pagerAdapter != null && viewPager != null) {
                    pagerAdapter.refreshFragment(viewPager.getCurrentItem());
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerContainer);
            } else if (!com.tohsoft.lib.ExitHelper.showExitDialog(this, 1, FeedbackConfig.feedbackEmail, getString(R.string.app_name))) {
                getSharedPreferences("com.acmeapps.weather.forecast.channel.EXIT_APP_PREF", Context.MODE_PRIVATE);
                onExitRequested();
            } else {
                scheduleExit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable exitCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms until ExitHelper.canFinish() returns true, then finishes. uiHandler is cleared
            // afterwards, so scheduleExit must not run after this point.
            if (com.tohsoft.lib.ExitHelper.canFinish()) {
                com.tohsoft.lib.ExitHelper.setCanFinish(false);
                uiHandler.removeCallbacks(exitCheckRunnable);
                exitCheckRunnable = null;
                uiHandler = null;
                finish();

            } else {
                uiHandler.postDelayed(this, 100);
            }

        }
    };

    /**
     * Starts the 100 ms polling of exitCheckRunnable.
     */
    private void scheduleExit() {
        uiHandler.postDelayed(exitCheckRunnable, 100);
    }

    /**
     * Re-enables the title and shows the location icon only when the current-location option is
     * on.
     */
    private void updateToolbarState() {
        toolbarTitleLayout.setEnabled(true);
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * The exit-dialog banner is attached to a newly inflated layout every time. Yes closes the
     * dialog and finishes 150 ms later, and No only cancels the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        AdHelper.attachAdView((RelativeLayout) view.findViewById(R.id.ll_ads_container_exit), FeedbackConfig.mLargeBannerAdsDialogQuitApp);
        builder.setView(view);
        builder.setPositiveButton(R.string.btn_yes, (dialog, which) -> {
            exitDialog.dismiss();
            finishDelayed();

        });
        builder.setNegativeButton(R.string.btn_no, (dialog, which) -> dialog.cancel());

        exitDialog = builder.create();
        exitDialog.show();

    }

    private void finishDelayed() {
        new Handler().postDelayed(() -> finish(), 150);
    }

    /**
     * popBackStack is asynchronous, so the count read afterwards still includes the entry being
     * popped. Example: with 2 entries the count still reads 2, so the back icon stays. With 1
     * entry it reads 1, so the home state is restored. With an empty stack the drawer is toggled.
     */
    public void goBackOrOpenDrawer() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(backgroundResId);
                WeatherUtils.setLocationRunning(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    applyHomeBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateToolbarState();
                    setToolbarTitle(title);
                    setLocationLocked(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }

            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerContainer);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerContainer);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Position 0 opens MyLocationActivity when online, under request code 110 with the drawer
     * locked closed. Position 1 moves the pager to page 1. Any other position is ignored.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        switch (position) {
            case 0: //My locations
                if (WeatherUtils.isNetworkAvailable(this)) {
                    Intent i_Map = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(i_Map, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;

        }

    }

    /**
     * Same launch as drawer item 0 but without the network check.
     */
    public void openMyLocation() {
        Intent i_Map = new Intent(this, MyLocationActivity.class);
        startActivityForResult(i_Map, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    /**
     * Started by locationReceiver when the service reports a result without the DETECT_LOCATION
     * extra.
     */
    private class AddressLoadTask extends AsyncTask<String, Void, Boolean> {
        List<Address> adds;

        @Override
        protected void onPreExecute() {
            dismissProgressDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Reads the stored addresses in the background; the list the pager reads is rebuilt
            // from them on the main thread, with the ad entry kept last, before the pager is
            // updated.
            adds = ApplicationModules.getAddressList(getContext());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            addresses.clear();
            addresses.addAll(adds);
            ensureAdItem(addresses);
            synchronized (syncLock) {
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyChanges();
                }
                // As in LocationDetectTask, the flag is cleared so later reloads keep the user's page.
                if (viewPager != null && addresses.size() >= 2 && manualLocationRequest) {
                    manualLocationRequest = false;
                    viewPager.setCurrentItem(1);
                }

                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updateFragment(1);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Only records the change. The restart happens later in onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };

    /**
     * Reads the stored preference, sets the lock icon to match, and refreshes the drawer by
     * calling its onResume.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);

            }
            if (navigationDrawer != null) {
                navigationDrawer.onResume();
            }
        }
    };

    private ConnectivityManager connectivityManager;

    /**
     * Keeps exactly one ad entry in the list, always in the last slot. The first ad item found is
     * moved to the end; if there is none, a new one is appended. If addressList is null, only a local list
     * gets the item, so the caller's list stays null. Exceptions are logged, not thrown.
     */
    private void ensureAdItem(ArrayList<Address> addressList) {
        try {

            if (addressList == null) {
                addressList = new ArrayList<>();
            }
            Address adItem = null;
            // Example: [A, Ad, B] removes Ad at index 1 and appends it, giving [A, B, Ad]. [A, B]
            // gains a new ad entry labelled with the advertisement string.
            for (int i = 0; i < addressList.size(); i++) {
                Address item = addressList.get(i);
                if (item.isAdView()) {
                    adItem = item;
                    addressList.remove(i);
                    break;
                }
            }
            if (adItem != null) {
                addressList.add(adItem);
            } else {
                addressList.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

    }

    private String widgetLocation;
    /**
     * Set by connectivityReceiver while the app is disabled, and cleared once
     * refreshLocationsOnResume or the receiver succeeds online.
     */
    boolean refreshOnResume = false;
    /**
     * Time of the last page refresh in onResume, used for its 60 s gap.
     */
    private long lastRefreshTime = 0;
    private AlertDialog networkDialog;
    /**
     * Forwards each minute tick to the shared FeedbackConfig handler.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FeedbackConfig.timeTickHandler.onTimeTick();
        }
    };

    @Override
    public void onLockStateChanged(boolean onOff, String via) {
        if (onOff) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }

    }

    /**
     * Runs on the io scheduler. If no famous cities are stored, it seeds them from the
     * Famous_Cities config value. The result is ignored and only errors are logged, on the main
     * thread.
     */
    public void loadFamousCities() {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                List<FamousCity> citys = ApplicationModules.getInstants().getFamousCities(this);
                if (citys == null || citys.isEmpty()) {
                    CityDataHelper.saveFamousCities(this, WeatherUtils.getConfigValue(this, "Famous_Cities"));
                }
                emitter.onNext(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                emitter.onError(ex);
            }
            emitter.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                }, error -> {
                    DebugLog.loge(error.getMessage());
                });
    }

    /**
     * Maps the current page to a list index. If that index is the last one, which is the ad entry,
     * the first address is used instead. Example: [Home, Paris, Ad] with the ad page showing opens
     * Home. Coordinates are added only when present, and the result comes back under request code
     * 888.
     */
    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            return;
        }
        Address address = addresses.get(pagerAdapter.toAddressIndex(viewPager.getCurrentItem()));
        if (pagerAdapter.toAddressIndex(viewPager.getCurrentItem()) == addresses.size() - 1) {
            address = addresses.get(0);
        }

        Intent i_Radar = new Intent(this, RadarActivity.class);
        i_Radar.putExtra("ADDRESS_NAME", address.getFormatted_address());
        if (address.getGeometry() != null) {
            i_Radar.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
            i_Radar.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
        }
        startActivityForResult(i_Radar, 888);
    }

    /**
     * Empty. It is called as the last step of initLocation.
     */
    private void reservedHook() {

    }
}
