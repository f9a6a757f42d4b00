package ru.telnevia.ads.session;

import ru.telnevia.ads.runtime.identity.provider.AndroidIdProvider;

/**
 * Stand-in for the ad and statistics library's request factory (that library and its server are
 * not here): builds the requests for the ad server, each naming the device it comes from.
 */
public final class ApiRequestFactory {
    private final AndroidIdProvider androidIdProvider;

    public ApiRequestFactory(AndroidIdProvider androidIdProvider) {
        this.androidIdProvider = androidIdProvider;
    }

    public Request create(String apiUrl, String apiKey, String path, Object body) {
        return new Request(apiUrl, apiKey, path, androidIdProvider.getAndroidId(), body);
    }

    public static final class Request {
        public final String apiUrl;
        public final String apiKey;
        public final String path;
        public final String deviceId;
        public final Object body;

        Request(String apiUrl, String apiKey, String path, String deviceId, Object body) {
            this.apiUrl = apiUrl;
            this.apiKey = apiKey;
            this.path = path;
            this.deviceId = deviceId;
            this.body = body;
        }
    }
}
