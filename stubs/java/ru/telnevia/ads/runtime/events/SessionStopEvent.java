package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's session stop event (that library and its server are
 * not here).
 */
public final class SessionStopEvent extends BaseEvent {
    public SessionStopEvent(String packageName) {
        super("session_stop");
        put("packageName", packageName);
    }
}
