package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's connectivity event (that library and its server are
 * not here).
 */
public final class ConnectivityEvent extends BaseEvent {
    public ConnectivityEvent(String state) {
        super("connectivity");
        put("state", state);
    }
}
