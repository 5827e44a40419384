/*
 * Shows a full-screen weather lock screen as system overlay windows drawn from a service. onCreate
 * inflates the layout and checks the overlay permission, which either adds the windows or sends
 * the user to the settings screen. It then binds views, shows the weather cached in preferences,
 * and fetches fresh weather for the first saved address. A successful fetch saves the weather,
 * drops the pager adapter and rebuilds the pages. Swiping the SwipeLayout open or tapping unlock,
 * rate, share or camera stops the service and removes the windows through onDestroy. The selected
 * pager page decides which edge the unlock swipe starts from.
 */
package com.zalvinix.weather.forecast.channel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.zalvinix.weather.forecast.channel.BaseApplication;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.adapters.LockScreenPagerAdapter;
import com.zalvinix.weather.forecast.channel.network.FetchListener;
import com.zalvinix.weather.forecast.channel.network.RequestType;
import com.zalvinix.weather.forecast.channel.network.WeatherFetcher;
import com.zalvinix.weather.forecast.channel.format.AppLinks;
import com.zalvinix.weather.forecast.channel.format.NotificationPermissionChecker;
import com.zalvinix.weather.forecast.channel.format.IconResolver;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.weather.listener.ActionHandler;
import com.zalvinix.weather.forecast.channel.weather.indicator.CirclePageIndicatorLockScreen;
import com.zalvinix.weather.forecast.channel.weather.indicator.IndicatorListener;
import com.zalvinix.weather.forecast.channel.weather.kenburnsview.KenBurnsView;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

import java.util.List;

