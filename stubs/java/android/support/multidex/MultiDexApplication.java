/*
 * Stand-in for the Android support library's android.support.multidex.MultiDexApplication (not
 * served here). Its one job, loading the secondary dex files of a multidex APK, has nothing to do
 * here, where all classes are on one class path, so it is a plain Application.
 */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
