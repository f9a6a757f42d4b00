package ru.telnevia.ads.network.api;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.telnevia.ads.runtime.events.SendStatisticsRequest;
import ru.telnevia.ads.session.ApiRequestFactory;
import ru.telnevia.ads.session.ApiSession;

/**
 * Stand-in for the ad and statistics library's client of the ad server (that library and its
 * server are not here): each call builds its request and keeps it in {@link #getSentRequests()}
 * instead of sending it, then reports it done; nothing goes over the network.
 */
public final class ApiClient {
    private final ApiRequestFactory requestFactory;
    private final String apiUrl;
    private final String apiKey;
    private final List<ApiRequestFactory.Request> sentRequests = new CopyOnWriteArrayList<>();
    private final StaticInfoSender staticInfoSender = new StaticInfoSender();

    /**
     * The context is the caller's; with nothing sent, no system service is needed.
     */
    public ApiClient(Context context, ApiRequestFactory requestFactory, String apiUrl, String apiKey) {
        this.requestFactory = requestFactory;
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
    }

    public StaticInfoSender getStaticInfoSender() {
        return staticInfoSender;
    }

    /**
     * The requests made so far, oldest first.
     */
    public List<ApiRequestFactory.Request> getSentRequests() {
        return sentRequests;
    }

    public final class StaticInfoSender {
        public Call sendStatistics(SendStatisticsRequest request) {
            return new Call(requestFactory.create(apiUrl, apiKey, "statistics", request));
        }

        public Call sendStaticInfo(String packageHash, ApiSession session) {
            String[] staticInfo = {session.settings.getAppId(), packageHash};
            return new Call(requestFactory.create(apiUrl, apiKey, "static-info", staticInfo));
        }
    }

    public final class Call {
        private final ApiRequestFactory.Request request;

        Call(ApiRequestFactory.Request request) {
            this.request = request;
        }

        /**
         * Makes the call on the calling thread and hands the request to onOk. With no server here
         * no call fails, so onError is not called.
         */
        public void enqueue(Function1<? super ApiRequestFactory.Request, Unit> onOk, Function1<? super Throwable, Unit> onError) {
            sentRequests.add(request);
            onOk.invoke(request);
        }
    }
}
