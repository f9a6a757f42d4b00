package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's session start event (that library and its server are
 * not here).
 */
public final class SessionStartEvent extends BaseEvent {
    public SessionStartEvent(String packageName) {
        super("session_start");
        put("packageName", packageName);
    }
}
