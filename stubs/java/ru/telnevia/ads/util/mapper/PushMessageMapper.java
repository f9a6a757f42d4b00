package ru.telnevia.ads.util.mapper;

import ru.telnevia.ads.api.models.PushMessage;

/**
 * Stand-in for the ad and statistics library's push mapper (that library and its server are not
 * here): the status reported for an ad once its stored push has been handed on.
 */
public final class PushMessageMapper {
    private PushMessageMapper() {
    }

    public static String toStatus(PushMessage message) {
        return "delivered:" + message.id;
    }
}
