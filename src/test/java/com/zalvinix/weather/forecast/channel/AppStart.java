package com.zalvinix.weather.forecast.channel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.WeatherServer;

/**
 * The start: the app launched under Robolectric as Android would launch it. Not part of the normal
 * test run; run it with
 * {@code mvn -B test -Dtest=AppStart [-Dsteps="tap:tvDone;type:ID=text;back;screen:off"] [-Dcity=Berlin] [-Dlat=52.52 -Dlng=13.40]}.
 * It starts the stand-in weather server, points the app's server settings at it, gives the device a
 * location, the overlay permission and the IP-location stand-in a city, launches the launcher
 * activity, lets the looper run until the screen settles, prints the visible text after each step
 * and writes target/screen.png. It plays the system's part for what the steps set off: the back key,
 * activity results, started and stopped services, the screen turning off and on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * The activity stack, bottom first. requestCodes runs parallel to it with one entry per
     * activity, -1 where no result was asked for.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Running services by class name. startIds holds each service's latest start id, counting from
     * 1.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> startIds = new HashMap<>();

    @Test
    public void start() throws Exception {
        WeatherServer.start();
        WeatherServer.setIpCity(System.getProperty("city", "Berlin"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(System.getProperty("lat", "52.52")));
        location.setLongitude(Double.parseDouble(System.getProperty("lng", "13.40")));
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Location on, as a device since Android 9 reports it (Robolectric's default is the old sensors-only mode).
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Drawing over other apps allowed, as a user grants it in Settings for the lock screen.
        ShadowSettings.setCanDrawOverlays(true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher gets -1 because no activity below it waits for a result.
        open(launch, -1);
        print("start");
        // Steps are separated by ';'. Empty pieces, such as no property or a trailing ';', are
        // skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) continue;
            perform(step);
            print(step);
        }
        screenshot();
        WeatherServer.stop();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(type, intent).setup());
        requestCodes.add(requestCode);
        settle();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and the app's background work until the screen settles, following started and finished activities and services. */
    private void settle() throws Exception {
        // At most 40 rounds of 250 ms looper time, 10 s in all. The 50 ms real sleep lets
        // background threads post their work back.
        for (int i = 0; i < 40; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
            // A newly started activity ends this settle; open settles it in turn. A finishing top
            // is popped first so it does not stay under the new one.
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                if (top().isFinishing()) {
                    requestCodes.remove(requestCodes.size() - 1);
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
                open(next.intent, next.requestCode);
                return;
            }
            if (top().isFinishing() && stack.size() > 1) {
                // The one below restarts and, when it asked for one, gets the result before it resumes.
                int requestCode = requestCodes.remove(requestCodes.size() - 1);
                Activity finished = stack.remove(stack.size() - 1).pause().stop().destroy().get();
                stack.get(stack.size() - 1).restart();
                if (requestCode >= 0) {
                    shadowOf(top()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                stack.get(stack.size() - 1).resume();
            } else if (top().isFinishing() && !top().isDestroyed()) {
                stack.get(0).pause().stop().destroy();
            }
        }
    }

    /** Services stopped by themselves or the app are destroyed, started ones created and given their start command, in that order. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // Iterates over a copy of the keys because destroy removes entries. Stop id 0 or the
        // latest start id ends the service; an older id leaves it running.
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService service = shadowOf(services.get(name).get());
            if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == startIds.get(name))) destroy(name);
        }
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        // Stops are handled before starts, so a service stopped and started in the same round
        // comes back as a fresh instance.
        for (Intent stopped = system.getNextStoppedService(); stopped != null; stopped = system.getNextStoppedService()) {
            destroy(stopped.getComponent().getClassName());
        }
        for (Intent started = system.getNextStartedService(); started != null; started = system.getNextStartedService()) {
            String name = started.getComponent().getClassName();
            // A running service is not created again; it only gets another start command with the
            // next id.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
            }
            startIds.merge(name, 1, Integer::sum);
            services.get(name).get().onStartCommand(started, 0, startIds.get(name));
        }
    }

    /**
     * Clears the start count so a later start begins at 1 again. An unknown name only clears the
     * count.
     */
    private void destroy(String service) {
        startIds.remove(service);
        if (services.containsKey(service)) services.remove(service).destroy();
    }

    /** The views the app added to the window manager itself, over other apps (the lock screen). */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews()) {
            // Window types at or above FIRST_SYSTEM_WINDOW mark overlays; ordinary app windows are
            // skipped.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) overlays.add(view);
        }
        return overlays;
    }

    /** The dialog shown last that is still showing, or null. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first so a dialog over another wins. Dismissed dialogs remain in the
        // list, so isShowing filters them out.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The top window: a showing dialog, else the overlay added last, else the top activity's. */
    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        List<View> overlays = overlays();
        return overlays.isEmpty() ? top().getWindow().getDecorView() : overlays.get(overlays.size() - 1);
    }

    private void perform(String step) throws Exception {
        // Step forms are back, screen:on|off, tap:NAME and type:NAME=text. Limit 2 keeps any later
        // ':' or '=' inside the text.
        String[] parts = step.split(":", 2);
        if (parts[0].equals("back")) {
            Dialog dialog = dialog();
            // Sends a full press, down then up, to a showing dialog before the activity, since the
            // dialog takes keys first.
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (dialog != null) dialog.dispatchKeyEvent(key);
                else top().dispatchKeyEvent(key);
            }
        } else if (parts[0].equals("screen")) {
            // Any value other than "off" sends SCREEN_ON.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(parts[1].equals("off") ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
        } else {
            String[] target = parts[1].split("=", 2);
            // NAME is tried as an id resource name. It yields 0 when no such id exists, and find
            // then matches on text or description.
            int id = top().getResources().getIdentifier(target[0], "id", top().getPackageName());
            View view = find(root(), id, target[0]);
            // Falls back to the activity's window when the top dialog or overlay does not hold the
            // view.
            if (view == null) view = find(top().getWindow().getDecorView(), id, target[0]);
            if (view == null) throw new IllegalArgumentException("no view " + target[0] + " on screen");
            // type needs a TextView and sets the text directly, without key events.
            if (parts[0].equals("type")) ((TextView) view).setText(target[1]);
            else tap(view);
        }
        settle();
    }

    /** Taps the nearest clickable view, or list row, that holds this view. */
    private static void tap(View view) {
        // Climbs parents to the first clickable view, or to a row of an AdapterView, which is
        // clicked through its list instead.
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.isClickable()) {
                at.performClick();
                return;
            }
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new IllegalArgumentException("nothing to tap at " + view);
    }

    private void print(String title) {
        StringBuilder text = new StringBuilder();
        collect(top().getWindow().getDecorView(), text);
        for (View overlay : overlays()) {
            collect(overlay, text.append("[overlay]\n"));
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) text.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        String finished = top().isFinishing() ? " (finished)" : "";
        System.out.println("==== " + title + " -> " + top().getClass().getSimpleName() + finished + "\n" + text);
    }

    /** Hidden views and views beside the screen (a pager's other pages) are not visible. */
    private static boolean visible(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Off-screen pager pages fail this test. With a root width of 1080, a page at x 1080 fails
        // at[0] < 1080, and a page at x -1080 with width 1080 ends at 0 and fails the > 0 check.
        return view.isShown() && at[0] < view.getRootView().getWidth() && at[0] + view.getWidth() > 0;
    }

    /** The visible view with this id, or without an id of that name, with this text or description, as a user's tap would reach it. */
    private static View find(View view, int id, String name) {
        // An invisible view hides its whole subtree from the search.
        if (!visible(view)) return null;
        // ?: binds looser than ||. With a known id only the id counts; with id 0, either the
        // content description or the text must equal name.
        if (id != 0 ? view.getId() == id : name.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && name.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id, name);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, StringBuilder text) {
        if (!visible(view)) return;
        // Empty texts are skipped. Text is gathered depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private void screenshot() throws Exception {
        View view = root();
        // The root must be laid out: createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
