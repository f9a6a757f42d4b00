package ru.telnevia.ads.api.models;

/**
 * Stand-in for the ad and statistics library's stored push (that library and its server are not
 * here): a row of the BackgroundTask table that Database_Impl creates, as AlarmScheduleService
 * reads it. header is the title, message the body, key the link, triggerId the scId (-1: none).
 */
public final class PushMessage {
    public final long id;
    public final String adId;
    public final String title;
    public final String body;
    public final String url;
    public final int scId;

    public PushMessage(long id, String adId, String title, String body, String url, int scId) {
        this.id = id;
        this.adId = adId;
        this.title = title;
        this.body = body;
        this.url = url;
        this.scId = scId;
    }
}
