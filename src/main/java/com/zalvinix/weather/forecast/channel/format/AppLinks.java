/*
 * open tries the store app's market URI and, when no app handles it, the same page on the web. All
 * intents add NEW_TASK so they can be started from a context that is not an activity.
 */
package com.zalvinix.weather.forecast.channel.format;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvinix.weather.forecast.channel.R;

/**
 * Intents that leave the app: sharing it, and its pages in the app store.
 */
public class AppLinks {

    private static void open(Context context, String marketUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // The web fallback has no catch of its own, so if no app handles it either, the
            // exception propagates.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static void openStorePage(Context context, String packageName) {
        open(context, "market://details?id=" + packageName, "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static void shareApp(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The shared text is this package's store web link.
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(share, context.getString(R.string.app_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * This app's store page, where it can be rated.
     */
    public static void openAppPage(Context context) {
        openStorePage(context, context.getPackageName());
    }

    public static void openMoreApps(Context context) {
        String developer = context.getString(R.string.store_developer_id);
        // The developer id comes from the resources. The market and web forms are built from the
        // same id.
        open(context, "market://dev?id=" + developer, "https://play.google.com/store/apps/dev?id=" + developer);
    }

    public static void openWeatherLivePro(Context context) {
        openStorePage(context, context.getString(R.string.store_pro_app_id));
    }
}
