package com.zalvinix.weather.forecast.channel.network;

import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static com.zalvinix.weather.forecast.channel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.WeatherServer;

/**
 * LocationDetector's error paths: the failure is reported and isLocating() cleared, so the place
 * can be asked for again; NetworkRequest and WeatherFetcher with requests that fail or overlap.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
    /** Keeps what a FetchListener heard. */
    static class Heard implements FetchListener {
        /**
         * Both callbacks set this, so a non-null type means an answer of either kind has arrived.
         */
        RequestType type;
        String data;
        /**
         * Only onError writes this and only onSuccess writes data, and neither clears the other,
         * so askAgain resets error itself before asking again.
         */
        String error;
        /**
         * Keeps every success in arrival order, so two overlapping requests can be counted even
         * though the later answer overwrites type and data.
         */
        final List<RequestType> succeeded = new ArrayList<>();

        @Override
        public void onSuccess(RequestType what, String data, String params) {
            type = what;
            this.data = data;
            succeeded.add(what);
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
    public void unansweredLookupTakesErrorPath() throws Exception {
        WeatherServer.setIpCity(null); // the IP service knows no place for this address
        Heard place = new Heard();
        LocationDetector detector = new LocationDetector(place);
        detector.detectLocation(RuntimeEnvironment.getApplication());
        waitFor(() -> place.type != null);
        assertNull(place.data);
        assertEquals("Detect current location failed.", place.error);
        // The error path must also clear the locating state, because askAgain in the other tests
        // reuses this kind of detector.
        assertFalse(detector.isLocating());
    }

    @Test
    public void failedKeyRequestIsMadeAgainOnTheNextDetection() throws Exception {
        // With the server stopped before the first call, even the key request fails, and that is
        // the request expected to be made again.
        WeatherServer.stop();
        Heard place = new Heard();
        LocationDetector detector = new LocationDetector(place);
        detector.detectLocation(RuntimeEnvironment.getApplication());
        waitFor(() -> place.type != null);
        assertEquals("Detect current location failed.", place.error);

        askAgain(detector, place);
    }

    @Test
    public void failedRequestIsReportedAsFailure() throws Exception {
        WeatherServer.stop();
        // A one-slot array, because the lambda can only write through an effectively final
        // variable; the slot stays null until the callback runs, which is what waitFor watches.
        Object[] result = new Object[1];
        new NetworkRequest().sendRequest(ApiUrls.buildApiKeyUrl(), "TEST", true, (isSuccess, obj) -> result[0] = isSuccess);
        waitFor(() -> result[0] != null);
        // The primitive false is boxed to Boolean and compared by equals with the boxed isSuccess.
        assertEquals(false, result[0]);
    }

    @Test
    public void currentWeatherIsFetchedWhileAnHourListIsBeingFetched() throws Exception {
        Heard paris = new Heard();
        WeatherFetcher fetcher = new WeatherFetcher(paris);
        // The hourly request uses the current time in epoch seconds, and the current request is
        // sent straight after it without waiting, so both are in flight together.
        fetcher.fetchHourlyWeather(48.8566, 2.3522, System.currentTimeMillis() / 1000);
        fetcher.fetchCurrentWeather(48.8566, 2.3522, 0L);
        // The test counts two successes instead of checking type, because both answers set type
        // and the later one wins.
        waitFor(() -> paris.succeeded.size() == 2);
        assertNull(paris.error);
        assertTrue(paris.succeeded.contains(RequestType.WEATHER_REQUEST));
    }

    @Test
    public void lookupWithoutReplyTimesOutAndCanBeAskedAgain() throws Exception {
        // Port 0 picks a free port, and backlog 1 on loopback keeps it local. The socket is never
        // accepted, yet the system completes the connection into the backlog, so the client
        // connects and then waits for a reply that never comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The key comes from the proxy; the IP-location service takes the call and never answers.
            System.setProperty(WeatherServer.IPFIND_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            Heard place = new Heard();
            LocationDetector detector = new LocationDetector(place);
            detector.detectLocation(RuntimeEnvironment.getApplication());
            // A stored location API key shows the key request has finished, so the call still
            // pending is the one to the silent socket.
            waitFor(() -> !PreferenceHelper.getApiKeyFindLocation(RuntimeEnvironment.getApplication()).isEmpty());
            // Advances the main looper's clock by 11 s and runs every task that falls due within
            // it; the detector's failure must have been reported by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals("Detect current location failed.", place.error);
            assertFalse(detector.isLocating());

            // The service answers again: the same detector, asked again, reports the place.
            askAgain(detector, place);
            // The success callback names the IP-based location request.
            assertEquals(RequestType.CURRENT_LOCATION_IP, place.type);
            assertFalse(detector.isLocating());
        }
    }

    /** Starts the stand-in again and asks the same detector once more, which reports the place. */
    private static void askAgain(LocationDetector detector, Heard place) throws Exception {
        WeatherServer.start();
        // Clearing type makes waitFor wait for the new answer, and clearing error keeps the old
        // failure from reaching assertNull. data is left as it is: every caller gets here after an
        // error only, so it is still null, and a non-null value must come from the new success.
        place.type = null;
        place.error = null;
        detector.detectLocation(RuntimeEnvironment.getApplication());
        waitFor(() -> place.type != null);
        assertNull(place.error);
        assertNotNull(place.data);
    }
}
