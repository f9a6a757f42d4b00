package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's application info event (that library and its server
 * are not here).
 */
public final class AppInfoEvent extends BaseEvent {
    public AppInfoEvent(String name, String version, String signature) {
        super("app_info");
        put("name", name);
        put("version", version);
        put("signature", signature);
    }
}
