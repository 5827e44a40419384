/*
 * Shows one guide page. newInstance stores a GuideStep in the arguments, onCreate reads it back,
 * and onViewCreated puts its text into the description view and loads its drawable with Glide.
 * Views are bound in onCreateView and released in onDestroyView.
 */
package com.zalvinix.weather.forecast.channel.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.zalvinix.weather.forecast.channel.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment{
    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    private GuideStep guideStep;
    Unbinder unbinder;
    public static PagerWidgetGuideItem newInstance(GuideStep guideStep){
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate(Bundle).
        args.putParcelable("widgetGuide",guideStep);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null){
            // The step is read from the arguments because they are saved with the fragment, so the
            // step is still there after the system recreates it.
            guideStep = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item,container,false);
        unbinder = ButterKnife.bind(this,view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This needs guideStep from onCreate, so the fragment has to be created through
        // newInstance.
        tvStepDescription.setText(guideStep.description);
        loadImage(getContext(),guideStep.iconRes,ivStepOfGuide);
    }
    public void loadImage(Context context, int iconId, ImageView imageView) {
        try {
            // The resource id also serves as the placeholder, so the drawable shows at once while
            // Glide center-crops it and loads it at the highest priority.
            Glide.with(context).load(Integer.valueOf(iconId)).centerCrop()
                    .placeholder(iconId)
                    .priority(Priority.IMMEDIATE)
                    .into(imageView);

        } catch (Exception e) {
            // Any exception from Glide is logged here and not passed on, so one failed image does
            // not crash the pager.
            DebugLog.loge(e);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
