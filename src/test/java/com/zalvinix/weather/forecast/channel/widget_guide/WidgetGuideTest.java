/*
 * Walks the app-widget guide from start to finish under Robolectric. The settings screen leads to
 * the main screen, the drawer entry leads to the guide, and Next pages through it until the last
 * page's button finishes it. Robolectric does not start activities on its own, so started takes
 * each intent the app sent from the application's started-activity queue and builds the activity
 * from it. Each build therefore has to follow the click that sent its intent. step reads a page
 * only after Glide's request for that page's image is complete.
 */
package com.zalvinix.weather.forecast.channel.widget_guide;

import static com.zalvinix.weather.forecast.channel.TestSupport.settle;
import static com.zalvinix.weather.forecast.channel.TestSupport.standInServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.zalvinix.weather.forecast.channel.MainActivity;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.activities.SettingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetGuideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource server = standInServer("Berlin");

    @Before
    public void setUp() {
        // Granted up front, so the activities find both location permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Open the guide from the drawer: step 1; Next three times: the last step; its button closes the guide. */
    @Test
    public void guideStepsThroughAndCloses() throws Exception {
        // The package's launch intent makes SettingActivity start as it would from the launcher.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Done is expected to start MainActivity, whose intent started picks up on the next line.
        setting.findViewById(R.id.tvDone).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        settle();
        // This drawer click is what sends the guide's intent that started looks for next.
        main.findViewById(R.id.ll_weather_widgets).performClick();
        AppWidgetsGuideActivity guide = Robolectric.buildActivity(AppWidgetsGuideActivity.class,
                started(AppWidgetsGuideActivity.class)).setup().get();
        settle();
        assertEquals(guide.getString(R.string.lbl_guide_app_widgets_step_0), step(guide));
        // Three clicks take the guide from page 0 to page 3; i only counts them.
        for (int i = 1; i <= 3; i++) {
            guide.findViewById(R.id.ll_next_page).performClick();
            settle();
        }
        assertEquals(guide.getString(R.string.lbl_guide_app_widgets_step_3), step(guide));
        TextView button = guide.findViewById(R.id.tv_next_guide);
        // On the last page the Next control's label becomes lbl_ok_got_it.
        assertEquals(guide.getString(R.string.lbl_ok_got_it), button.getText().toString());
        // A fourth click on the same control finishes the guide instead of paging.
        guide.findViewById(R.id.ll_next_page).performClick();
        settle();
        assertTrue(guide.isFinishing());
    }

    private Intent started(Class<?> type) {
        // getNextStartedActivity removes each intent it returns, so intents for other activities
        // are dropped here and cannot be found later.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Implicit intents have no component and are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** The text of the page the pager shows, once Glide has loaded its image. */
    private static String step(AppWidgetsGuideActivity guide) throws InterruptedException {
        ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
        // The cast requires the adapter to hand out support Fragments for its positions.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // Glide keeps the load's Request in the ImageView's tag, which is how the request is found
        // here.
        Request image = (Request) page.getView().findViewById(R.id.iv_step_of_guide).getTag();
        // Gives the load at most 100 settle rounds and stops as soon as it completes.
        for (int i = 0; i < 100 && !image.isComplete(); i++) settle();
        assertTrue("image loaded", image.isComplete());
        return ((TextView) page.getView().findViewById(R.id.tv_step_description)).getText().toString();
    }
}
