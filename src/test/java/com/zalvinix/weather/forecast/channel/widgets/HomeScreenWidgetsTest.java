/*
 * Checks each kind of widget by creating it through ShadowAppWidgetManager and then polling with
 * awaitTrue until the hosted view shows what is expected. Each awaitTrue round idles the main
 * looper, takes one queued service start and, if it is for WidgetService, hands it to the single
 * instance kept in widgetService. shows compares a widget's text with the weather cached under a
 * place key in ApplicationModules. cache writes such weather directly to set up stale, trimmed or
 * offset-less data. List widgets are checked through the RemoteViewsFactory their service gives.
 */
package com.zalvinix.weather.forecast.channel.widgets;

import static com.zalvinix.weather.forecast.channel.TestSupport.addPlace;
import static com.zalvinix.weather.forecast.channel.TestSupport.celsius;
import static com.zalvinix.weather.forecast.channel.TestSupport.forecast;
import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.activities.SettingActivity;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.service.WidgetService;
import com.zalvinix.weather.forecast.channel.widgets.hourly.WidgetDailyService;
import com.zalvinix.weather.forecast.channel.widgets.hourly.WidgetHourlyService;
import com.zalvinix.weather.forecast.channel.widgets.hourly.WidgetProvider_4x4;
import com.zalvinix.weather.forecast.channel.widgets.transparent.WidgetTransparentDailyService;
import com.zalvinix.weather.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.server.WeatherServer;

