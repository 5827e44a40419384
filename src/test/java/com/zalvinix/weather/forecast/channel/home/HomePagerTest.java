package com.zalvinix.weather.forecast.channel.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import com.google.gson.JsonParser;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.adapters.LocationPagerAdapter;
import com.zalvinix.weather.forecast.channel.database.Preference;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.Location.Geometry;
import com.zalvinix.weather.forecast.channel.models.Location.Location;
import com.zalvinix.weather.forecast.channel.network.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.WeatherServer;

/** Home screen: the pager of places, each page with the stand-in's weather for its coordinates. */
@RunWith(RobolectricTestRunner.class)
public class HomePagerTest {
    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        WeatherServer.start();
        WeatherServer.setIpCity("Berlin");
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addAddress(app, paris);
    }

    @After
    public void tearDown() {
        WeatherServer.stop();
    }

    @Test
    public void pagerShowsIpPlaceAndSavedPlaceWithTheirWeather() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        pager = activity.findViewById(R.id.pager);
        TextView title = activity.findViewById(R.id.tvTitle);
        waitFor(() -> "Berlin,Germany".equals(title.getText().toString()) && !text(1, R.id.tvSummary).isEmpty());
        assertEquals(5, pager.getAdapter().getCount()); // Berlin, Paris, ad, and the two wrap copies
        assertPageShowsForecast(1, 52.52, 13.405);

        swipeLeft();
        waitFor(() -> "Paris, France".equals(title.getText().toString()) && !text(2, R.id.tvSummary).isEmpty());
        assertEquals(2, pager.getCurrentItem());
        assertPageShowsForecast(2, 48.8566, 2.3522);
        dump();
    }

    private void assertPageShowsForecast(int page, double lat, double lng) throws Exception {
        JsonObject day = forecast(lat, lng).getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(celsius(day.get("temperatureMax").getAsDouble()), text(page, R.id.tvMaxTemperature));
        assertEquals(celsius(day.get("temperatureMin").getAsDouble()), text(page, R.id.tvMinTemperature));
        View view = pageView(page);
        assertEquals(24, ((RecyclerView) view.findViewById(R.id.rvHour)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) view.findViewById(R.id.rvDay)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) view.findViewById(R.id.rvChartDaily)).getAdapter().getItemCount());
        assertEquals(24, ((LineChart) view.findViewById(R.id.line_chart_hourly)).getData().getDataSetByIndex(0).getEntryCount());
    }

    private static String celsius(double fahrenheit) {
        return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9));
    }

    private static JsonObject forecast(double lat, double lng) throws Exception {
        try (InputStream in = new URL(ApiUrls.buildForecastUrl(lat, lng)).openStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JsonParser.parseString(WeatherUtils.decodeResponse(body)).getAsJsonObject();
        }
    }

    private View pageView(int page) {
        return ((LocationPagerAdapter) pager.getAdapter()).getItem(page).getView();
    }

    private String text(int page, int id) {
        View view = pageView(page);
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    private void swipeLeft() {
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2, from = pager.getWidth() * 9 / 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * from / 9f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, from / 9f, y, 0));
    }

    private void dump() {
        android.view.ViewGroup p = pager;
        for (int i = 0; i < p.getChildCount(); i++) {
            StringBuilder b = new StringBuilder();
            collect(p.getChildAt(i), b);
            System.out.println("PAGE left=" + p.getChildAt(i).getLeft() + ": " + b);
        }
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
    }

    private static void collect(android.view.View v, StringBuilder b) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), b);
    }

    /** Runs the main looper (timers included) and waits for the app's network replies, up to 10 s. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
