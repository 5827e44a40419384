/*
 * Shared base for the app's screens: a static field holds the latest created or resumed instance,
 * a touch released outside the focused text field hides the soft keyboard, and activity results
 * are passed on to attached fragments. The back key goes through finishOnce, whose flag stays set
 * until onStop clears it. The network callbacks are empty, for subclasses to override.
 */
package com.zalvinix.weather.forecast.channel.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalvinix.weather.forecast.channel.network.FetchListener;
import com.zalvinix.weather.forecast.channel.network.RequestType;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, FetchListener {
    /**
     * Set in onCreate and onResume, so it is the most recently created or resumed activity, or
     * null before any onCreate.
     */
    private static BaseActivity instance;
    private boolean finishing = false;

    // Hides the soft keyboard when a touch ends outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // Focus is read before and after dispatch: the keyboard is hidden only if an EditText had
        // focus before the touch and a view still has it after.
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen position to parent coordinates: with the view's left at 20
            // and its screen x at 120, a raw x of 100 gives 100 + 20 - 120 = 0, which is left of
            // the field.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // Only a release counts; the right edge is outside the field and the bottom edge
            // inside it.
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {}
            }
        }
        return ret;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Non-null fragments get the result first; errors while forwarding are ignored so
            // super still runs.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finishing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here: finishOnce runs and super's key handling is skipped.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finishOnce();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    public void onSuccess(RequestType requestType, String response, String status) {

    }

    @Override
    public void onError(RequestType requestType, int errorCode, String status) {

    }


    public static BaseActivity getInstance() {
        return instance;
    }

    // Finishes only once until the activity is stopped again
    protected synchronized void finishOnce() {
        if (finishing) {
            return;
        }
        finishing = true;
        super.finish();
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