/**
 * Home-screen widgets as a launcher hosts them: added through AppWidgetManager, filled through
 * WidgetService from the stand-in server, moved to the next place by their arrow.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetsTest {
    /**
     * Names given to addPlace; new widgets are expected to start on Berlin, the first place added.
     */
    private static final String BERLIN = "Berlin, Germany", PARIS = "Paris, France";
    /**
     * String concatenation of the doubles gives "52.52,13.405" and "48.8566,2.3522", the keys
     * under which weather is looked up in shows and stored in cache.
     */
    private static final String BERLIN_KEY = 52.52 + "," + 13.405, PARIS_KEY = 48.8566 + "," + 2.3522;
    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * Null until the first WidgetService intent; it is then reused, so every start command goes to
     * one instance.
     */
    private ServiceController<WidgetService> widgetService;

    @Rule
    public final ExternalResource server = standInServer(null);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Added first, so Berlin is the place new widgets show.
        addPlace(BERLIN, 52.52, 13.405);
        addPlace(PARIS, 48.8566, 2.3522);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Android hands an explicit broadcast to its component alone; Robolectric also hands it to
        // every receiver whose filter matches. So each provider is left to receive by component only.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(receiver.broadcastReceiver);
                app.registerReceiver(receiver.broadcastReceiver, new IntentFilter());
            }
        }
    }

    @After
    public void tearDown() {
        // Only tests that reached WidgetService have an instance to destroy.
        if (widgetService != null) widgetService.destroy();
        WidgetPrefs.pendingAddressIds.clear(); // process-wide, as the places left pending by one test would stop the next from loading
    }

    @Test
    public void classicWidgetShowsItsPlaceMovesOnRefreshesAndOpensTheApp() throws Exception {
        int id = widgets.createWidget(WidgetProvider_4x1.class, R.layout.view_widget_4x1);
        // A second widget of the same provider, so the test can check that Next moves only the
        // tapped one.
        int other = widgets.createWidget(WidgetProvider_4x1.class, R.layout.view_widget_4x1);
        awaitTrue(() -> shows(id, R.id.tv_widget_temperature, BERLIN_KEY) && shows(other, R.id.tv_widget_temperature, BERLIN_KEY));

        // A clock tick redraws the clock.
        ((TextView) widgets.getViewFor(id).findViewById(R.id.tv_widget_hour)).setText("");
        // The hour text was blanked first, so a match below can come only from a redraw after this
        // tick; the pattern accepts any two digit pairs, such as 09:41.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        awaitTrue(() -> text(id, R.id.tv_widget_hour).matches("\\d\\d:\\d\\d"));

        // Next moves this widget alone.
        widgets.getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
        awaitTrue(() -> PARIS.equals(text(id, R.id.tv_widget_address_name)) && shows(id, R.id.tv_widget_temperature, PARIS_KEY));
        assertEquals(BERLIN, text(other, R.id.tv_widget_address_name));

        // Refresh spins until WidgetService is done.
        widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
        // The first wait must see the animation on and the icon off, and only then does the second
        // wait for them to swap back, so both halves of the refresh are checked in order.
        awaitTrue(() -> visible(id, R.id.iv_refresh_widget_animation) && !visible(id, R.id.iv_refresh_widget));
        awaitTrue(() -> visible(id, R.id.iv_refresh_widget) && !visible(id, R.id.iv_refresh_widget_animation));

        // A tap opens the app on the widget's place (the settings were confirmed before).
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        widgets.getViewFor(id).findViewById(R.id.rl_widget).performClick();
        // The tap's first started intent is taken as SettingActivity's; setting it up with
        // KEY_REMEMBER set queues MainActivity's intent, which must carry the widget's place for
        // the title to read Paris.
        Robolectric.buildActivity(SettingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        awaitTrue(() -> PARIS.equals(((TextView) main.findViewById(R.id.tvTitle)).getText().toString()));
    }

    @Test
    public void transparentWidgetsShowTheirPlaceAndNextMovesOnlyTheOneTapped() throws Exception {
        int plain = widgets.createWidget(WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2);
        // A second transparent provider with its own layout and view ids, so the two are checked
        // through different text ids.
        int arrows = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans_3x2);
        awaitTrue(() -> shows(plain, R.id.tv_temp, BERLIN_KEY) && shows(arrows, R.id.tv_temperature_widget, BERLIN_KEY));
        assertEquals(BERLIN, text(plain, R.id.tv_address_name));

        widgets.getViewFor(arrows).findViewById(R.id.iv_next_widget).performClick();
        awaitTrue(() -> PARIS.equals(text(arrows, R.id.tv_address_widget)) && shows(arrows, R.id.tv_temperature_widget, PARIS_KEY));
        // The plain widget was not tapped and keeps Berlin.
        assertEquals(BERLIN, text(plain, R.id.tv_address_name));
    }

    @Test
    public void listWidgetFillsItsHourlyAndDailyListsForItsPlace() throws Exception {
        int id = widgets.createWidget(WidgetProvider_4x4.class, R.layout.view_widget_4x4);
        awaitTrue(() -> shows(id, R.id.tv_widget_temperature, BERLIN_KEY));
        // Both factories are built while the widget shows Berlin.
        RemoteViewsService.RemoteViewsFactory hourly = list(WidgetHourlyService.class, id), daily = list(WidgetDailyService.class, id);
        assertLists(hourly, daily, BERLIN_KEY);

        widgets.getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
        awaitTrue(() -> shows(id, R.id.tv_widget_temperature, PARIS_KEY));
        // As a launcher would, the factories are told their data changed so they load again for
        // the widget's new place, Paris.
        hourly.onDataSetChanged();
        daily.onDataSetChanged();
        assertLists(hourly, daily, PARIS_KEY);
    }

    @Test
    public void failedFetchStopsTheSpinnerUntilRefreshIsTapped() throws Exception {
        // Stopped before the widget exists, so its first fetch fails.
        WeatherServer.stop();
        int id = widgets.createWidget(WidgetProvider_4x1.class, R.layout.view_widget_4x1);
        // Requiring widgetService to exist means WidgetService has run, so "--" comes from the
        // failed fetch and not from the untouched layout.
        awaitTrue(() -> widgetService != null && "--".equals(text(id, R.id.tv_widget_temperature)) && !visible(id, R.id.iv_refresh_widget_animation));

        WeatherServer.start();
        widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
        awaitTrue(() -> shows(id, R.id.tv_widget_temperature, BERLIN_KEY));
    }

    @Test
    public void listsOfAPlaceWithFewerHoursAndDaysThanAPageShowThem() throws Exception {
        JsonObject json = forecast(52.52, 13.405);
        for (String block : new String[]{"hourly", "daily"}) {
            JsonArray data = json.getAsJsonObject(block).getAsJsonArray("data");
            while (data.size() > 3) data.remove(3);
        }
        WeatherEntity weather = cache(json, System.currentTimeMillis());
        // No widget is created; widget id 1 is expected to list Berlin's cached data.
        View hour = list(WidgetHourlyService.class, 1).getViewAt(0).apply(app, null);
        // The transparent daily item reuses the hourly item's max-temperature id.
        View day = list(WidgetTransparentDailyService.class, 1).getViewAt(0).apply(app, null);
        assertEquals(celsius(weather.getHourly().getData().get(0).getTemperature()), text(hour, R.id.tv_temp_max_item_widget_hourly));
        assertEquals(celsius(weather.getDaily().getData().get(0).getTemperatureMax()), text(day, R.id.tv_temp_max_item_widget_hourly));
    }

    @Test
    public void transparentWidgetWhoseDataHasNoHourForNowFetchesItAgain() throws Exception {
        JsonObject json = forecast(52.52, 13.405);
        // Three days in seconds, 259200, the unit of the forecast's time fields.
        long days = 3 * 86400;
        json.getAsJsonObject("currently").addProperty("time", json.getAsJsonObject("currently").get("time").getAsLong() - days);
        for (JsonElement hour : json.getAsJsonObject("hourly").getAsJsonArray("data")) {
            hour.getAsJsonObject().addProperty("time", hour.getAsJsonObject().get("time").getAsLong() - days);
        }
        // The same three days in milliseconds, the unit of the updated time.
        long updated = System.currentTimeMillis() - days * 1000;
        cache(json, updated);
        int id = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans_3x2);
        // An updated time later than the stale one shows the widget fetched the data again,
        // because no cached hour covered now.
        awaitTrue(() -> ApplicationModules.getInstants().getWeatherData(app, BERLIN_KEY).getUpdatedTime() > updated && shows(id, R.id.tv_temperature_widget, BERLIN_KEY));
    }

    @Test
    public void placeWithoutOffsetShowsItsOwnTimeAndItsHours() throws Exception {
        JsonObject json = forecast(52.52, 13.405);
        // With offset removed, the expected clock is worked out from the forecast's timezone field
        // instead.
        json.remove("offset");
        WeatherEntity weather = cache(json, System.currentTimeMillis());
        long before = System.currentTimeMillis();
        int id = widgets.createWidget(WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2);
        awaitTrue(() -> shows(id, R.id.tv_temp, BERLIN_KEY));
        String time = text(id, R.id.tv_time);
        // The widget's time was drawn between before and now, so either one may match; a read
        // starting at 10:59:59 may show 10:59 or 11:00.
        assertTrue(time, placeTime(weather, before, time) || placeTime(weather, System.currentTimeMillis(), time));

        View hour = list(WidgetHourlyService.class, id).getViewAt(0).apply(app, null);
        assertEquals(celsius(weather.getHourly().getData().get(0).getTemperature()), text(hour, R.id.tv_temp_max_item_widget_hourly));
    }

    /** Whether time is the place's clock at millis, in 12h or 24h form. */
    private static boolean placeTime(WeatherEntity weather, long millis, String time) {
        // hh:mm covers a 12-hour clock (03:07) and HH:mm a 24-hour one (15:07).
        for (String pattern : new String[]{"hh:mm", "HH:mm"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // An ID TimeZone does not know gives GMT.
            format.setTimeZone(TimeZone.getTimeZone(weather.getTimezone()));
            if (format.format(new Date(millis)).equals(time)) return true;
        }
        return false;
    }

    /** Stores the forecast as the app's cached weather for Berlin, fetched at updated. */
    private WeatherEntity cache(JsonObject json, long updated) {
        // Parsed the way the app parses a fetch, so the entity matches what a fetch would store.
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(json.toString());
        // Overrides the time the entity records; the tests rely on it to mark data fresh or stale.
        weather.setUpdatedTime(updated);
        ApplicationModules.getInstants().saveWeatherData(app, BERLIN_KEY, weather);
        return weather;
    }

    @Test
    public void twoPlacesRefreshedInARowEachFinishTheirRefresh() throws Exception {
        WeatherServer.stop();
        refreshBothPlaces();
        // With the server down, each refresh must still clear its own refreshing flag; the second
        // start must not leave the first's flag set.
        awaitTrue(() -> !WidgetPrefs.isRefreshing(1) && !WidgetPrefs.isRefreshing(2));

        WeatherServer.start();
        refreshBothPlaces();
        // With the server up, both flags must clear and both places must end up with saved
        // weather.
        awaitTrue(() -> !WidgetPrefs.isRefreshing(1) && !WidgetPrefs.isRefreshing(2)
                && ApplicationModules.getInstants().getWeatherData(app, BERLIN_KEY) != null
                && ApplicationModules.getInstants().getWeatherData(app, PARIS_KEY) != null);
    }

    /** Both places' refresh as two widgets' refresh buttons start it (widget 1 Berlin, 2 Paris), handed to WidgetService one right after the other. */
    private void refreshBothPlaces() {
        // Built once and reused, so the second place's start goes to the same running instance as
        // the first.
        if (widgetService == null) widgetService = Robolectric.buildService(WidgetService.class).create();
        String[] keys = {BERLIN_KEY, PARIS_KEY};
        for (int id = 1; id <= 2; id++) {
            // Marks the widget as refreshing for its place, as its refresh button would.
            WidgetPrefs.setRefreshState(id, keys[id - 1]);
            // The refresh extra carries its own name as its value; the start id is the widget id,
            // 1 or 2.
            widgetService.withIntent(new Intent(app, WidgetService.class).putExtra("com.zalvinix.weather.forecast.channelWIDGET_REFRESH",
                    "com.zalvinix.weather.forecast.channelWIDGET_REFRESH").putExtra("ADDRESS_ENTITY_ID", keys[id - 1])).startCommand(0, id);
        }
    }

    /** The widget's list as the launcher gets it: from the factory its service hands out. */
    private RemoteViewsService.RemoteViewsFactory list(Class<? extends RemoteViewsService> service, int widgetId) {
        // The widget id extra tells the factory which widget, and so which place, it lists.
        Intent intent = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        // The system calls onCreate before asking for views, so the factory has to get it here
        // too.
        factory.onCreate();
        return factory;
    }

    private void assertLists(RemoteViewsService.RemoteViewsFactory hourly, RemoteViewsService.RemoteViewsFactory daily, String key) {
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, key);
        // Only the first entry of each list is compared with the cached data.
        View hour = hourly.getViewAt(0).apply(app, null), day = daily.getViewAt(0).apply(app, null);
        assertEquals(celsius(weather.getHourly().getData().get(0).getTemperature()), text(hour, R.id.tv_temp_max_item_widget_hourly));
        assertEquals(celsius(weather.getDaily().getData().get(0).getTemperatureMax()), text(day, R.id.tv_temp_max_item_widget_hourly));
        assertEquals(celsius(weather.getDaily().getData().get(0).getTemperatureMin()), text(day, R.id.tv_temp_min_item_widget_hourly));
    }

    /** Whether the widget shows the current temperature the stand-in gave for the place, in °C. */
    private boolean shows(int widgetId, int textId, String key) {
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, key);
        // The current temperature is rounded before formatting, so a cached 21.6 must show as
        // celsius(22).
        return weather != null && celsius(Math.round(weather.getCurrently().getTemperature())).equals(text(widgetId, textId));
    }

    private boolean visible(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private String text(int widgetId, int textId) {
        return text(widgets.getViewFor(widgetId), textId);
    }

    private static String text(View root, int textId) {
        return ((TextView) root.findViewById(textId)).getText().toString();
    }

    /** Runs the main looper and hands each started piece of work to the one running WidgetService, as Android does. */
    private void awaitTrue(BooleanSupplier done) throws Exception {
        // Up to 149 rounds of 100 ms looper time each; the 50 ms real sleep gives background
        // threads time to run.
        for (int i = 1; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // One started service is taken per round; getNextStartedService removes it, so intents
            // for other services are dropped.
            Intent work = shadowOf(app).getNextStartedService();
            if (work != null && work.getComponent().getClassName().equals(WidgetService.class.getName())) {
                if (widgetService == null) widgetService = Robolectric.buildService(WidgetService.class, work).create();
                // The round number serves as the start id.
                widgetService.withIntent(work).startCommand(0, i);
            }
            Thread.sleep(50);
        }
        // Checked once more after the last round so a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }
}