public class LockScreen extends Service implements
        Response.ErrorListener, LockScreenPagerAdapter.LockScreenListener,
        FetchListener, ActionHandler, IndicatorListener {

    /**
     * Preference key holding 1 once the overlay settings screen has been opened; on a later start
     * without the permission, the lock screen is switched off instead of asking again.
     */
    private final String overlayFlagKey = "FLAG_GRANT_OVERLAY_PERMISSION";
    private Context context;
    private SwipeLayout swipeLayout;
    private ViewPager viewPager;
    private KenBurnsView backgroundImage;
    private CirclePageIndicatorLockScreen pageIndicator;
    private LockScreenPagerAdapter pagerAdapter;
    /**
     * Starts as an empty Address and is replaced by the first saved address in refreshWeather; its
     * coordinates key the saved weather in onSuccess.
     */
    private Address address = new Address();
    private WeatherEntity weather;
    private WindowManager windowManager;
    /**
     * touchBlocker is a zero-sized overlay added beside rootView, and both are removed together in
     * onDestroy.
     */
    private View rootView, touchBlocker;
    private SwipeRefreshLayout refreshLayout;
    private NotificationPermissionChecker notificationChecker;
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Any stored value of 1 or more counts as already asked; the default is 0.
     */
    private boolean hasOverlayFlag() {
        int flag = SharedPreference.getInt(context, overlayFlagKey, 0);
        return flag >= 1;
    }

    /**
     * Returns true only when the overlay windows were attempted: below API 23, or with the
     * permission granted. Without the permission, the first call opens the settings screen and
     * stores the flag. A later call turns the lock-screen preference off, stops ServiceLockScreen
     * if it runs, sends the unlock broadcast and returns false, and onCreate then stops this
     * service.
     */
    public boolean ensureOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                if (hasOverlayFlag()) {
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    if (WeatherUtils.isServiceRunning(context, ServiceLockScreen.class)) {
                        context.stopService(new Intent(context, ServiceLockScreen.class));
                    }

                    sendBroadcast(new Intent("com.zalvinix.weather.forecast.channel.unlock"));
                    return false;
                }

                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(permissionIntent);
                SharedPreference.setInt(context, overlayFlagKey, 1);
                return false;
            } else {
                addOverlayViews();
            }
        } else {
            addOverlayViews();
        }

        return true;
    }

    public void addOverlayViews() {
        // Rechecked here because the method is public and could be called without going through
        // ensureOverlayPermission.
        if (RuntimePermissions.checkOverlayPermission(this)) {
            try {
                // Zero width and height with FLAG_NOT_FOCUSABLE, so this window takes no space and
                // never receives key focus.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        0, //int width
                        0, //int height
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, //int type
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,//int flags
                        PixelFormat.TRANSLUCENT //int format
                );
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.addView(touchBlocker, params);

                //Add the View
                WindowManager.LayoutParams params1 = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, //int width
                        WindowManager.LayoutParams.MATCH_PARENT, //int height
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, //int type
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,//int flags
                        PixelFormat.TRANSLUCENT //int format
                );
                // windowManager is set in onCreate before ensureOverlayPermission runs; any
                // failure to add either window is printed and ignored.
                windowManager.addView(rootView, params1);
            } catch (Exception errs) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(errs);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        notificationChecker = new NotificationPermissionChecker(context);
        touchBlocker = new View(LockScreen.this);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // rootView must exist before ensureOverlayPermission, because adding the overlay attaches
        // it to the window.
        rootView = inflater.inflate(R.layout.activity_lock_screen, null);

        if (ensureOverlayPermission()) {
            bindViews();
            // The cached weather may be null, and showWeather then builds an empty adapter until
            // refreshWeather succeeds.
            weather = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER",
                    new com.google.gson.reflect.TypeToken<WeatherEntity>() {
                    }.getType(), context);
            showWeather(weather);
            refreshWeather();

            // API 11 to 13 only hides the status bar; API 14 and later lay the view out full
            // screen and hide the navigation bar with sticky immersive flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            stopSelf();
        }
    }

    private void bindViews() {
        swipeLayout = (SwipeLayout) rootView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_lock_screen);
        backgroundImage = (KenBurnsView) rootView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = (CirclePageIndicatorLockScreen) rootView.findViewById(R.id.indicator_lock);

        // Converts 5 dp to pixels; at density 2.0 the indicator dots get a 10 px radius.
        float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);

        // Disabled so a pull gesture never starts a refresh; setRefreshing still shows the spinner
        // while refreshWeather runs.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });

        // Returning true consumes every touch on the indicator, so tapping the dots cannot change
        // the page.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setSwipeLeft();
    }

    /**
     * On page 0 the background can only be dragged open from the left edge; page 1 uses
     * setSwipeRight instead.
     */
    private void setSwipeLeft() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void setSwipeRight() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    @Override
    public void onUnlockBarTouched() {
        // Asks the ancestors of swipeLayout not to intercept the current gesture, so the drag on
        // the unlock bar reaches the swipe layout.
        if (swipeLayout != null) {
            DebugLog.loge("");
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Pages other than 0 and 1 keep the swipe edge set last.
     */
    private void refreshSwipeDirection() {
        if (viewPager.getCurrentItem() == 0) {
            setSwipeLeft();
        } else if (viewPager.getCurrentItem() == 1) {
            setSwipeRight();
        }
    }

    /**
     * Uses the first saved address when the list is non-empty, and otherwise keeps the previous
     * one, and fetches its weather (LOCK_WEATHER); without network a toast warns and the spinner
     * stops.
     */
    private void refreshWeather() {
        refreshLayout.setRefreshing(true);
        List<Address> addressList = ApplicationModules.getAddressList(context);

        if (addressList != null && !addressList.isEmpty()) {
            address = addressList.get(0);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();

            if (!WeatherUtils.isNetworkAvailable(LockScreen.this)) {
                Toast.makeText(LockScreen.this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
            } else {
                // The reply arrives in onSuccess or onError tagged LOCK_WEATHER, which also stop
                // the spinner.
                new WeatherFetcher(RequestType.LOCK_WEATHER, this).fetchCurrentWeather(lat, lng, 0L);
            }
        }
    }

    @Override
    public void handleClick(View view, boolean isLeft) {
        switch (view.getId()) {
            case R.id.tvDoneLock: {
                // Done closes the screen only while the lock-screen preference is off; otherwise
                // the tap does nothing.
                if (!preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.zalvinix.weather.forecast.channel.unlock"));
                }
            }
            break;

            case R.id.iv_rate_details_lock:
                // Each closing branch calls stopSelf and then onDestroy directly, so the overlay
                // disappears before the next screen opens.
                stopSelf();
                onDestroy();
                AppLinks.openAppPage(context);
                break;

            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                AppLinks.shareApp(context);
                break;

            case R.id.iv_camera_lock:
                // Launches the app when it is not running. When it is running and
                // BaseApplication.isEnabled() is false, the current MainActivity (if any) is finished and a
                // new one is started in a cleared task.
                if (!WeatherUtils.isAppRunning(context, "com.zalvinix.weather.forecast.channel")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.zalvinix.weather.forecast.channel");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else {
                    if (!BaseApplication.isEnabled()) {
                        // A process restarted for the lock screen has no main screen to finish.
                        if (MainActivity.getInstanceOrNull() != null) MainActivity.getInstanceOrNull().finish();
                        Intent intent = new Intent(LockScreen.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                stopSelf();
                onDestroy();
                break;

            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // removeView throws if the view was never added or was already removed, which can
            // happen because onDestroy is called manually and again by the system. That exception
            // is reported and ignored. The touch blocker is added first, so it goes first.
            if (rootView != null && windowManager != null) {
                windowManager.removeView(touchBlocker);
                windowManager.removeView(rootView);
            }
        } catch (Exception errs) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(errs);
        }

        // Unregisters the time receiver held by the adapter, so the service does not keep
        // receiving time broadcasts after it is gone.
        if (pagerAdapter != null) {
            pagerAdapter.unregisterTimeReceiver();
        }
        super.onDestroy();
    }

    @Override
    public void onSuccess(RequestType type, String data, String params) {
        // The fetch that leads here runs only after refreshWeather found a geometry on address, so
        // the coordinate reads below have data.
        if (type.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            weather = WeatherUtils.parseWeatherEntity(data);

            if (weather != null) {
                // The update time is stamped locally at parse time, not taken from the response.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    // The key is the two doubles joined by a comma: 51.5074 and -0.1278 give
                    // "51.5074,-0.1278".
                    String key = address.getGeometry().getLocation().getLat()
                            + "," + address.getGeometry().getLocation().getLng();
                    ApplicationModules.getInstants().saveWeatherData(LockScreen.this, key, weather);
                }
                if (pagerAdapter != null) {
                    // The pages take their weather when made, so fresh weather needs new pages.
                    pagerAdapter.unregisterTimeReceiver();
                    pagerAdapter = null;
                }
                showWeather(weather);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter is created when there is none (onSuccess drops the old one). A null
     * weather gives an adapter with no data. Every call adds another page listener and another
     * swipe listener.
     */
    private void showWeather(WeatherEntity weather) {
        if (weather != null) {
            // The background image follows the icon of the current conditions.
            backgroundImage.setImageResource(IconResolver.getBackgroundResource(weather.getCurrently().getIcon()));
            String address = weather.getAddressFormatted();

            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, weather, address,
                        this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, null, null,
                        this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }

        // Called on every path, including when an adapter already exists with older data.
        pagerAdapter.notifyDataSetChanged();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                refreshSwipeDirection();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout layout) {
                viewPager.setAlpha(1);
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // Fully opening the swipe layout unlocks, which stops the service.
                onUnlocked();
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fades the pages over the first 300 px of drag in either direction: an offset of
                // 0 gives 1.0, 150 gives 0.5 and 300 gives 0.
                float alpha = (300 - Math.abs(leftOffset)) / 300f;
                viewPager.setAlpha(alpha);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Network errors only stop the spinner; the cached weather stays on screen.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(RequestType type, int code, String err) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onHourListTouched() {
        // Keeps the pager from taking horizontal drags that start on the hour list, so that list
        // can scroll.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onUnlocked() {
        // stopSelf alone would leave the overlay windows on screen until the system destroys the
        // service; the direct onDestroy removes them at once.
        stopSelf();
        onDestroy();
    }
}
