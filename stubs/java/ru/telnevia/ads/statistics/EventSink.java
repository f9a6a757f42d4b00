package ru.telnevia.ads.statistics;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's event sink (that library and its server are not
 * here): where events are queued for sending.
 */
public interface EventSink {
    void sendEvent(BaseEvent event);
}
