package com.zalvinix.weather.forecast.channel.activities;

import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static com.zalvinix.weather.forecast.channel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.utility.SharedPreference;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.WeatherServer;

/** The launcher's first-run setup: a unit changed, Done saves and opens the home screen; a later run skips it. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunSetupTest {
    /**
     * Robolectric gives each test a fresh application, so settings saved by one test do not reach
     * the other and each starts at first run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The second test sets a different city after this rule has set Berlin but before it builds
     * the activity.
     */
    @Rule
    public final ExternalResource server = standInServer("Berlin");

    private Intent launcher() {
        // The intent Android would use to launch the app, so SettingActivity gets the same
        // starting intent as on a device.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstRunSavesSettingsAndOpensHomeThenLaterRunSkipsSetup() throws Exception {
        // setup() runs create, start and resume, so the defaults are on screen: km/h for the
        // Berlin IP.
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class, launcher()).setup().get();
        TextView wind = setup.findViewById(R.id.tv_wind_speed_format);
        assertEquals("km/h", wind.getText().toString());

        setup.findViewById(R.id.rl_wind_speed_format).performClick();
        // Item 2 of the wind-unit list is the one that shows as m/s and is stored as "Ms" below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        // Flips Fahrenheit and notifications from their defaults; both are expected stored as
        // "true" after Done.
        setup.findViewById(R.id.tgTemperature_setting).performClick();
        setup.findViewById(R.id.tgNotifi_settings).performClick();
        setup.findViewById(R.id.tvDone).performClick();
        // Runs work posted to the main looper, such as the label update, before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("m/s", wind.getText().toString());
        assertEquals("Ms", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertTrue(((Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", Settings.class, app)).isTemperatureF);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        // Exactly two alarms are expected once notifications are on.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // second launch's intent.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());

        // A second run carrying a widget place skips setup and must pass the extra on to
        // MainActivity unchanged.
        Intent fromWidget = launcher().putExtra("KEY_LOCATION_WIDGET", "Berlin, Germany");
        SettingActivity later = Robolectric.buildActivity(SettingActivity.class, fromWidget).setup().get();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Berlin, Germany", home.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(later.isFinishing());
    }

    @Test
    public void unitsArePresetFromTheIpCountry() throws Exception {
        // Set before the activity is built so that the setup screen's IP lookup gets New York.
        WeatherServer.setIpCity("New York");
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class, launcher()).setup().get();
        TextView wind = setup.findViewById(R.id.tv_wind_speed_format);
        // The preset comes back from the server after setup() returns, so the test idles until the
        // label reads mph instead of checking at once.
        waitFor(() -> wind.getText().toString().equals("mph"));

        assertEquals("mph", wind.getText().toString());
        assertTrue(((ToggleButton) setup.findViewById(R.id.tgTemperature_setting)).isChecked());
        setup.findViewById(R.id.tvDone).performClick();
        // Done saves the preset units, Fahrenheit and inches for precipitation, although no unit
        // was changed by hand.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("in", SharedPreference.getString(app, "PRECIPITATION_UNIT", ""));
    }
}
