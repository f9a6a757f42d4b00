package ru.telnevia.ads.runtime.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.telnevia.ads.runtime.StatisticsEvent;

/**
 * Stand-in for the ad and statistics library's statistics request (that library and its server
 * are not here): a batch of events of one application. The events are copied, since the caller
 * refills its batch list on the next cycle.
 */
public final class SendStatisticsRequest {
    public final String appId;
    public final String packageHash;
    public final List<StatisticsEvent> events;

    public SendStatisticsRequest(String appId, String packageHash, List<StatisticsEvent> events) {
        this.appId = appId;
        this.packageHash = packageHash;
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
    }
}
