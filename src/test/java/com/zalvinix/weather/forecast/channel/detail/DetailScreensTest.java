/*
 * Drives MainActivity under Robolectric through the screens that open from a home page and
 * compares what they show with replies parsed from standInReply for the same URLs. setUp saves two
 * places and then calls launch, so every test begins on a shown home page. The helpers page,
 * openDay, firstRow and back find views on the current pager page or in the fragment container,
 * and let the main looper run after each click. tearDown takes the controller from the latest
 * launch through pause, stop and destroy, so a test that relaunches must leave a live activity in
 * that field.
 */
package com.zalvinix.weather.forecast.channel.detail;

import static com.zalvinix.weather.forecast.channel.TestSupport.addPlace;
import static com.zalvinix.weather.forecast.channel.TestSupport.celsius;
import static com.zalvinix.weather.forecast.channel.TestSupport.standInReply;
import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static com.zalvinix.weather.forecast.channel.TestSupport.text;
import static com.zalvinix.weather.forecast.channel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.utility.SharedPreference;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.adapters.DetailsAdapter;
import com.zalvinix.weather.forecast.channel.adapters.LocationPagerAdapter;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.fragments.DailyListFragment;
import com.zalvinix.weather.forecast.channel.fragments.WeatherDetailDialog;
import com.zalvinix.weather.forecast.channel.models.Pressure;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.DataHour;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.network.ApiUrls;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;

import org.junit.After;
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
import java.util.ArrayList;

import stubs.server.WeatherServer;

