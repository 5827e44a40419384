package com.zalvinix.weather.forecast.channel.notification;

import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static com.zalvinix.weather.forecast.channel.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.Location.Geometry;
import com.zalvinix.weather.forecast.channel.models.Location.Location;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.service.AlarmService;
import com.zalvinix.weather.forecast.channel.service.NotificationService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Both notifications switched on in the first-run settings screen for a located place: the
 * ongoing one shows the place's temperature fetched from the stand-in and its 30-minute alarm
 * restarts it; the daily one, delivered by its alarm at its hour, shows the place and its
 * weather once in that hour.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is created, before any test changes the zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Rule
    public final ExternalResource server = standInServer("Berlin");

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void ongoingShowsTemperatureFromServer() throws Exception {
        turnOnInSettings(R.id.tg_notifi_second_settings);
        // started() takes the NotificationService start that the settings screen recorded and
        // consumes it, so a later call finds only a new one.
        Robolectric.buildService(NotificationService.class, started()).create().startCommand(0, 1);
        // 1122 is the id the ongoing notification is awaited under; the daily one uses 1100.
        Notification n = await(1122);
        assertNotNull(n);
        // Notification content is RemoteViews; applying it into a throwaway FrameLayout inflates
        // real views whose text can be read.
        View shown = n.contentView.apply(app, new FrameLayout(app));
        WeatherEntity fetched = ApplicationModules.getInstants().getWeatherData(app, 52.52 + "," + 13.40);
        // The stored weather must have been updated within the last 60 s, which shows it came from
        // this run's fetch.
        assertTrue(System.currentTimeMillis() - fetched.getUpdatedTime() < 60000);
        // The text starts with the Celsius value followed by "°C (".
        assertTrue(text(shown, R.id.tv_temperature_second).startsWith(celsius(fetched) + "°C ("));
        assertEquals("Berlin, Germany", text(shown, R.id.tv_address_second));

        // The refresh alarm is the one whose intent carries no HOUR_OF_DAY extra.
        ScheduledAlarm refresh = alarm(null);
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, refresh.getIntervalMs());
        // Delivers the alarm by hand: the saved intent names a receiver class, which is created by
        // reflection and handed the intent.
        Intent fired = shadowOf(refresh.operation).getSavedIntent();
        ((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).newInstance()).onReceive(app, fired);
        // The receiver must have started NotificationService again.
        assertNotNull(started());
    }

    @Test
    public void dailyAlarmShowsWeatherOnceInItsHour() throws Exception {
        // The device's clock reads 07:00:30 in its time zone.
        long dayMs = AlarmManager.INTERVAL_DAY;
        // Gives the zone offset that makes local time read 07:00:30 now. Example: at 10:00:00 UTC,
        // 25,230,000 − 36,000,000 = −10,770,000, and floorMod by one day gives 75,630,000.
        long offset = Math.floorMod(7 * 3600000L + 30000 - System.currentTimeMillis() % dayMs, dayMs);
        // Offsets over half a day move back one day so the zone stays within ±12 h. In the
        // example, 75,630,000 becomes −10,770,000 (−2:59:30), and 10:00:00 UTC then reads 07:00:30
        // locally; the value fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > dayMs / 2 ? offset - dayMs : offset), "Test"));
        turnOnInSettings(R.id.tgNotifi_settings);
        ScheduledAlarm seven = alarm(7);
        // SimpleDateFormat uses the default zone, so the trigger reads 07:00 whether it falls
        // today, 30 s ago, or tomorrow.
        assertEquals("07:00", new SimpleDateFormat("HH:mm").format(new Date(seven.getTriggerAtMs())));
        Intent fired = shadowOf(seven.operation).getSavedIntent();

        // Runs AlarmService with the alarm's intent until it stops itself.
        runUntilStopped(fired);
        Notification n = await(1100);
        assertNotNull(n);
        WeatherEntity fetched = ApplicationModules.getInstants().getWeatherData(app, 52.52 + "," + 13.40);
        assertEquals("Berlin, Germany", n.extras.getString(Notification.EXTRA_TITLE));
        // As with the ongoing notification, the text starts with the rounded Celsius value.
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith(celsius(fetched) + "°C ("));

        // Cancels the first notification so await can only find one posted by the second run.
        nm().cancel(1100);
        runUntilStopped(fired);
        // The second delivery, still within the 07:00 hour, must post nothing; await gives up
        // after about 5 s and returns null.
        assertNull(await(1100));
    }

    /** The place located earlier; the settings screen with the given toggle switched on, then Done. */
    @SuppressWarnings("unchecked")
    private void turnOnInSettings(int toggle) throws Exception {
        Address place = new Address();
        place.setFormatted_address("Berlin, Germany");
        place.setGeometry(new Geometry(new Location(52.52, 13.40)));
        // Stored under the key the located place is read from; the settings screen is opened only
        // after this.
        PreferenceHelper.saveObjectSPR(place, "KEY_OBJECT_ADDRESS", app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the first-run settings activity, and setup() takes it through
        // create, start and resume.
        Activity settings = Robolectric.buildActivity((Class<? extends Activity>)
                Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        settings.findViewById(toggle).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        // Runs what the Done tap posted to the main looper before the test reads starts and
        // alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next start of NotificationService among the recorded service starts, or null. */
    private Intent started() {
        // Each getNextStartedService call removes a start, so starts of other services are skipped
        // for good.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(NotificationService.class.getName())) return i;
        }
        return null;
    }

    /** The alarm to AlarmService for this hour, or (null) the one to a receiver. */
    private ScheduledAlarm alarm(Integer hour) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // A missing HOUR_OF_DAY reads as −1, which never equals the hour 7 passed here.
            if (hour == null ? !i.hasExtra("HOUR_OF_DAY") : i.getIntExtra("HOUR_OF_DAY", -1) == hour) return a;
        }
        // No matching alarm fails the test.
        throw new AssertionError("no alarm for " + hour);
    }

    private void runUntilStopped(Intent intent) throws InterruptedException {
        Service service = Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1).get();
        // At most 100 sleeps of 50 ms, about 5 s. The method returns either way and leaves the
        // outcome to the caller's asserts.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
    }

    /** Lets the main looper run until notification id shows (at most 5 s). */
    private Notification await(int id) throws InterruptedException {
        // Each round runs posted main-thread tasks, then waits 50 ms of real time for the fetch.
        for (int i = 0; i < 100 && shadowOf(nm()).getNotification(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(nm()).getNotification(id);
    }

    private NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    private static long celsius(WeatherEntity weather) {
        // Converts Fahrenheit to Celsius rounded to the nearest degree: 68 °F gives (68 − 32) /
        // 1.8 = 20.
        return Math.round((weather.getCurrently().getTemperature() - 32) / 1.8);
    }
}
