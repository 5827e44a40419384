package com.zalvinix.weather.forecast.channel.weather.customview;

import android.support.v4.view.ViewPager;

import com.zalvinix.weather.forecast.channel.adapters.LocationPagerAdapter;
import com.zalvinix.weather.forecast.channel.models.Location.Address;

import java.util.ArrayList;

/**
 * Follows the home pager. The chosen page's fragment is brought up to date with its place (title
 * and weather). With two or more places the first page copies the last place and the last page
 * the first one: when the pager comes to rest on such a copy it moves, without animation, to the
 * real page of that place, so the places go round.
 */
public class WeatherPageChangeListener implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private final LocationPagerAdapter pagerAdapter;
    private final ArrayList<Address> addresses;

    public WeatherPageChangeListener(ViewPager viewPager, LocationPagerAdapter pagerAdapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // This also runs for the jumps below, since setCurrentItem to another page selects it.
        pagerAdapter.updateFragment(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = addresses.size();
        // Jump only once the pager is at rest. With fewer than 2 places there are no copy pages.
        if (state != ViewPager.SCROLL_STATE_IDLE || count < 2) {
            return;
        }
        // Pages run from 0 to count+1. With 3 places, page 0 copies place 3 and moves to page 3;
        // page 4 copies place 1 and moves to page 1.
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(count, false);
        } else if (viewPager.getCurrentItem() == count + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
