package com.zalvinix.weather.forecast.channel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.WeatherServer;

/**
 * The start: the app launched under Robolectric as Android would launch it. Not part of the normal
 * test run; run it with
 * {@code mvn -B test -Dtest=AppStart [-Dsteps="tap:tvDone;type:ID=text;back"] [-Dcity=Berlin] [-Dlat=52.52 -Dlng=13.40]}.
 * It starts the stand-in weather server, points the app's server settings at it, gives the device a
 * location and the IP-location stand-in a city, launches the launcher activity, lets the looper run
 * until the screen settles, prints the visible text after each step and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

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

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        print("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) continue;
            perform(step);
            print(step);
        }
        screenshot();
        WeatherServer.stop();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(type, intent).setup());
        settle();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and the app's background work until the screen settles, following started and finished activities. */
    private void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                if (top().isFinishing()) stack.remove(stack.size() - 1).pause().stop().destroy();
                open(next);
                return;
            }
            if (top().isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().resume();
            }
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private void perform(String step) throws Exception {
        String[] parts = step.split(":", 2);
        if (parts[0].equals("back")) {
            top().onBackPressed();
        } else {
            String[] target = parts[1].split("=", 2);
            int id = top().getResources().getIdentifier(target[0], "id", top().getPackageName());
            View view = find(root(), id);
            if (view == null) view = find(top().getWindow().getDecorView(), id);
            if (view == null) throw new IllegalArgumentException("no view " + target[0] + " on screen");
            if (parts[0].equals("type")) ((TextView) view).setText(target[1]);
            else view.performClick();
        }
        settle();
    }

    private void print(String title) {
        StringBuilder text = new StringBuilder();
        collect(top().getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) text.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.println("==== " + title + " -> " + top().getClass().getSimpleName() + "\n" + text);
    }

    /** Hidden views and views beside the screen (a pager's other pages) are not visible. */
    private static boolean visible(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return view.isShown() && at[0] < view.getRootView().getWidth() && at[0] + view.getWidth() > 0;
    }

    /** The visible view with this id, as a user's tap would reach it. */
    private static View find(View view, int id) {
        if (!visible(view)) return null;
        if (view.getId() == id) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, StringBuilder text) {
        if (!visible(view)) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private void screenshot() throws Exception {
        View view = root();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
