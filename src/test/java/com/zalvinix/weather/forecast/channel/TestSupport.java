package com.zalvinix.weather.forecast.channel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvinix.weather.forecast.channel.database.Preference;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.Location.Geometry;
import com.zalvinix.weather.forecast.channel.models.Location.Location;
import com.zalvinix.weather.forecast.channel.network.ApiUrls;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.WeatherServer;

/** What the tests share: the stand-in server around each test, and bounded waits on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** A rule that starts the stand-in server before each test (its IP lookup answering ipCity, if given) and stops it after. */
    public static ExternalResource standInServer(String ipCity) {
        // Each call builds a new rule, so with @Rule every test gets its own server start and
        // stop.
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                WeatherServer.start();
                // With null, the server keeps whatever IP-lookup answer it already has.
                if (ipCity != null) WeatherServer.setIpCity(ipCity);
            }

            @Override
            protected void after() {
                WeatherServer.stop();
            }
        };
    }

    /** Idles the main looper (and 50 ms for other threads) until done holds, at most 100 rounds; fails if it never does. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // stepMillis 0 runs only tasks already due without moving the clock. 100 rounds take at
        // least 5 s of real time.
        waitFor(done, 0, 100);
    }

    /** As waitFor(done), with the looper's clock moved on stepMillis each round, at most rounds rounds. */
    public static void waitFor(BooleanSupplier done, long stepMillis, int rounds) throws InterruptedException {
        idleUntil(done, stepMillis, rounds);
        // done is checked once more after the rounds, so a condition met in the last round still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The rounds of waitFor without its check: returns when done holds or the rounds are spent. */
    public static void idleUntil(BooleanSupplier done, long stepMillis, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            // idle() runs only due tasks; idleFor also runs delayed tasks falling within the step.
            if (stepMillis == 0) shadowOf(Looper.getMainLooper()).idle();
            else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            // The real sleep gives other threads time to post their results to the main looper.
            Thread.sleep(50);
        }
    }

    /** Five short rounds of idling the main looper, for work that other threads post back to it. */
    public static void settle() throws InterruptedException {
        // About 100 ms of real time in total; nothing is asserted.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Saves a place in the app's list of places, as adding it on the places screen does. */
    public static void addPlace(String name, double lat, double lng) {
        Address place = new Address(name, false);
        place.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(RuntimeEnvironment.getApplication(), place);
    }

    public static String text(View root, int id) {
        // id must name a TextView inside root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The stand-in server's decoded reply to url, asked for directly. */
    public static String standInReply(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The whole reply is read as UTF-8 and passed through the app's own decoder, so tests
            // compare against what the app sees.
            return WeatherUtils.decodeResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The stand-in's forecast for the coordinates, asked for directly. */
    public static JsonObject forecast(double lat, double lng) throws Exception {
        return JsonParser.parseString(standInReply(ApiUrls.buildForecastUrl(lat, lng))).getAsJsonObject();
    }

    /** A °F value as the app shows it in °C. */
    public static String celsius(double fahrenheit) {
        // Math.round gives a long, so the result has no ".0"; for example, 50 °F gives "10".
        return String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit)));
    }
}
