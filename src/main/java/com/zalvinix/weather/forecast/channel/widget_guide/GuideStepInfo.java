/*
 * Holds a guide step's number with its description text and drawable resource id as plain public
 * fields.
 */
package com.zalvinix.weather.forecast.channel.widget_guide;

public class GuideStepInfo {
    public int stepNumber;
    public int iconRes;
    public String description;

    public GuideStepInfo(int stepNumber, String description,
                         int iconRes) {
        this.stepNumber = stepNumber;
        this.iconRes = iconRes;
        this.description = description;
    }
}
