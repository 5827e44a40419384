package com.zalvinix.weather.forecast.channel.service;

import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static com.zalvinix.weather.forecast.channel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.CityDataHelper;
import com.zalvinix.weather.forecast.channel.models.Location.Address;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.server.WeatherServer;

/** The current place from the device's location: LocationService, FetchAddressIntentService, the proxy geocoder, the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CurrentPlaceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource server = standInServer("Berlin");

    @Before
    public void setUp() {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.65);
        fix.setTime(System.currentTimeMillis());
        // The fix is timestamped now and placed at 35.68, 139.65, the point the lookups in these
        // tests resolve.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    private Intent nextStarted(Class<?> service) {
        // Consumes recorded starts up to the first match, and the skipped ones are lost.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    /** Runs the LocationService work that was enqueued, then the address lookup it starts. */
    private void runLocationWork() throws InterruptedException {
        // Takes the next LocationService start and runs it, created here by hand from its intent.
        Robolectric.buildService(LocationService.class, nextStarted(LocationService.class)).create().startCommand(0, 1);
        Intent[] fetch = new Intent[1];
        // The array lets the lambda keep the intent it found; waitFor retries because the address
        // service's start may be recorded only after LocationService's work returns.
        waitFor(() -> (fetch[0] = nextStarted(FetchAddressIntentService.class)) != null);
        Robolectric.buildService(FetchAddressIntentService.class, fetch[0]).create().startCommand(0, 1);
    }

    private MainActivity startHome() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 40 rounds of 250 ms of looper time and 50 ms of real sleep: 10 s for the home screen's
        // delayed work and about 2 s of real time for background work.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        return home;
    }

    private String currentPlace() {
        Address current = ApplicationModules.getCurrentAddress(app);
        // Null when no current address is saved.
        return current == null ? null : current.getFormatted_address();
    }

    @Test
    public void deviceLocationBecomesTheCurrentPlaceOnHome() throws Exception {
        MainActivity home = startHome();
        TextView title = home.findViewById(R.id.tvTitle);
        // Before the location work runs, the title shows the stored place, written without a
        // space.
        assertEquals("Berlin,Germany", title.getText().toString());

        // Nothing is enqueued here, so the LocationService start comes from starting the home
        // screen.
        runLocationWork();
        // The title updates asynchronously after the address service saves the place.
        waitFor(() -> "Tokyo, Japan".equals(title.getText().toString()));

        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals("Tokyo, Japan", current.getFormatted_address());
        // The saved point is the device fix itself, compared within 1e-9.
        assertEquals(35.68, current.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(139.65, current.getGeometry().getLocation().getLng(), 1e-9);
        assertEquals("Tokyo, Japan", title.getText().toString());
    }

    @Test
    public void placeLookedUpOnceIsAnsweredFromTheDeviceWhenTheProxyIsUnreachableAndOngoingNotificationIsRearmed() throws Exception {
        // The first run reaches the proxy and stores the resolved place for this point.
        LocationService.enqueueWork(app, new Intent(app, LocationService.class));
        runLocationWork();
        // The stored geo place is looked up with the coordinates as strings.
        waitFor(() -> CityDataHelper.getGeoPlace(app, "35.68", "139.65") != null);
        // Clearing the saved address means a current place can only come from the second lookup.
        PreferenceHelper.saveStringSPR("KEY_OBJECT_ADDRESS", null, app);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        // With the proxy down, the second lookup must be answered from what the first one stored.
        WeatherServer.stop();

        LocationService.enqueueWork(app, new Intent(app, LocationService.class));
        runLocationWork();
        // The place is saved on a worker thread, which then starts the notification: wait for both.
        Intent[] notification = new Intent[1];
        waitFor(() -> currentPlace() != null && (notification[0] != null || (notification[0] = nextStarted(NotificationService.class)) != null));

        assertEquals("Tokyo, Japan", currentPlace());
        assertNotNull(notification[0]);
        // The next scheduled alarm targets NotificationService, which shows the ongoing
        // notification was rearmed.
        assertEquals(NotificationService.class.getName(), shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    /** The device's geocoder: one address for every point, all of it on line 0, as Android's gives it. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        /**
         * Replaces getFromLocation: every call returns this one address, whatever point or max is
         * given.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address address = new android.location.Address(Locale.US);
            address.setAddressLine(0, "Shinjuku City, Tokyo, Japan");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void addressOnTheDeviceGeocodersFirstLineBecomesTheCurrentPlace() throws Exception {
        LocationService.enqueueWork(app, new Intent(app, LocationService.class));
        runLocationWork();
        waitFor(() -> currentPlace() != null);
        // The full first line becomes the place name.
        assertEquals("Shinjuku City, Tokyo, Japan", currentPlace());
    }

    @Test
    public void tappedLocationIconDetectingDialogClosesWhenTheLookupFails() throws Exception {
        MainActivity home = startHome();
        // Stopped after the home screen has loaded, so only the lookup started by the tap fails.
        WeatherServer.stop();
        home.findViewById(R.id.ivLocation).performClick();
        // Takes the most recently shown ProgressDialog; get() fails the test if none was shown.
        Dialog detecting = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
        assertTrue(detecting.isShowing());

        runLocationWork();
        // The dialog must close even though no place was found.
        waitFor(() -> !detecting.isShowing());

        assertFalse(detecting.isShowing());
        // The failed lookup leaves the earlier current place unchanged.
        assertEquals("Berlin,Germany", currentPlace());
    }
}
