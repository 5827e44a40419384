/*
 * A ViewPager whose swipe paging can be switched off at runtime and which swallows errors from
 * page changes and touch handling. Both touch methods read one flag that setPagingEnabled sets.
 * While the flag is false, or there are no child views, or the adapter reports zero pages, neither
 * method consumes the event. Page-selection errors are logged, and touch errors return false.
 */
package com.zalvinix.weather.forecast.channel.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {
    /**
     * Defaults to true, so swiping works until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled){
        this.pagingEnabled=enabled;
    }

    @Override
    public void setCurrentItem(int item) {
        try{
            super.setCurrentItem(item);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try{
            super.setCurrentItem(item, smoothScroll);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            try {
                // A pager with no children or an empty adapter has nothing to swipe, so the event
                // is left unconsumed. A null adapter alone does not block the call to the
                // superclass.
                if (getChildCount()==0 || (getAdapter() != null && getAdapter().getCount()==0)){
                    return false;
                }
                return super.onTouchEvent(event);
            } catch (Exception e){
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            try {
                // Same guard as onTouchEvent, so the pager never steals touches from its children
                // when it has no pages to move between.
                if (getChildCount()==0 || (getAdapter() != null && getAdapter().getCount() == 0)){
                    return false;
                }
                return super.onInterceptTouchEvent(event);
            } catch (Exception e){
                return false;
            }
        }else{
            return false;
        }
    }
}
