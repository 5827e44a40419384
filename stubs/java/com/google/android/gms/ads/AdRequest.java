/*
 * Stand-in for Google Mobile Ads' AdRequest (play-services-ads), which is not served here.
 * It carries nothing: no ad server is asked.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
