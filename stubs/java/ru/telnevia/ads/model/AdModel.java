package ru.telnevia.ads.model;

/**
 * Stand-in for the ad and statistics library's stored ad (that library and its server are not
 * here): one row of the AdModel table that Database_Impl creates.
 */
public final class AdModel {
    public final long bdId;
    public final String adId;
    public final String previewUri;
    public final String name;
    public final Long endDate;
    public final String content;

    public AdModel(long bdId, String adId, String previewUri, String name, Long endDate, String content) {
        this.bdId = bdId;
        this.adId = adId;
        this.previewUri = previewUri;
        this.name = name;
        this.endDate = endDate;
        this.content = content;
    }
}
