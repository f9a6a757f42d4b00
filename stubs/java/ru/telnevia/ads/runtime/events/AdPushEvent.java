package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's push opened event (that library and its server are
 * not here).
 */
public final class AdPushEvent extends BaseEvent {
    public AdPushEvent(String adId, String title, String message) {
        super("ad_push");
        put("adId", adId);
        put("title", title);
        put("message", message);
    }
}
