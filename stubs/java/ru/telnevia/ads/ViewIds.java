package ru.telnevia.ads;

/**
 * Stand-in for the ad and statistics library's view id holder (that library and its server are
 * not here): the ids of the ad screen's views in src/main/res/layout/activity_ad.xml.
 */
public final class ViewIds {
    public static final int closeImageButton = R.id.closeImageButton;
    public static final int is_fragment_layout = R.id.is_fragment_layout;

    private ViewIds() {
    }
}
