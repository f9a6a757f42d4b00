package ru.telnevia.ads.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ad and statistics library's statistics record (that library and its server are
 * not here): one event as it is queued and sent, filled by BaseEvent.fillStatistics.
 */
public final class StatisticsEvent {
    public String type;
    public long time;
    public final Map<String, Object> values = new LinkedHashMap<>();
}
