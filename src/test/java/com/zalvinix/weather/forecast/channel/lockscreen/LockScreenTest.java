/*
 * Exercises the lock-screen overlay under Robolectric: turning it on from the drawer, the
 * ServiceLockScreen and LockScreen services, and the views they add to the shadowed WindowManager.
 * Tests reach the on state through the drawer or through lockScreenOn. screenOn then sends
 * ACTION_SCREEN_ON, builds LockScreen from the intent the receiver started, and returns the last
 * window added. Each way of closing the overlay (drags, clicks and the menu dialog) is checked
 * through windows(), the stored KEY_LOCK_SCREEN value and the queues of started and stopped
 * services. Views are looked up by name with id().
 */
package com.zalvinix.weather.forecast.channel.lockscreen;

import static com.zalvinix.weather.forecast.channel.TestSupport.addPlace;
import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static com.zalvinix.weather.forecast.channel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.fragments.NavigationDrawerFragment;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.service.LockScreen;
import com.zalvinix.weather.forecast.channel.service.ServiceLockScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lock screen: turned on in the drawer, screen-on shows the overlay; the unlock bar, swipes and the
 * menu close it.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource server = standInServer("Berlin");

    @Before
    public void setUp() throws Exception {
        // 13.40 is stored as the double 13.4, which is why the cache key read below is
        // "52.52,13.4".
        addPlace("Berlin, Germany", 52.52, 13.40);
    }

    @Test
    public void lockScreenTurnedOnInDrawerShowsTimePlaceAndTemperatureAndUnlockBarRemovesIt() throws Exception {
        // The home screen, once it has the saved place's weather.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        waitFor(() -> ApplicationModules.getInstants().getWeatherData(app, "52.52,13.4") != null, 200, 100);

        // The drawer's Lock screen toggle: without the overlay permission the app opens its page in Settings.
        openDrawer(main);
        main.findViewById(id("tg_lock_screen")).performClick();
        // Without overlay permission the toggle starts the system's overlay permission screen
        // instead of turning the lock screen on.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // There the user allows it and comes back; the app turns the lock screen on.
        home.pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
        home.restart();
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        home.resume();
        idle();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // ServiceLockScreen is built from the intent the app started and then run with
        // startCommand, so its screen-off and screen-on receivers exist.
        Intent lockService = nextService(ServiceLockScreen.class, false);
        assertNotNull(lockService);
        Robolectric.buildService(ServiceLockScreen.class, lockService).create().startCommand(0, 1);

        // The screen goes off (the home screen with it) and on again.
        home.pause().stop();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The time is read before and after the overlay is built, so a change of minute in between
        // still matches one of the two.
        String before = clock();
        View overlay = screenOn();
        TextView temperature = overlay.findViewById(id("tv_temperature_lock"));
        // Polls up to 100 times, each at least 50 ms apart, until the temperature has been filled
        // in.
        for (int i = 0; i < 100 && temperature.getText().length() == 0; i++) {
            idle();
        }
        String after = clock();
        WeatherEntity saved = ApplicationModules.getInstants().getWeatherData(app, "52.52,13.4");
        // The saved Fahrenheit value is converted and rounded: for example, 50 °F gives 10.
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(saved.getCurrently().getTemperature()))),
                temperature.getText().toString());
        assertEquals("Berlin, Germany", ((TextView) overlay.findViewById(id("tv_address_lock"))).getText().toString());
        String time = ((TextView) overlay.findViewById(id("tv_time_hour_lock"))).getText().toString();
        assertTrue(time, time.equals(before) || time.equals(after));

        View bar = overlay.findViewById(id("iv_unlock"));
        // Drags the unlock bar from x=10 to its full width along its middle.
        drag(bar, 10, bar.getWidth(), bar.getHeight() / 2f);
        assertFalse(windows().contains(overlay));
    }

    @Test
    public void swipeOnEitherPageRemovesOverlay() throws Exception {
        lockScreenOn();
        View overlay = screenOn();
        drag(overlay, 10, 300, 200);
        assertTrue(windows().isEmpty()); // the overlay and the touch blocker added before it

        overlay = screenOn();
        drag(overlay, 300, 10, 200); // pages to the details page
        assertTrue(windows().contains(overlay));
        // A second leftward drag from the details page removes the overlay as well.
        drag(overlay, 300, 10, 200);
        assertFalse(windows().contains(overlay));
    }

    @Test
    public void menuTurningLockScreenOffClosesItForGood() throws Exception {
        lockScreenOn();
        View overlay = screenOn();
        overlay.findViewById(id("iv_setting_lock")).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(id("tg_lock_screen_menu")).performClick();
        // The lock screen is turned off in the menu and confirmed with Done before the checks.
        menu.findViewById(id("tvDoneLock")).performClick();
        idle();
        assertFalse(windows().contains(overlay));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // Closing for good also sends the unlock broadcast and stops ServiceLockScreen.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.zalvinix.weather.forecast.channel.unlock".equals(i.getAction())));
        assertEquals(ServiceLockScreen.class.getName(), nextService(ServiceLockScreen.class, true).getComponent().getClassName());

        // With the setting off, a later screen-on must not start LockScreen again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(nextService(LockScreen.class, false));
    }

    @Test
    public void cameraWithAppInRecentsButNoMainScreenRestartsApp() throws Exception {
        lockScreenOn();
        MainActivity.instance = null; // the process was restarted for the lock screen
        // The app is made to appear among the recent tasks through ShadowAppTask, whose base
        // intent is the launch intent.
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ((ShadowAppTask) Shadow.extract(task)).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));

        View overlay = screenOn();
        overlay.findViewById(id("iv_camera_lock")).performClick();
        assertFalse(windows().contains(overlay));
        // The camera button closes the overlay and starts MainActivity again, because no instance
        // exists.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionSettingsOpenOnceThenLockScreenTurnsOff() throws Exception {
        lockScreenOn();
        ShadowSettings.setCanDrawOverlays(false);
        // The first create without permission opens the permission screen and leaves the setting
        // on.
        Robolectric.buildService(LockScreen.class).create();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        // The second create opens nothing, turns the setting off and adds no window.
        Robolectric.buildService(LockScreen.class).create();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertTrue(windows().isEmpty());
    }

    /**
     * The state the app leaves once the lock screen is on: its setting saved, the overlay allowed,
     * ServiceLockScreen running.
     */
    private void lockScreenOn() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        ShadowSettings.setCanDrawOverlays(true);
        // startCommand runs the service as the system would, so it registers for the screen
        // broadcasts.
        Robolectric.buildService(ServiceLockScreen.class).create().startCommand(0, 1);
    }

    /**
     * Opens the drawer with the toolbar's menu button, as a user does.
     */
    private void openDrawer(MainActivity main) throws InterruptedException {
        ViewGroup toolbar = main.findViewById(id("toolbar"));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START));
    }

    /**
     * The time of day as the lock screen shows it.
     */
    private static String clock() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    /** Sends the screen-on broadcast, runs the LockScreen service the receiver started and returns its overlay. */
    private View screenOn() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent started = nextService(LockScreen.class, false);
        assertNotNull(started);
        Robolectric.buildService(LockScreen.class, started).create().startCommand(0, 1);
        idle();
        List<View> windows = windows();
        // The last view added is the overlay. Any view added before it, such as the touch blocker,
        // sits lower in the list.
        return windows.get(windows.size() - 1);
    }

    private Intent nextService(Class<?> type, boolean stopped) {
        Intent intent;
        do {
            // Intents for other classes are taken off the shadow's queue and lost. The loop
            // returns null once the queue is empty.
            intent = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private List<View> windows() {
        // Returns the views currently added to the shadowed WindowManager, which is how tests see
        // whether the overlay is still up.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private int id(String name) {
        // Returns 0 for an unknown name, and findViewById then gives null.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep lets work on other threads finish and post back before the next idle.
        Thread.sleep(50);
    }

    private void drag(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves are spread evenly 10 ms apart: from 10 to 300 they are 29 px apart. The up
            // event follows at 110 ms at toX.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
        // Advancing the clock 500 ms lets delayed posts or animations started by the swipe finish
        // before windows() is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
