/*
 * Opens the home screen with one stored place and a saved radar type, then follows the drawer's
 * radar item into RadarActivity. It checks that the WebView's start URL carries the place and
 * overlay, that the view hides during each load, and that picking a menu item switches the overlay
 * with a JavaScript URL and saves the choice. idle advances the main looper's clock so that
 * delayed work runs.
 */
package com.zalvinix.weather.forecast.channel.radar;

import static com.zalvinix.weather.forecast.channel.TestSupport.addPlace;
import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The drawer's radar item opens the radar for the current page's place; the drop menu changes the overlay. */
@RunWith(RobolectricTestRunner.class)
public class RadarScreenTest {
    /**
     * Assigned inside the test and taken down in tearDown, so the home screen does not outlive the
     * test.
     */
    private ActivityController<MainActivity> home;

    @Rule
    public final ExternalResource server = standInServer(null);

    @After
    public void tearDown() {
        home.pause().stop().destroy();
    }

    @Test
    public void radarOpensAtThePlaceAndChangesOverlay() {
        Application app = RuntimeEnvironment.getApplication();
        addPlace("Berlin, Germany", 52.52, 13.405);
        // The saved type becomes the overlay parameter of the start URL.
        PreferenceHelper.setRadarType(app, "wind");
        home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        home.get().findViewById(R.id.llWeatherRadar).performClick();
        // The click only records the activity start, so RadarActivity is built from that intent by
        // hand.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        WebView web = radar.findViewById(R.id.web_view_radar);
        // The loaded URL is the failure message, so a mismatch shows what was actually loaded.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("?lat=52.52&lng=13.405&overlay=wind&metric="));
        assertEquals("Berlin, Germany", ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());
        // The page hides the radar while it loads and shows it when done, also when it reloads.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Two rounds check that a reload behaves like the first load.
        for (int load = 0; load < 2; load++) {
            client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
            assertEquals(View.INVISIBLE, web.getVisibility());
            client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            // Runs whatever onPageFinished posted before the visibility is read.
            idle();
            assertEquals(View.VISIBLE, web.getVisibility());
        }

        radar.findViewById(R.id.iv_drop_menu).performClick();
        idle();
        ViewGroup menu = radar.findViewById(R.id.rv_drop_menu);
        // Six overlay choices are listed, and the child at index 4 is clouds.
        assertEquals(6, menu.getChildCount());
        menu.getChildAt(4).findViewById(R.id.view_type_radar_item).performClick();
        // The overlay changes inside the loaded page through a javascript: URL instead of a new
        // page load.
        assertEquals("javascript:W.store.set('overlay', 'clouds')", shadowOf(web).getLastLoadedUrl());
        assertEquals(app.getString(R.string.radar_type_clouds), ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString());
        assertEquals("clouds", PreferenceHelper.getRadarType(app));
        radar.findViewById(R.id.btn_back_radar).performClick();
        assertTrue(radar.isFinishing());
    }

    private static void idle() {
        // Moves the main looper's clock 500 ms forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
