/*
 * Stand-in for the Android support library's android.support.v7.app.ActionBarDrawerToggle (not
 * served here). While its indicator is enabled, the toolbar's navigation button and the Home
 * menu item open and close the start drawer, and the button's description tells which one it
 * will do; while it is disabled, the button shows the icon the toolbar had when the toggle was
 * made. (The library's animated arrow icon is not drawn.)
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDescription;
    private final int closeDescription;
    private final Drawable upIndicator;
    private boolean indicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDescription = openDrawerContentDescRes;
        this.closeDescription = closeDrawerContentDescRes;
        // With a null toolbar nothing is hooked up here; the library works through the activity's
        // action bar instead.
        this.upIndicator = toolbar == null ? null : toolbar.getNavigationIcon();
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> toggle());
        }
    }

    private boolean toggle() {
        if (!indicatorEnabled) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
        return true;
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        indicatorEnabled = enable;
        if (!enable && toolbar != null) {
            toolbar.setNavigationIcon(upIndicator);
        }
        syncState();
    }

    public void syncState() {
        if (indicatorEnabled && toolbar != null) {
            toolbar.setNavigationContentDescription(
                    drawerLayout.isDrawerOpen(Gravity.START) ? closeDescription : openDescription);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return item != null && item.getItemId() == android.R.id.home && toggle();
    }

    /**
     * Empty here; the library turns its arrow icon with the slide offset.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
