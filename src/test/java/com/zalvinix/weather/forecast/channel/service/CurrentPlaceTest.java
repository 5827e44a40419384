package com.zalvinix.weather.forecast.channel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.Location.Address;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.WeatherServer;

/** The current place from the device's location: LocationService, FetchAddressIntentService, the proxy geocoder, the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CurrentPlaceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WeatherServer.start();
        WeatherServer.setIpCity("Berlin");
    }

    @After
    public void tearDown() {
        WeatherServer.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private Intent nextStarted(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started " + i);
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    @Test
    public void deviceLocationBecomesTheCurrentPlaceOnHome() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.65);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        System.out.println("after splash: " + ApplicationModules.getCurrentAddress(app).getFormatted_address()
                + " title " + ((TextView) home.findViewById(R.id.tvTitle)).getText());
        Intent work = nextStarted(LocationService.class);
        assertNotNull(work);
        Robolectric.buildService(LocationService.class, work).create().startCommand(0, 1);
        Intent[] fetch = new Intent[1];
        waitFor(() -> (fetch[0] = nextStarted(FetchAddressIntentService.class)) != null);
        assertNotNull(fetch[0]);
        Robolectric.buildService(FetchAddressIntentService.class, fetch[0]).create().startCommand(0, 1);
        waitFor(() -> "Tokyo, Japan".equals(ApplicationModules.getCurrentAddress(app).getFormatted_address()));
        waitFor(() -> false);
        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals("Tokyo, Japan", current.getFormatted_address());
        assertEquals(35.68, current.getGeometry().getLocation().getLat(), 1e-6);
        assertEquals("Tokyo, Japan", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
    }
}
