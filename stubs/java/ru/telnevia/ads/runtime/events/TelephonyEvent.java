package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's telephony event (that library and its server are not
 * here).
 */
public final class TelephonyEvent extends BaseEvent {
    public TelephonyEvent(String operatorName, String networkType, String phoneType) {
        super("telephony");
        put("operatorName", operatorName);
        put("networkType", networkType);
        put("phoneType", phoneType);
    }
}
