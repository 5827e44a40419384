package com.zalvinix.weather.forecast.channel.widget_guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the widget guide; the guide's last step closes it through onBackPressed.
 */
public class AppWidgetsGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start. After recreation the fragment manager has already restored
        // the guide, and replacing it would reset the guide to a new instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AppWidgetsGuideFragment.newInstance()).commit();
        }
    }
}
