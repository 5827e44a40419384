/*
 * Stand-in for the Android support library's android.support.v4.text.TextUtilsCompat (not served
 * here): hands on to the framework TextUtils.
 */
package android.support.v4.text;

import android.text.TextUtils;

import java.util.Locale;

public class TextUtilsCompat {

    public static int getLayoutDirectionFromLocale(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
