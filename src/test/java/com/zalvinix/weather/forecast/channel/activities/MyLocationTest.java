package com.zalvinix.weather.forecast.channel.activities;

import static com.zalvinix.weather.forecast.channel.TestSupport.settle;
import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static com.zalvinix.weather.forecast.channel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.adapters.LocationPagerAdapter;
import com.zalvinix.weather.forecast.channel.models.Location.Address;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
    /**
     * The entry pages() builds for the searched Paris: formatted address, '@', then latitude. A
     * match therefore also checks that the coordinates reached the page.
     */
    private static final String PARIS = "Paris, Ile-de-France, France@48.8566";
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource server = standInServer("Berlin");

    @Before
    public void setUp() {
        // Granted before any activity is built, as for a user who has already allowed location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Search a city by name, add it, go back: the pager has its page; delete it: the page goes. */
    @Test
    public void addedPlaceGetsAPageAndDeletedPlaceLosesIt() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Ends first-run setup; the start of MainActivity it records is what started() picks up
        // next.
        setting.findViewById(R.id.tvDone).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        // Waits until the title shows the IP city, so the first page exists before places are
        // changed.
        waitFor(() -> ((TextView) main.findViewById(R.id.tvTitle)).getText().toString().contains("Berlin"));

        MyLocationActivity places = openPlaces(main);
        ((EditText) places.findViewById(R.id.et_search_location)).setText("Paris");
        // The search reply arrives after the click returns, so the rows are awaited rather than
        // read at once.
        places.findViewById(R.id.btn_search_location).performClick();
        ListView results = places.findViewById(R.id.lv_search_location);
        waitFor(() -> results.getChildCount() > 0);
        // The first result row is the place that gets added and later deleted.
        results.getChildAt(0).performClick();
        closePlaces(main, places);
        assertTrue(pages(main), pages(main).contains(PARIS));

        places = openPlaces(main);
        RecyclerView saved = places.findViewById(R.id.rv_my_location);
        // Only the added place is expected as a row in the saved list.
        assertEquals(1, saved.getChildCount());
        saved.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the delete and the list update run before the screen is closed.
        settle();
        closePlaces(main, places);
        // After the delete the Berlin page stays and no Paris page is left.
        assertTrue(pages(main), pages(main).contains("Berlin"));
        assertFalse(pages(main), pages(main).contains("Paris"));
    }

    /** A touch on the focused search field whose handling takes its focus away is handled, not a crash. */
    @Test
    public void touchThatClearsTheFocusedFieldIsHandled() {
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        EditText search = places.findViewById(R.id.et_search_location);
        // Robolectric's activity reports the focus that is set on its shadow, as the window would.
        shadowOf(places).setCurrentFocus(search);
        // The listener clears the focus in the middle of the touch, which is the case under test,
        // and returns true to consume the event.
        search.setOnTouchListener((v, event) -> {
            shadowOf(places).setCurrentFocus(null);
            return true;
        });
        int[] at = new int[2];
        // Window coordinates of the field, offset by one pixel below, so both events land inside
        // it.
        search.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up must each be reported handled; an exception here fails the test.
            assertTrue(places.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 1, at[1] + 1, 0)));
        }
    }

    private MyLocationActivity openPlaces(MainActivity main) throws Exception {
        main.findViewById(R.id.llTitleToolbar).performClick();
        // The toolbar click only records the start; building from that recorded intent keeps any
        // extras it carries.
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class, started(MyLocationActivity.class)).setup().get();
        settle();
        return places;
    }

    /** The back key, then the result handed to MainActivity as Android does. */
    private void closePlaces(MainActivity main, MyLocationActivity places) throws Exception {
        // The back key is given straight to onKeyDown, and the screen must be finishing
        // afterwards.
        places.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(places.isFinishing());
        ShadowActivity shadow = shadowOf(places);
        // Delivers the finished screen's result code and intent to MainActivity, as the system
        // would when it closes.
        shadowOf(main).receiveResult(places.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        settle();
    }

    private Intent started(Class<?> type) {
        // Takes recorded intents in order and drops each one until one names the class, so earlier
        // starts are used up by each call.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** The places of the pager's pages, as the pages were built, with their latitudes. */
    private static String pages(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        StringBuilder names = new StringBuilder();
        // Reports no pages while the pager has no adapter yet.
        for (int i = 0; pager.getAdapter() != null && i < pager.getAdapter().getCount(); i++) {
            // Each page keeps its place in the "Address" argument, so this shows the place the
            // page was built with.
            Address address = (Address) ((LocationPagerAdapter) pager.getAdapter())
                    .getItem(i).getArguments().getSerializable("Address");
            // A page without geometry gets an empty latitude after the '@'.
            names.append(address.getFormatted_address()).append('@')
                    .append(address.getGeometry() == null ? "" : address.getGeometry().getLocation().getLat()).append(" | ");
        }
        return names.toString();
    }
}
