package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's network event (that library and its server are not
 * here).
 */
public final class NetworkEvent extends BaseEvent {
    public NetworkEvent(String ipAddress, String state, String operator) {
        super("network");
        put("ipAddress", ipAddress);
        put("state", state);
        put("operator", operator);
    }
}
