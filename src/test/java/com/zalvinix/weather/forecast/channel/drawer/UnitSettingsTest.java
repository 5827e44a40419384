/*
 * Runs a first start and a later start of the app under Robolectric, with location permission
 * granted and high-accuracy location mode on for each test. Both starts go through SettingActivity
 * from the launcher intent and take the MainActivity it starts from getNextStartedActivity. The
 * test then reads the home page's temperature and wind texts, changes the units in the drawer's
 * unit dialog, and checks the same TextView objects again. Last it switches the drawer's °F toggle
 * on and checks both the stored preference and the page. openDrawer and number are the shared
 * helpers for the drawer and for reading the leading integer of a text.
 */
package com.zalvinix.weather.forecast.channel.drawer;

import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static com.zalvinix.weather.forecast.channel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.activities.SettingActivity;
import com.zalvinix.weather.forecast.channel.adapters.LocationPagerAdapter;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.fragments.NavigationDrawerFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Unit settings from the drawer: °F→°C and km/h→m/s show on the home page; a drawer toggle saves its setting. */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent launcher;

    @Rule
    public final ExternalResource server = standInServer("Berlin");

    @Before
    public void setUp() {
        // Both are set before the activity starts, so the home screen can take its device-location
        // path and save a current address.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The package's launch intent opens SettingActivity, the screen each start below goes
        // through.
        launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void unitsChosenInTheDrawerShowOnTheHomePage() throws Exception {
        // First run: the launcher's settings screen, °F chosen, Done; the home screen locates the device.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, launcher).setup().get();
        // °F is chosen before Done, so the first home screen and the saved settings use
        // Fahrenheit.
        setting.findViewById(R.id.tgTemperature_setting).performClick();
        setting.findViewById(R.id.tvDone).performClick();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The first run is finished only once a current address with geometry has been saved.
        waitFor(() -> ApplicationModules.getCurrentAddress(app) != null && ApplicationModules.getCurrentAddress(app).getGeometry() != null, 100, 100);
        first.pause().stop().destroy();

        // Next start: the home page shows the place's weather in °F and km/h.
        Robolectric.buildActivity(SettingActivity.class, launcher).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        View page = ((LocationPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        // These same TextView objects are read again after the dialog, so the page has to update
        // in place rather than being rebuilt.
        TextView temperature = page.findViewById(R.id.tvTemperature), unit = page.findViewById(R.id.tvTypeTemperature);
        TextView wind = page.findViewById(R.id.tv_rain_probability);
        waitFor(() -> wind.getText().length() > 0, 100, 100);
        assertEquals("F", unit.getText().toString());
        assertTrue(wind.getText().toString().endsWith(main.getString(R.string.distance_km)));
        // Both values are kept to check the converted numbers after the unit change.
        int fahrenheit = number(temperature), kmh = number(wind);

        // Unit settings from the drawer: °F off, wind speed m/s, Done.
        openDrawer(main);
        main.findViewById(R.id.ll_unit_settings).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unchecking tg_temperature turns °F off. rl_distance_format opens a list dialog, which
        // then becomes the latest dialog.
        dialog.findViewById(R.id.tg_temperature).performClick();
        dialog.findViewById(R.id.rl_distance_format).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView units = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < units.getCount(); i++) {
            // The entry is chosen by its text, so it does not depend on the order of the list.
            if (units.getItemAtPosition(i).toString().equals(main.getString(R.string.distance_ms))) shadowOf(units).performItemClick(i);
        }
        dialog.findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        assertEquals("C", unit.getText().toString());
        // Integer F minus 32, times 5, divided by 9.0: 50 °F gives (50−32)×5/9 = 10 °C. The delta
        // of 1 allows for the page rounding its value.
        assertEquals((fahrenheit - 32) * 5 / 9.0, number(temperature), 1);
        assertTrue(wind.getText().toString().endsWith(main.getString(R.string.distance_ms)));
        // km/h divided by 3.6 gives m/s, so 36 km/h shows as 10 m/s within the delta of 1.
        assertEquals(kmh / 3.6, number(wind), 1);

        // The drawer's °F toggle follows the dialog; switched on, it saves °F and the home page shows it.
        openDrawer(main);
        ToggleButton toggle = main.findViewById(R.id.tgTemperature);
        // The drawer toggle must already show °F as off, matching the dialog's change.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("F", unit.getText().toString());
        // Switching back gives exactly the first Fahrenheit number, so no rounding is lost on the
        // way.
        assertEquals(fahrenheit, number(temperature));
    }

    private void openDrawer(MainActivity main) {
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // Clicks every ImageButton among the toolbar's children, which is how the navigation
        // button is reached without an id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The drawer is checked through the static NavigationDrawerFragment.drawerLayout.
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START));
    }

    private static int number(TextView view) {
        // Parses the text before the first space. A number with a decimal point makes parseInt
        // throw and fails the test.
        return Integer.parseInt(view.getText().toString().split(" ")[0]);
    }
}
