/*
 * Holds one guide page's text and drawable id. It is Parcelable so it can be stored in a
 * fragment's arguments Bundle and restored when the fragment is recreated.
 */
package com.zalvinix.weather.forecast.channel.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class GuideStep implements Parcelable {
    public String description;
    public int iconRes;

    public GuideStep(String description,
                     int iconRes) {
        this.description = description;
        this.iconRes = iconRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The string is written before the int, and the Parcel constructor must read them back in
        // that same order.
        dest.writeString(description);
        dest.writeInt(iconRes);
    }

    protected GuideStep(Parcel in) {
        description = in.readString();
        iconRes = in.readInt();
    }

    /**
     * Bundle.getParcelable uses this creator to rebuild the step.
     */
    public static final Parcelable.Creator<GuideStep> CREATOR = new Parcelable.Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel source) {
            return new GuideStep(source);
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };
}
