package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's error event (that library and its server are not
 * here).
 */
public final class ErrorEvent extends BaseEvent {
    public ErrorEvent(String message) {
        super("error");
        put("message", message);
    }
}
