/*
 * Common base for the app's activities: hides the soft keyboard when a touch lifts outside a
 * focused text field, forwards activity results to every attached fragment and owns a material
 * dialog built in onCreate. From onCreate until onDestroy each instance sits in FeedbackConfig's
 * static card and data listener collections, matching the WeatherCardView and WeatherDataView it
 * implements.
 */
package com.zalvinix.weather.forecast.channel.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.zalvinix.weather.forecast.channel.weather.callbacks.card.WeatherCardView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.data.WeatherDataView;

import java.util.List;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity
        implements ActivityView, WeatherCardView, WeatherDataView {

    private ProgressDialog progressDialog;
    private MaterialDialog materialDialog;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch because the touch may move it; the hiding logic runs only
        // when the field focused beforehand was an EditText.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen position into the focused view's parent coordinates.
            // Example: a view at screen x 100 with left 20 and a touch at raw x 50 give 50 + 20 -
            // 100 = -30, which is left of 20 and so counts as outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // Hide the keyboard when a touch ends outside the focused text field
            if (ev.getAction() == MotionEvent.ACTION_UP)
                if (x < w.getLeft() || x >= w.getRight() || y < w.getTop()
                        || y > w.getBottom()) {

                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                                .getWindowToken(), 0);
                    } catch (Exception e) {

                    }
                }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMaterialDialog();
        // Pairs with the removals in onDestroy; without them the static collections would keep
        // referencing a destroyed activity.
        FeedbackConfig.cardListeners.add(this);
        FeedbackConfig.dataListeners.add(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getFragments may hold null slots; each fragment sees the result before the activity's
        // own handling.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(Fragment f: fragments){
            if(null != f){
                f.onActivityResult(requestCode, resultCode, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onReady() {
    }

    private void initMaterialDialog() {
        materialDialog = WeatherUtils.createMaterialDialog(this);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissMaterialDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            try {
                materialDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a dialog from outliving its activity's window,
        // which Android reports as a leaked window.
        dismissProgressDialog();
        dismissMaterialDialog();

        materialDialog = null;
        progressDialog = null;

        FeedbackConfig.cardListeners.remove(this);
        FeedbackConfig.dataListeners.remove(this);

        super.onDestroy();
    }
}
