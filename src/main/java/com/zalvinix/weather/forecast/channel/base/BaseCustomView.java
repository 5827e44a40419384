/*
 * Base FrameLayout for custom views: when built with a BaseActivity context it keeps that activity
 * and calls its onReady hook during construction; with any other context getBaseActivity returns
 * null.
 */
package com.zalvinix.weather.forecast.channel.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseCustomView extends FrameLayout implements ComponentView {

    private BaseActivity activity;

    public BaseCustomView(Context context) {
        super(context);
        attachActivity(context);
    }

    private void attachActivity(Context context){
        if(context instanceof BaseActivity){
            activity = (BaseActivity)context;
            activity.onReady();
        }
    }

    /**
     * Get context as base activity, (null when context is not base activity).
     * */
    public BaseActivity getBaseActivity(){
        return activity;
    }

    /**
     * The base constructor does not call this, so subclasses invoke it themselves.
     */
    protected abstract void initLayout();
}
