/*
 * Stand-in for the outside com.tohsoft.lib library's exit helper, obfuscated in this code as
 * com.tohsoft.lib.a (written a_2 here; its real name is not known), which is not served here.
 * It has no exit screen of its own: a(Activity, ...) returns false, so the app shows its own exit
 * dialog. a()/a(boolean) hold the "may finish now" flag that the app polls after a true answer.
 */
package com.tohsoft.lib;

import android.app.Activity;

public class a_2 {

    private static boolean mayFinish;

    public static boolean a(Activity activity, int mode, String feedbackEmail, String appName) {
        return false;
    }

    public static boolean a() {
        return mayFinish;
    }

    public static void a(boolean value) {
        mayFinish = value;
    }
}
