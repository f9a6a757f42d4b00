package ru.telnevia.ads.runtime.events;

import java.util.List;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's secondary device event batch event (that library and
 * its server are not here).
 */
public final class SecondaryEventBatchEvent extends BaseEvent {
    public SecondaryEventBatchEvent(List<BaseEvent> events) {
        super("secondary_event_batch");
        put("events", EventBatchEvent.toStatistics(events));
    }
}
