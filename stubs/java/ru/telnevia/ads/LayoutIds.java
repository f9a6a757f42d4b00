package ru.telnevia.ads;

/**
 * Stand-in for the ad and statistics library's layout id holder (that library and its server are
 * not here): the ad screen's layout, src/main/res/layout/activity_ad.xml.
 */
public final class LayoutIds {
    public static final int activity_ad = R.layout.activity_ad;

    private LayoutIds() {
    }
}
