/*
 * Exercises daily weather news end to end. setUp stores one place, switches the news on and starts
 * ScreenService; after that, a screen-on broadcast leads to a start of GetDataService when news is
 * due. Robolectric only records service starts, so the tests read the recorded intents, build the
 * service from them by hand and drive the main looper until a dialog or a stop shows up. screenOn
 * and nextService consume that recorded start queue, so each call sees only starts made since the
 * last one.
 */
package com.zalvinix.weather.forecast.channel.news;

import static com.zalvinix.weather.forecast.channel.TestSupport.addPlace;
import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/** Daily weather news: the first screen-on of a day with the news on shows the first place's weather. */
@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can send another start command to the same ScreenService instance.
     */
    private ServiceController<ScreenService> screenService;

    @Rule
    public final ExternalResource server = standInServer("Berlin");

    @Before
    public void setUp() throws Exception {
        addPlace("Berlin, Germany", 52.52, 13.40);
        WeatherNewsHelper.setWeatherNewsEnabled(app, true);
        // Uses the ScreenService start recorded so far, if there is one; nextService discards any
        // starts of other services queued before it.
        screenService = Robolectric.buildService(ScreenService.class, nextService(ScreenService.class)).create().startCommand(0, 1);
    }

    @Test
    public void firstScreenOnOfDayShowsNewsAndSecondShowsNothing() throws Exception {
        Intent getData = screenOn();
        assertNotNull(getData);
        // Runs GetDataService from the intent the screen-on produced; its work and the dialog it
        // shows finish asynchronously.
        Robolectric.buildService(GetDataService.class, getData).create().startCommand(0, 1);
        Dialog dialog = null;
        // Up to 100 rounds, each running posted main-thread tasks and then sleeping 50 ms, so the
        // dialog has about 5 s of real time to appear.
        for (int i = 0; i < 100 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            dialog = ShadowDialog.getLatestDialog();
        }
        // The key is latitude and longitude joined by a comma; 13.40 as a double prints as 13.4,
        // so the key is "52.52,13.4".
        WeatherEntity saved = ApplicationModules.getInstants().getWeatherData(app, "52.52,13.4");
        // The dialog shows the saved temperature after conversion from Fahrenheit, rounded to a
        // whole number.
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(saved.getCurrently().getTemperature()))),
                ((TextView) dialog.findViewById(id("tvTemperature"))).getText().toString());
        assertEquals("Berlin, Germany", ((TextView) dialog.findViewById(id("tv_address_name"))).getText().toString());

        // Dismissing with Got it closes the dialog, and a second screen-on the same day must then
        // start nothing.
        dialog.findViewById(id("btn_got_it")).performClick();
        assertFalse(dialog.isShowing());
        assertNull(screenOn());
    }

    @Test
    public void nextDayShowsAgainUnlessTurnedOff() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The wall clock does not move here; a zone 26 h further east is always a later day.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            // Etc/GMT+12 is twelve hours behind UTC, since these zone IDs invert the sign, so the
            // shown day is marked with the earliest current date anywhere.
            WeatherNewsHelper.markWeatherNewsShown(app);
            assertNull(screenOn());
            // Etc/GMT-14 is fourteen hours ahead of UTC, which gives the latest current date
            // anywhere.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            assertNotNull(screenOn());
        } finally {
            // Restores the zone before the last check, so the disabled case and later tests run
            // under the default zone.
            TimeZone.setDefault(zone);
        }

        // With news switched off, no start is made, whatever day was marked.
        WeatherNewsHelper.setWeatherNewsEnabled(app, false);
        assertNull(screenOn());
    }

    @Test
    public void repeatedStartOfScreenServiceKeepsOneReceiverOfItsOwn() {
        long before = screenReceivers();
        // A second start command to the same service must not register a second
        // ScreenStateReceiver.
        screenService.startCommand(0, 2);
        assertEquals(before, screenReceivers());
    }

    @Test
    public void storedWeatherWithoutDataShowsNoWindowAndStopsTheService() throws Exception {
        // Only the updated time is set, to now; every other field keeps the default of a new
        // WeatherEntity.
        WeatherEntity empty = new WeatherEntity();
        empty.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(app, "52.52,13.4", empty);
        // Built without an intent and only created, not started, so creation and the idle that
        // follows must lead to the stop on their own.
        GetDataService service = Robolectric.buildService(GetDataService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes both when no dialog was ever made and when the latest one is not showing.
        assertTrue(dialog == null || !dialog.isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private long screenReceivers() {
        // Counts registered receivers that are ScreenStateReceiver instances, whatever their
        // intent filters.
        return shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof ScreenStateReceiver).count();
    }

    /** Sends the screen-on broadcast; returns the GetDataService start it led to, if any. */
    private Intent screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Runs the receivers' work posted to the main looper so that their service starts get
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps only the first GetDataService start; the loop below drains the rest so the next
        // screenOn starts with an empty backlog.
        Intent first = nextService(GetDataService.class);
        while (nextService(GetDataService.class) != null) ; // each registered receiver starts it
        return first;
    }

    private Intent nextService(Class<?> type) {
        Intent intent;
        do {
            // Each call removes a start from the recorded queue, so skipped starts of other
            // services are lost; the result is null once the queue is empty.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private int id(String name) {
        // Resolves a view id by name at run time; the result is 0 if no such id exists.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
