/*
 * Runs the app's navigation drawer. It inflates the drawer layout and sends each row tap to an
 * action or to the host activity through NavigationDrawerCallbacks. It also ties a set of settings
 * toggles to stored preferences, daily alarms, the ongoing notification and the lock-screen
 * service. Toggle states are loaded once in initViews and re-synced in onResume, on the unlock
 * broadcast, on the weather-news EventBus event and through the lock-state and unit callbacks. The
 * host must be a MainActivity that implements NavigationDrawerCallbacks, and it must call setUp
 * with its DrawerLayout before drawer closing and the toolbar toggle work.
 */
package com.zalvinix.weather.forecast.channel.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalvinix.weather.forecast.channel.FeatureFlags;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.custom.UnitSettingsDialog;
import com.zalvinix.weather.forecast.channel.format.AlarmScheduler;
import com.zalvinix.weather.forecast.channel.format.AppLinks;
import com.zalvinix.weather.forecast.channel.format.NotificationPermissionChecker;
import com.zalvinix.weather.forecast.channel.format.PermissionHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.Event;
import com.zalvinix.weather.forecast.channel.models.Settings;
import com.zalvinix.weather.forecast.channel.news.WeatherNewsHelper;
import com.zalvinix.weather.forecast.channel.service.ServiceLockScreen;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.zalvinix.weather.forecast.channel.weather.listener.LockStateListener;
import com.zalvinix.weather.forecast.channel.widget_guide.AppWidgetsGuideActivity;
import com.tohsoft.lib.MailSender;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements
        View.OnClickListener, LockStateListener {

    /**
     * Static, so every instance of this fragment shares the layout last passed to setUp. It stays
     * null until setUp runs, which is why closeDrawer and selectItem check it first.
     */
    public static DrawerLayout drawerLayout;
    /**
     * The drawer's own view, found by fragment id in setUp. DrawerLayout.closeDrawer uses it to
     * pick which drawer to close.
     */
    public static View drawerContainer;
    /**
     * Bundle key that lets selectedPosition survive recreation. onSaveInstanceState writes it and
     * onCreate reads it back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private View rootView;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private static ActionBarDrawerToggle drawerToggle;

    /**
     * True once the drawer has been opened at least once. onCreate loads it from the default
     * shared preferences, and the first onDrawerOpened call writes it there.
     */
    private boolean drawerLearned;
    /**
     * Starts at 1, the position the home row passes to selectItem. It is replaced by the saved
     * value when the fragment is recreated.
     */
    private int selectedPosition = 1;

    private ToggleButton timeFormatToggle;
    private ToggleButton temperatureToggle;
    /**
     * Only the lock-screen toggle listener reads this flag. When it is set, the next listener call
     * clears it and returns, so a programmatic setChecked neither opens the stop dialog nor starts
     * the service. A CompoundButton calls its listener only when the checked state really changes,
     * so code that raises the flag may also have to clear it itself.
     */
    private boolean ignoreToggleChanges = false;
    private ToggleButton lockScreenToggle;
    private ToggleButton alarmToggle;
    private ToggleButton hideBackgroundToggle;
    /**
     * Told about lock-screen changes made from this drawer, with source "LOCK_SETTINGS". Both lock
     * paths call it directly, so setLockStateListener must run before the lock toggle is used.
     */
    private LockStateListener lockStateListener;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton dailyNewsToggle;
    /**
     * Some keys here are stored as the strings "true"/"false" and read with getStringKey plus
     * Boolean.parseBoolean. Others are stored as booleans through getBooleanSPR/saveBooleanSPR.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private MainActivity mainActivity;
    private View fullVersionLayout;
    private NotificationPermissionChecker notificationPermission;
    private String lockScreenSource;

    /**
     * Refreshes the lock screen and notification toggles when the unlock
     * broadcast arrives.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is raised first. If the lock toggle's state then changes, its listener
            // consumes the flag and returns instead of reacting to a value that came from
            // preferences.
            ignoreToggleChanges = true;
            // Boolean.parseBoolean returns true only for "true" in any letter case. A null or any
            // other stored text turns the toggle off.
            lockScreenToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
            alarmToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        }
    };

    public NavigationDrawerFragment() {
    }

    public void setLockStateListener(LockStateListener listener) {
        this.lockStateListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the stored states each time the fragment resumes, for example after a
        // permission screen. Only the lock listener looks at the flag. If these calls change the
        // alarm, ongoing, news or background toggle, those listeners still run. For example, with
        // "true" stored under KEY_NOTIFICATION and the toggle off, the alarm listener schedules
        // the daily alarms again.
        ignoreToggleChanges = true;
        alarmToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

        dailyNewsToggle.setChecked(WeatherNewsHelper.isFeatureEnabled(getContext()));
        hideBackgroundToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));

        // Cleared here as well, because the lock listener clears the flag only when the lock
        // toggle's state actually changed.
        ignoreToggleChanges = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any view exists, because initViews and the alarm and ongoing listeners
        // query it.
        notificationPermission = new NotificationPermissionChecker(getContext());

        // Defaults to false when the key has never been written.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Non-null only on recreation. getInt gives 0 if the key is absent.
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // The cast throws ClassCastException if the host is not a MainActivity. The reference is
        // reused in onCreateView and onDestroy.
        mainActivity = ((MainActivity) getActivity());
        // The receiver registered here is unregistered on mainActivity in onDestroy(). Both calls must use
        // the same activity reference.
        mainActivity.registerReceiver(unlockReceiver, new IntentFilter("com.zalvinix.weather.forecast.channel.unlock"));

        setHasOptionsMenu(true);

        // The EventBus registration made here is matched by the unregistration in onDestroy(). Both calls
        // must stay paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while mainActivity is still the activity the receiver was
        // registered on.
        mainActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread because it touches a view. Registration happens in onCreate,
     * before onCreateView binds the views, so the event can arrive while dailyNewsToggle is still
     * null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
            if (dailyNewsToggle != null) {
                dailyNewsToggle.setChecked(WeatherNewsHelper.isFeatureEnabled(getContext()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate.
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        // Every lookup in initViews goes through rootView, so it must be assigned first.
        initViews();
        // Makes this fragment the activity's lock listener, so lock changes made elsewhere reach
        // onLockStateChanged.
        mainActivity.setLockListener(this);
        return rootView;
    }

    public void initViews() {
        // Text app version
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // Shows the version label, a space and versionName. Any exception, such as a missing
            // package entry, is swallowed, and the view keeps its layout text.
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception e) {
        }

        LinearLayout navigationLayout = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llfeedback = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);

        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llGetFullVersion = (LinearLayout) rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWeatherWidgets = (LinearLayout) rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llUnitSettings = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);

        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);

        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);

        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        alarmToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
        hideBackgroundToggle = (ToggleButton) rootView.findViewById(R.id.tg_hide_bg);

        // The radar row is hidden below API 19. It still gets a click listener below, but a gone
        // view cannot be tapped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            llWeatherRadar.setVisibility(View.GONE);
        }

        llLocation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        // The container's case in onClick does nothing, so taps on empty drawer space are consumed
        // there.
        navigationLayout.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);

        // The anonymous TypeToken subclass captures Settings as a runtime Type so Gson can turn
        // the stored JSON back into that class.
        Type type = new com.google.gson.reflect.TypeToken<Settings>() {
        }.getType();
        Settings settings = (Settings) preferenceHelper.getObjectSPR("KEY_SETTINGS", type, getContext());

        // A null result falls back to a default Settings, so the else branch below always has
        // values to read.
        if (settings == null) {
            settings = new Settings();
        }
        // Read once. It picks where the initial states come from, and, because the temperature and
        // time lambdas capture it, whether those two toggles save anything. A later change to
        // KEY_REMEMBER takes effect only when the views are rebuilt.
        boolean isRemember = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // With notifications disabled, the alarm toggle cannot be tapped. The ongoing state set
        // here is always overwritten by one of the branches below.
        if (notificationPermission.areNotificationsEnabled()) {
            alarmToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // Every initial setChecked call runs before any listener is attached. Loading these states
        // therefore never saves values, schedules alarms or opens dialogs.
        if (isRemember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));

            alarmToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION", getActivity()));
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);

            alarmToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // Saves nothing when isRemember is false: the toggle moves but no preference, widget or
        // notification changes. Otherwise it stores the unit, restarts the ongoing notification
        // service if that toggle is on so it uses the new unit, refreshes widgets and notifies the
        // shared temperature listener.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isRemember) {
                if (isChecked) {
                    preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                } else {
                    preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                }
                if (ongoingNotificationToggle.isChecked()) {
                    AlarmScheduler.startNotificationService(getContext());
                }

                WeatherUtils.updateAllWidgets(getContext());
                FeedbackConfig.temperatureListener.onSettingsChanged();
            }
        });

        // Same pattern for KEY_FORMAT_TIME_12H. The only difference is that the time-format
        // listener is notified before the notification service is restarted.
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isRemember) {
                if (isChecked) {
                    preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                } else {
                    preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                }
                WeatherUtils.updateAllWidgets(getContext());
                FeedbackConfig.timeFormatListener.onTimeFormatChanged();
                if (ongoingNotificationToggle.isChecked()) {
                    AlarmScheduler.startNotificationService(getContext());
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (ignoreToggleChanges) {
                ignoreToggleChanges = false;
                return;
            }

            // Turning off is not applied here. The dialog decides, and until then the preference
            // still says on.
            if (!isChecked) {
                showStopLockScreenDialog();
            } else {
                // The preference is saved before the listener and service start, so both can read
                // the new value.
                if (WeatherUtils.hasLockScreenPermission(getActivity())) {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    lockStateListener.onLockStateChanged(true, "LOCK_SETTINGS");
                    startLockScreen();
                } else {
                    // Without permission, the toggle stays checked but nothing is saved. The flag
                    // makes the next state change, such as onResume restoring a stored false, get
                    // swallowed instead of opening the stop dialog.
                    ignoreToggleChanges = true;
                    WeatherUtils.requestLockScreenPermission(getActivity());
                }
            }
        });

        alarmToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checked when the toggle changes, not when the view is built. If notifications are
            // off, only a toast is shown, and no alarm or preference changes.
            if (notificationPermission.areNotificationsEnabled()) {
                if (isChecked) {
                    AlarmScheduler.scheduleDailyAlarms(getContext());
                    preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
                } else {
                    // Turn off notification
                    AlarmScheduler.cancelDailyAlarms(getContext());
                    preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (notificationPermission.areNotificationsEnabled()) {
                if (isChecked) {
                    AlarmScheduler.startNotificationService(getContext());
                    // Stored as a boolean, while the isRemember branch in initViews reads this key
                    // through getStringKey.
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    // Cancel on going notifications
                    AlarmScheduler.cancelOngoingNotification(getContext());
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });

        hideBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Together with the else branch, this stores isChecked. The shared background
                // listener is called after saving, so it sees the new value.
                preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
            } else {
                preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
            }
            FeedbackConfig.backgroundListener.onSettingsChanged();
        });

        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Enabling is skipped when the feature is already on, so re-checking the toggle
                // from code causes no second write.
                if (!WeatherNewsHelper.isFeatureEnabled(getContext())) {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
                }
            } else {
                if (WeatherNewsHelper.isFeatureEnabled(getContext())) {
                    // openAppSettings is a MainActivity field. When it is set, turning the toggle
                    // off disables the feature at once and then resets the field. This cast, like
                    // the one in onCreate, requires a MainActivity host.
                    if (((MainActivity) getContext()).openAppSettings) { // Turn off directly and reset the flag
                        WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                        // The toggle is already unchecked at this point, so this call does not run
                        // the listener again.
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).openAppSettings = false;
                    } else { // Ask before turning off
                        showNewsTurnOffDialog();
                    }
                }
            }
        });

        updateFullVersionVisibility();
    }

    public void showNewsTurnOffDialog() {
        // Puts the toggle back on until the user confirms. This re-runs the listener with
        // isChecked true, which does nothing because the feature is still enabled. "Keep"
        // therefore needs no handler.
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> {
                    // The feature is disabled before the toggle is unchecked. The
                    // setChecked(false) below re-runs the listener, which then finds the feature
                    // off and does not open a second dialog.
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                })
                .positiveText(R.string.txt_keep)
                .build().show();
    }

    public void updateFullVersionVisibility() {
        // Only hides the row. Nothing here shows it again.
        if (FeatureFlags.isNativeApp) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    private void startLockScreen() {
        // Reached only after the permission check passed and the preference was saved. The service
        // starts whether or not phone-state permission is later granted.
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent lockService = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(lockService);

        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    private void showStopLockScreenDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);

        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stops the service before saving false and notifying. The toggle is already
                // unchecked, so it needs no update.
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockStateListener.onLockStateChanged(false, "LOCK_SETTINGS");
            }
        });

        builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Show UI for Lockscreen Toggle
                ignoreToggleChanges = true;
                // Because the flag is raised first, the resulting listener call returns at once.
                // It does not re-run the permission check or start the service again.
                lockScreenToggle.setChecked(true);
            }
        });
        // Not cancelable, so the user must pick one of the two buttons. Otherwise the toggle could
        // stay unchecked while the preference still says on.
        builder.setCancelable(false);
        builder.show();
    }

    private void showUnitSettingsDialog() {
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Any fragment already tagged "dialog" is removed in the same transaction, so at most one
        // unit dialog exists. addToBackStack lets Back pop the dialog.
        android.support.v4.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        // The Handler uses the calling thread's looper, the main thread here. show() commits the
        // transaction only after 500 ms, once the drawer close started in onClick is under way.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                UnitSettingsDialog.newInstance().show(transaction, "dialog");
            }
        }, 500);
    }

    private void closeDrawer() {
        // Does nothing until setUp has stored the layout.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed so it cannot be swiped open. Nothing in this class
                // unlocks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // Position 0 goes to the activity. selectItem closes the drawer a second time,
                // which is harmless.
                selectItem(0, true);
                break;
            case R.id.llNavigation:
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llShare:
                closeDrawer();
                AppLinks.shareApp(getActivity());
                break;
            case R.id.llRate:
                closeDrawer();
                WeatherUtils.rateApp(getContext());
                break;
            case R.id.llfeedback:
                closeDrawer();
                // The subject is the localized text, a space, versionPrefix and the literal "59".
                String subject = getString(R.string.feedback_mail_sub_str) + " "
                        + com.zalvinix.weather.forecast.channel.weather.FeedbackConfig.versionPrefix + "59";
                String msg = getString(R.string.feedback_hint_str);
                MailSender.sendEmail(getContext(), com.zalvinix.weather.forecast.channel.weather.FeedbackConfig.feedbackEmail, subject, msg);
                break;
            case R.id.ll_report_problem:
                closeDrawer();
                // Reuses the subject and msg locals declared in the feedback case, since all
                // switch cases share one scope. Only the text resources differ.
                subject = getString(R.string.report_incorrect_st) + " " + com.zalvinix.weather.forecast.channel.weather.FeedbackConfig.versionPrefix
                        + "59";
                msg = getString(R.string.report_hint_str);
                MailSender.sendEmail(getContext(), com.zalvinix.weather.forecast.channel.weather.FeedbackConfig.feedbackEmail, subject, msg);
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppLinks.openMoreApps(getContext());
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                AppLinks.openWeatherLivePro(getContext());
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar is opened only when the context really is a MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
        }
    }

    /**
     * Sets up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // getActivity must be non-null here, so setUp is valid only after the fragment is
        // attached. Because drawerLayout, drawerContainer and drawerToggle are static, calling
        // this replaces them for every instance.
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(),
                drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Both drawer callbacks return early when isAdded() is false. They only update state and
                // call getActivity().supportInvalidateOptionsMenu() otherwise.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                // The learned flag is saved with apply, only on the first opening.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit()
                            .putBoolean("navigation_drawer_learned", drawerLearned).apply();
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        this.drawerLayout.addDrawerListener(drawerToggle);
        // Posted so it runs after the next layout pass. By then syncState can read the drawer's
        // real open state, and the drawer indicator is turned off.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a clear message rather
            // than later in selectItem.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem stops forwarding once the fragment has left its activity.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the toolbar's home button first. This uses the static toggle that
        // setUp creates.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void selectItem(int position, boolean isClose) {
        // Recorded before the callback so onSaveInstanceState keeps the latest choice even if the
        // callback is skipped.
        selectedPosition = position;
        if (drawerLayout != null && isClose) {
            drawerLayout.closeDrawer(drawerContainer);
        }
        // Null before onAttach and after onDetach. In those cases only the position is stored.
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void onLockStateChanged(boolean isEnabled, String source) {
        // The flag suppresses the lock listener only if the state changes. Clearing it right after
        // covers the case where the toggle already matched isEnabled.
        ignoreToggleChanges = true;
        lockScreenToggle.setChecked(isEnabled);
        ignoreToggleChanges = false;
        // Records the caller's source tag as given.
        lockScreenSource = source;
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Re-syncs from the stored string. If the state changes and isRemember was true, the
        // toggle listener runs and saves the same value again.
        temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Same re-sync for the 12-hour time format key.
        timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }
}
