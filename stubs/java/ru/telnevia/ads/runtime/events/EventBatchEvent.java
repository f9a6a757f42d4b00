package ru.telnevia.ads.runtime.events;

import java.util.ArrayList;
import java.util.List;

import ru.telnevia.ads.runtime.StatisticsEvent;
import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's device event batch (that library and its server
 * are not here): the events the device info manager gathered since the last cycle.
 */
public final class EventBatchEvent extends BaseEvent {
    public EventBatchEvent(List<BaseEvent> events) {
        super("event_batch");
        put("events", toStatistics(events));
    }

    static List<StatisticsEvent> toStatistics(List<BaseEvent> events) {
        List<StatisticsEvent> statistics = new ArrayList<>();
        for (BaseEvent event : events) {
            StatisticsEvent statisticsEvent = new StatisticsEvent();
            event.fillStatistics(statisticsEvent);
            statistics.add(statisticsEvent);
        }
        return statistics;
    }
}
