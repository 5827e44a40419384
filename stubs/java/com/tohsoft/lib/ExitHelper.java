/*
 * Stand-in for the outside com.tohsoft.lib library's exit helper, which is not served here.
 * It has no exit screen of its own: showExitDialog(...) returns false, so the app shows its own
 * exit dialog. canFinish()/setCanFinish(boolean) hold the "may finish now" flag that the app polls
 * after a true answer.
 */
package com.tohsoft.lib;

import android.app.Activity;

public class ExitHelper {

    private static boolean mayFinish;

    public static boolean showExitDialog(Activity activity, int mode, String feedbackEmail, String appName) {
        return false;
    }

    public static boolean canFinish() {
        return mayFinish;
    }

    public static void setCanFinish(boolean value) {
        mayFinish = value;
    }
}
