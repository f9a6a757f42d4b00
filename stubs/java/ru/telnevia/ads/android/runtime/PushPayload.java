package ru.telnevia.ads.android.runtime;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Stand-in for the ad and statistics library's push payload (that library and its server are not
 * here): the push of an ad as the data of a Firebase message carries it (keys title, body, adId,
 * url, scId) or as the library stores it.
 */
public final class PushPayload implements Parcelable {
    public static final Creator CREATOR = new Creator();

    private final String title;
    private final String body;
    private final String adId;
    private final String url;
    private final Integer scId;
    private String messageId;

    public PushPayload(String title, String body, String adId, String url, Integer scId, String messageId) {
        this.title = title;
        this.body = body;
        this.adId = adId;
        this.url = url;
        this.scId = scId;
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /**
     * The text of the push: its body.
     */
    public String getMessage() {
        return body;
    }

    public String getAdId() {
        return adId;
    }

    public String getUrl() {
        return url;
    }

    public Integer getScId() {
        return scId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(adId);
        dest.writeString(url);
        dest.writeValue(scId);
        dest.writeString(messageId);
    }

    public static final class Creator implements Parcelable.Creator<PushPayload> {
        @Override
        public PushPayload createFromParcel(Parcel source) {
            return new PushPayload(source.readString(), source.readString(), source.readString(), source.readString(),
                    (Integer) source.readValue(Integer.class.getClassLoader()), source.readString());
        }

        @Override
        public PushPayload[] newArray(int size) {
            return new PushPayload[size];
        }

        /**
         * The push in a message's data, or null when the data names no ad, title or body. A scId
         * that is not a number is left out.
         */
        public PushPayload parse(Map<String, String> data) {
            String title = data.get("title");
            String body = data.get("body");
            String adId = data.get("adId");
            if (title == null && body == null && adId == null) {
                return null;
            }
            Integer scId = null;
            try {
                String value = data.get("scId");
                scId = value == null ? null : Integer.valueOf(value.trim());
            } catch (NumberFormatException ignored) {
            }
            return new PushPayload(title, body, adId, data.get("url"), scId, null);
        }
    }
}
