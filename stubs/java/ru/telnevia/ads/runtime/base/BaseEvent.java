package ru.telnevia.ads.runtime.base;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.telnevia.ads.runtime.StatisticsEvent;

/**
 * Stand-in for the ad and statistics library's event base (that library and its server are not
 * here): an event has a type, the time it was made and named values.
 */
public abstract class BaseEvent {
    private final String type;
    private final long time = System.currentTimeMillis();
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected BaseEvent(String type) {
        this.type = type;
    }

    protected final void put(String name, Object value) {
        values.put(name, value);
    }

    public void fillStatistics(StatisticsEvent statisticsEvent) {
        statisticsEvent.type = type;
        statisticsEvent.time = time;
        statisticsEvent.values.putAll(values);
    }
}