/** The detail screens opened from a home page: more days, more hours, one day's hours, the detail dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    /**
     * Noon UTC of 2024-01-25, a day of full moon.
     */
    private static final long FULL_MOON_DAY = 1706184000L;

    /**
     * Set by launch and replaced on each relaunch together with main; tearDown ends whichever
     * activity it holds last.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Rule
    public final ExternalResource server = standInServer(null);

    @Before
    public void setUp() throws Exception {
        // Places must be saved before launch so the pager builds a page for each. Berlin is the
        // place reached at the first shown page, and Paris is reached at pager item 2 in
        // oneDaysHoursAreCachedPerPlace.
        addPlace("Berlin, Germany", 52.52, 13.405);
        addPlace("Paris, France", 48.8566, 2.3522);
        launch();
    }

    @After
    public void tearDown() {
        // Runs the rest of the lifecycle so the activity is gone before the next test builds its
        // own.
        controller.pause().stop().destroy();
    }

    @Test
    public void moreDaysOneDaysHoursAndDetailDialog() throws Exception {
        // The expected numbers come from parsing the same reply the app receives for Berlin's
        // forecast URL.
        WeatherEntity forecast = standIn(ApiUrls.buildForecastUrl(52.52, 13.405));
        // llMoreDay opens the days list, and idle lets the fragment transaction build its views
        // before lvDay is looked up.
        page().findViewById(R.id.llMoreDay).performClick();
        idle();
        ListView days = main.findViewById(R.id.lvDay);
        // There is one row per day of the forecast's daily data (8 here), and each row's max and
        // min are compared in the form celsius gives.
        assertEquals(8, days.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            DataDay day = forecast.getDaily().getData().get(i);
            View row = days.getAdapter().getView(i, null, days);
            assertEquals(celsius(day.getTemperatureMax()), text(row, R.id.tvMaxTemperature));
            assertEquals(celsius(day.getTemperatureMin()), text(row, R.id.tvMinTemperature));
        }
        // Back must both empty the fragment container and take DailyListFragment out of
        // FeedbackConfig.dataListeners; a fragment left registered would fail the second check.
        back();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.fragment_container)).getChildCount());
        assertTrue(FeedbackConfig.dataListeners.stream().noneMatch(l -> l instanceof DailyListFragment));

        // The third day's time is what the time-machine URL is built from, so that reply holds the
        // hours openDay(2) should list.
        long time = forecast.getDaily().getData().get(2).getTime();
        ListView hours = openDay(2);
        WeatherEntity machine = standIn(ApiUrls.buildTimeMachineUrl(52.52, 13.405, time));
        // There are 24 rows, one per hour. The first row and the dialog opened from it must both
        // show hourly index 0's temperature.
        assertEquals(24, hours.getAdapter().getCount());
        View first = hours.getAdapter().getView(0, null, hours);
        assertEquals(celsius(machine.getHourly().getData().get(0).getTemperature()), text(first, R.id.tvTemperature));
        // The dialog is not returned by the click, so it is taken as the latest one ShadowDialog
        // recorded.
        first.findViewById(R.id.tv_detail_weather_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(celsius(machine.getHourly().getData().get(0).getTemperature()), text(dialog.getWindow().getDecorView(), R.id.tvTemperature));
    }

    /**
     * One WeatherDetailDialog is used twice, first for a day and then for an hour with that day's
     * moon phase. The second call must still make tvTemperature visible and fill it with the
     * hour's value after the day's layout was shown.
     */
    @Test
    public void detailDialogShowsTheHoursTemperatureAfterADay() throws Exception {
        WeatherEntity forecast = standIn(ApiUrls.buildForecastUrl(52.52, 13.405));
        DataDay day = forecast.getDaily().getData().get(0);
        DataHour hour = forecast.getHourly().getData().get(0);
        // The unit is stored before either dialog is built, so the pressure text must be digits, a
        // point, exactly two decimals and "inHg", as in "29.91 inHg".
        SharedPreference.setString(main, "PRESSURE_UNIT", Pressure.inHg.toString());
        WeatherDetailDialog details = new WeatherDetailDialog();
        details.showDetailItemDialog(main, day, null, 0, forecast.getTimezone(), null);
        details.showDetailItemDialog(main, null, hour, 0, forecast.getTimezone(), day.getMoonPhase());
        View temperature = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.tvTemperature);
        assertEquals(View.VISIBLE, temperature.getVisibility());
        assertEquals(celsius(hour.getTemperature()), ((TextView) temperature).getText().toString());
        String pressure = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvPressure);
        assertTrue(pressure, pressure.matches("\\d+\\.\\d\\d inHg"));
    }

    @Test
    public void hourlyListKeepsMoonPhaseAfterSettingsChange() throws Exception {
        // The app starts again with Berlin's weather of a full-moon day in its cache, fetched a
        // moment ago (the stand-in's reply for that day, saved as the app saves a fetch), so the
        // list's phase is not the New Moon that a row shows before it is given a phase. The
        // first-run settings were confirmed, so the drawer's toggles save what they change.
        controller.pause().stop().destroy();
        // The cache is written while no activity runs, so the relaunch reads it when it first
        // builds the page.
        Application app = RuntimeEnvironment.getApplication();
        WeatherEntity fullMoon = standIn(ApiUrls.buildTimeMachineUrl(52.52, 13.405, FULL_MOON_DAY));
        fullMoon.setAddressFormatted("Berlin, Germany");
        fullMoon.setUpdatedTime(System.currentTimeMillis());
        // The key joins lat and lng with a comma, as "52.52,13.405", the same coordinates saved
        // for Berlin in setUp.
        ApplicationModules.getInstants().saveWeatherData(app, "52.52,13.405", fullMoon);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        launch();

        page().findViewById(R.id.llMoreHour).performClick();
        idle();
        // The name comes from the first day's moonPhase string. Checking that it differs from
        // phase 0's name keeps the row check below from passing on a row that never got a phase.
        String phase = WeatherUtils.getMoonPhaseName(Double.parseDouble(fullMoon.getDaily().getData().get(0).getMoonPhase()), main);
        assertNotEquals(WeatherUtils.getMoonPhaseName(0, main), phase);
        String moon = text(firstRow(), R.id.tv_moon_phases);
        assertTrue(moon, moon.endsWith(phase));
        // The drawer is locked closed while the list is shown; its toggles are clicked where they are.
        for (int toggle : new int[]{R.id.tgTemperature, R.id.tg_time_format_menu, R.id.tg_hide_bg}) {
            // The temperature toggle is clicked first, so the unit reads F from then on. The
            // time-format and background toggles must keep both F and the moon text unchanged in a
            // freshly built first row.
            main.findViewById(toggle).performClick();
            idle();
            assertEquals("F", text(firstRow(), R.id.tvTypeTemperature));
            assertEquals(moon, text(firstRow(), R.id.tv_moon_phases));
        }
        // The temperature toggle's choice must also reach the stored preference, not only the
        // list.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
    }

    @Test
    public void oneDaysHoursAreCachedPerPlace() throws Exception {
        // The first hour's ozone on Berlin's third day is kept to compare against after the server
        // has stopped.
        String berlin = text(openDay(2).getAdapter().getView(0, null, null), R.id.tv_ozone);
        back();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Paris's page must show its summary before its day row is clicked.
        waitFor(() -> text(page(), R.id.tvSummary).length() > 0, 200, 100);
        long time = standIn(ApiUrls.buildForecastUrl(48.8566, 2.3522)).getDaily().getData().get(2).getTime();
        WeatherEntity paris = standIn(ApiUrls.buildTimeMachineUrl(48.8566, 2.3522, time));
        // The Paris value is the reply's ozone number followed by " DU", so this proves the list
        // took Paris's hours and not Berlin's.
        assertEquals(paris.getHourly().getData().get(0).getOzone() + " DU", text(openDay(2).getAdapter().getView(0, null, null), R.id.tv_ozone));
        back();
        // With no server left, reopening Berlin's day must still give the ozone text read at the
        // start of the test.
        WeatherServer.stop();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        assertEquals(berlin, text(openDay(2).getAdapter().getView(0, null, null), R.id.tv_ozone));
    }

    @Test
    public void recycledRowsShowTheirOwnPrecipIconAndInHgKeepsDecimals() {
        SharedPreference.setString(main, "PRESSURE_UNIT", Pressure.inHg.toString());
        String item = "{\"time\":1706184000,\"precipProbability\":\"0.6\",\"pressure\":1013,\"moonPhase\":\"0.5\",\"precipType\":";
        for (String type : new String[]{FeedbackConfig.DETAIL_TYPE_HOURLY, FeedbackConfig.DETAIL_TYPE_DAILY}) {
            Class<?> kind = type.equals(FeedbackConfig.DETAIL_TYPE_DAILY) ? DataDay.class : DataHour.class;
            ArrayList<Object> items = new ArrayList<>();
            items.add(new Gson().fromJson(item + "\"snow\"}", kind));
            items.add(new Gson().fromJson(item + "\"rain\"}", kind));
            DetailsAdapter adapter = new DetailsAdapter(main, items, items, "Europe/Berlin", 3600, type, false, false);
            View row = adapter.getView(0, null, null);
            assertEquals(R.drawable.ic_snow_probability, precipIcon(row));
            row = adapter.getView(1, row, null);
            assertEquals(R.drawable.ic_rain_probability, precipIcon(row));
            // A pressure of 1013 hPa at about 0.02953 inHg per hPa gives 29.914, shown with two
            // decimals as 29.91.
            assertEquals("Pressure 29.91 inHg", text(row, R.id.tvPressure));
        }
    }

    /**
     * Compares by the R.drawable id the shadow records for the drawable, because the drawable
     * objects themselves cannot be compared.
     */
    private static int precipIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ivIconRainChanceDetail)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Launches the home screen as Android does and waits until its page shows the weather.
     */
    private void launch() throws InterruptedException {
        // setup runs create, start, resume and visible. The summary check that follows waits until
        // the current page has drawn the weather.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitFor(() -> text(page(), R.id.tvSummary).length() > 0, 200, 100);
    }

    /**
     * The day row is found by its child index in rvDay, which matches the day's position while
     * that list is unscrolled. The wait holds until lvHour exists and has an adapter.
     */
    private ListView openDay(int position) throws InterruptedException {
        ((ViewGroup) page().findViewById(R.id.rvDay)).getChildAt(position).findViewById(R.id.rl_day_of_week).performClick();
        waitFor(() -> main.findViewById(R.id.lvHour) != null && ((ListView) main.findViewById(R.id.lvHour)).getAdapter() != null, 200, 100);
        return main.findViewById(R.id.lvHour);
    }

    /**
     * Builds row 0 fresh from the adapter rather than reading a shown child, so it reflects the
     * adapter's current data and settings.
     */
    private View firstRow() {
        ListView hours = main.findViewById(R.id.lvHour);
        return hours.getAdapter().getView(0, null, hours);
    }

    /**
     * Returns the view of the fragment at the pager's current item. That view is null until the
     * fragment has created it.
     */
    private View page() {
        ViewPager pager = main.findViewById(R.id.pager);
        return ((LocationPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private void back() {
        // Only the key-down event is sent, and the looper is then idled so the fragment pop takes
        // effect before the assertions.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static WeatherEntity standIn(String url) throws Exception {
        // The app's own parser is used, so the expected values go through the same model classes
        // as the screens.
        return WeatherUtils.parseWeatherEntity(standInReply(url));
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms, running posts due within that time and not
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
