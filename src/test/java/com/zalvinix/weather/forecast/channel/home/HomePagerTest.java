/*
 * Starts MainActivity with an explicit intent while Paris is saved as a place, and checks the
 * pager that LocationPagerAdapter builds, page by page, against the forecast JSON for each page's
 * coordinates. The first test turns current location on and swipes from the located page to Paris.
 * The second stores a ten-minute-old Paris cache and checks it is shown and left unchanged. The
 * third sends the location service's broadcast and checks that the page count changes only on the
 * main looper. start sets the pager and title fields that every helper reads.
 */
package com.zalvinix.weather.forecast.channel.home;

import static com.zalvinix.weather.forecast.channel.TestSupport.addPlace;
import static com.zalvinix.weather.forecast.channel.TestSupport.celsius;
import static com.zalvinix.weather.forecast.channel.TestSupport.forecast;
import static com.zalvinix.weather.forecast.channel.TestSupport.idleUntil;
import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static com.zalvinix.weather.forecast.channel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonObject;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.adapters.LocationPagerAdapter;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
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
import org.robolectric.shadows.ShadowDialog;

/** Home screen: the pager of places, each page with the stand-in's weather for its coordinates. */
@RunWith(RobolectricTestRunner.class)
public class HomePagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ViewPager pager;
    private TextView title;

    @Rule
    public final ExternalResource server = standInServer("Berlin");

    @Before
    public void setUp() throws Exception {
        addPlace("Paris, France", 48.8566, 2.3522);
    }

    @Test
    public void pagerShowsIpPlaceAndSavedPlaceWithTheirWeather() throws Exception {
        // With current location on, page 1 is the place the server rule locates. Its title reads
        // "Berlin,Germany", without the space that the saved "Paris, France" has.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        start();
        waitFor(() -> "Berlin,Germany".equals(title.getText().toString()) && !text(1, R.id.tvSummary).isEmpty(), 100, 200);
        assertEquals(5, pager.getAdapter().getCount()); // Berlin, Paris, the ad page and two wrap copies
        assertPageShowsForecast(1, 52.52, 13.405);

        // A leftward drag moves to the next page, which must be item 2 and titled Paris.
        swipeLeft();
        waitFor(() -> "Paris, France".equals(title.getText().toString()) && !text(2, R.id.tvSummary).isEmpty(), 100, 200);
        assertEquals(2, pager.getCurrentItem());
        assertPageShowsForecast(2, 48.8566, 2.3522);
    }

    /** With current location off and the network on: no network dialog, and the first page shows its cache younger than 30 minutes. */
    @Test
    public void firstPageShowsFreshCacheWithoutRequest() throws Exception {
        JsonObject json = forecast(48.8566, 2.3522);
        // 212 °F shows as (212−32)×5/9 = 100 °C, a value no server reply gives. Seeing "100"
        // therefore means the page read the stored entry.
        json.getAsJsonObject("currently").addProperty("temperature", 212);
        WeatherEntity cached = WeatherUtils.parseWeatherEntity(json.toString());
        // The entry is ten minutes old, under the thirty-minute age named above.
        long updated = System.currentTimeMillis() - 10 * 60 * 1000;
        cached.setUpdatedTime(updated);
        ApplicationModules.getInstants().saveWeatherData(app, "48.8566,2.3522", cached);
        start();
        waitFor(() -> "100".equals(text(1, R.id.tvTemperature)), 100, 200);
        // The condition never holds, so this only lets time pass before the checks, giving a
        // refresh time to show if one were made.
        idleUntil(() -> false, 100, 20);
        assertEquals("Paris, France", title.getText().toString());
        assertEquals("100", text(1, R.id.tvTemperature));
        // An unchanged updatedTime means no fetch replaced the stored entry.
        assertEquals(updated, ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522").getUpdatedTime());
        // No dialog of any kind, the network dialog included, may have been shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Places reloaded on the location service's broadcast change the pager's list only on the main thread, where the pager is told. */
    @Test
    public void placesReloadedOnLocationBroadcastChangeThePagerOnTheMainThread() throws Exception {
        start();
        waitFor(() -> !text(1, R.id.tvSummary).isEmpty(), 100, 200);
        int pages = pager.getAdapter().getCount();
        addPlace("Rome, Italy", 41.9028, 12.4964);
        // This action string is what the app's receiver listens for before it reloads the saved
        // places.
        app.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        shadowOf(Looper.getMainLooper()).idle();
        int shown = pager.getAdapter().getCount();
        for (int i = 0; i < 20; i++) { // the places are read on a worker thread; the main looper stays still
            Thread.sleep(50);
            // The main looper is not run in this loop, so the count must stay as it was while the
            // worker thread reads the places.
            assertEquals(shown, pager.getAdapter().getCount());
        }
        // Once the main thread has applied the reloaded list, Rome adds exactly one page.
        waitFor(() -> pager.getAdapter().getCount() == pages + 1);
    }

    private void start() {
        // An explicit intent skips SettingActivity and opens the home screen directly.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        pager = activity.findViewById(R.id.pager);
        title = activity.findViewById(R.id.tvTitle);
    }

    private void assertPageShowsForecast(int page, double lat, double lng) throws Exception {
        // The expected values come from the first daily entry of the JSON for those coordinates,
        // in the form celsius gives.
        JsonObject day = forecast(lat, lng).getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(celsius(day.get("temperatureMax").getAsDouble()), text(page, R.id.tvMaxTemperature));
        assertEquals(celsius(day.get("temperatureMin").getAsDouble()), text(page, R.id.tvMinTemperature));
        View view = pageView(page);
        // Each page shows 24 hours in both its list and its chart, and 8 days in both the day list
        // and the daily chart.
        assertEquals(24, ((RecyclerView) view.findViewById(R.id.rvHour)).getAdapter().getItemCount());
        assertEquals(24, ((LineChart) view.findViewById(R.id.line_chart_hourly)).getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(8, ((RecyclerView) view.findViewById(R.id.rvDay)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) view.findViewById(R.id.rvChartDaily)).getAdapter().getItemCount());
    }

    private View pageView(int page) {
        return ((LocationPagerAdapter) pager.getAdapter()).getItem(page).getView();
    }

    private String text(int page, int id) {
        View view = pageView(page);
        // Returns "" while the page's fragment has no view yet, so wait conditions can poll before
        // the page is built.
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    private void swipeLeft() {
        long t = SystemClock.uptimeMillis();
        // The drag starts at 90% of the width and at half the height. With a width of 1000 it
        // starts at 900, moves 100 px every 10 ms and ends at 100. A pager that has not been laid
        // out yet has width 0 and does not move.
        int y = pager.getHeight() / 2, from = pager.getWidth() * 9 / 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * from / 9f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, from / 9f, y, 0));
    }
}
