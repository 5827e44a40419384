package com.zalvinix.weather.forecast.channel.models.radar;

/**
 * One radar layer of the drop menu: its overlay key, title and menu icons.
 */
public class RadarType {
    /**
     * type is the overlay key; title, icon and iconActive only drive the menu row.
     */
    public String type;
    public String title;
    public int icon;
    public int iconActive;

    public RadarType(String type, String title, int icon, int iconActive) {
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
