package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's push received event (that library and its server are
 * not here).
 */
public final class MessageReceivedEvent extends BaseEvent {
    public MessageReceivedEvent(String messageId, String title, String adId) {
        super("message_received");
        put("messageId", messageId);
        put("title", title);
        put("adId", adId);
    }
}
