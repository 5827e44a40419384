/*
 * A stateless singleton that checks permissions against this process and requests phone-state
 * access from an activity.
 */
package com.zalvinix.weather.forecast.channel.format;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permission checks. The phone-state request answers in the activity's
 * onRequestPermissionsResult with request code 1010.
 */
public class PermissionHelper {

    private static PermissionHelper instance;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    private boolean isGranted(Context context, String permission) {
        // Checking with this process's own pid and uid tells whether the app itself holds the
        // permission.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPhoneStatePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public void requestPhoneStatePermission(Context context) {
        // Runtime requests exist only from Android M and only on an activity; for any other
        // context, or on older versions, nothing is requested.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
        }
    }

    public boolean hasLocationPermission(Context context) {
        // Either fine or coarse location is enough.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
