package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's screen event (that library and its server are not
 * here).
 */
public final class ScreenEvent extends BaseEvent {
    public ScreenEvent(Integer width, Integer height, Float density) {
        super("screen");
        put("width", width);
        put("height", height);
        put("density", density);
    }
}
