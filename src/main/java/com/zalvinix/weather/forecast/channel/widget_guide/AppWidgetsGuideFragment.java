/*
 * Hosts a swipeable guide of four pages. initSteps fills the steps list, WidgetGuidePagerAdapter
 * turns each entry into a PagerWidgetGuideItem page, and CirclePageIndicatorLockScreen follows the
 * ViewPager. The bottom button's label and icon follow the selected page through updateNavigation,
 * and a tap on it moves one page forward or, on the last page, leaves. View fields are bound in
 * onCreateView and released in onDestroyView, so they are usable only between those two calls.
 */
package com.zalvinix.weather.forecast.channel.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment{

    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;
    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;
    private List<GuideStep> steps = new ArrayList<>();
    private Context context;
    private WidgetGuidePagerAdapter adapter;
    private Unbinder unbinder;

    /**
     * The arguments Bundle stays empty because every step comes from string and drawable
     * resources.
     */
    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        // The unbinder is kept so onDestroyView can clear the bound view fields.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        // Steps must be filled before the adapter is built, because the adapter keeps this same
        // list and reads its size as the page count.
        initSteps();
        adapter = new WidgetGuidePagerAdapter(getActivity().getSupportFragmentManager(),steps);
        pagerWidgetGuide.setAdapter(adapter);
        circlePager.setViewPager(pagerWidgetGuide);
        // Page 0 is set up by hand because the listener below reports only later page changes.
        updateNavigation(0);
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateNavigation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    private void initSteps(){
        // Clearing first keeps the list at four entries when the view is recreated and this runs
        // again; otherwise it would grow to eight.
        steps.clear();
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_0),R.drawable.guide_step_0));
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_1),R.drawable.guide_step_1));
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_2),R.drawable.guide_step_2));
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_3),R.drawable.guide_step_3));
    }
private void updateNavigation(int page){
    // With four steps the last index is 3. Pages 0 to 2 show the next text with an arrow, and page
    // 3 shows the confirm text with a check.
    if(page==steps.size()-1){
        tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
        ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
    }else {
        tvNextGuide.setText(getString(R.string.lbl_next));
        ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
    }
}
    @OnClick(R.id.ll_next_page)
    void onNextGuide(){
        // On the last page the button calls onBackPressed on getActivity() instead of moving to another
        // page.
        if(pagerWidgetGuide.getCurrentItem()==steps.size()-1){
            getActivity().onBackPressed();
        }else {
            // Moving one page forward fires onPageSelected, which updates the button.
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem()+1);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    // Click handler for the container; intentionally does nothing.
    @OnClick(R.id.rl_container)
    void fakeClick(){}
}
