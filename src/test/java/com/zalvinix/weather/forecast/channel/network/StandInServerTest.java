package com.zalvinix.weather.forecast.channel.network;

import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.LocationNetwork;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.WeatherServer;

/** The app's fetchers get the stand-in's replies through NetworkRequest, or their error path. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
    /** Keeps what a FetchListener heard. */
    static class Heard implements FetchListener {
        RequestType type;
        String data;
        String error;

        @Override
        public void onSuccess(RequestType what, String data, String params) {
            type = what;
            this.data = data;
        }

        @Override
        public void onError(RequestType what, int code, String error) {
            type = what;
            this.error = error;
        }
    }

    @Rule
    public final ExternalResource server = standInServer("Paris");

    @Test
    public void fetcherAndDetectorGetParsedReplies() throws Exception {
        Heard weather = new Heard(), place = new Heard();
        new WeatherFetcher(weather).fetchCurrentWeather(48.8566, 2.3522, 0);
        new LocationDetector(place).detectLocation(RuntimeEnvironment.getApplication());
        waitFor(weather, place);

        assertEquals(RequestType.WEATHER_REQUEST, weather.type);
        WeatherEntity entity = WeatherUtils.parseWeatherEntity(weather.data);
        assertEquals("Europe/Paris", entity.getTimezone());
        assertEquals(48, entity.getHourly().getData().size());
        assertEquals(8, entity.getDaily().getData().size());
        assertEquals(RequestType.CURRENT_LOCATION_IP, place.type);
        LocationNetwork located = new Gson().fromJson(place.data, LocationNetwork.class);
        assertEquals("Paris", located.getCity());
        assertEquals(48.8566, located.getLatitude(), 1e-4);
    }

    @Test
    public void unansweredLookupTakesErrorPath() throws Exception {
        WeatherServer.setIpCity(null); // the IP service knows no place for this address
        Heard place = new Heard();
        LocationDetector detector = new LocationDetector(place);
        detector.detectLocation(RuntimeEnvironment.getApplication());
        waitFor(place);
        assertNull(place.data);
        assertEquals("Detect current location failed.", place.error);
        assertFalse(detector.isLocating());
    }

    @Test
    public void lookupWithoutReplyTimesOutAndCanBeAskedAgain() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(WeatherServer.PROXY_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            Heard place = new Heard();
            LocationDetector detector = new LocationDetector(place);
            detector.detectLocation(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals("Detect current location failed.", place.error);
            assertFalse(detector.isLocating());
        }
    }

    private static void waitFor(Heard... all) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean done = true;
            for (Heard h : all) done &= h.type != null;
            if (done) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no reply");
    }
}
