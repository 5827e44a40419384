/*
 * Supplies ViewPager pages from the caller's GuideStep list, which is kept by reference. The page
 * count is the list's size, and each position gets a new PagerWidgetGuideItem built from its step.
 */
package com.zalvinix.weather.forecast.channel.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class WidgetGuidePagerAdapter extends FragmentStatePagerAdapter {
    List<GuideStep> steps;
    public WidgetGuidePagerAdapter(FragmentManager fm,List<GuideStep> steps) {
        super(fm);
        this.steps = steps;
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public Fragment getItem(int position) {
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }
}
