package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's notification shown event (that library and its
 * server are not here).
 */
public final class NotificationShownEvent extends BaseEvent {
    public NotificationShownEvent(String url, String title, String adId) {
        super("notification_shown");
        put("url", url);
        put("title", title);
        put("adId", adId);
    }
}
