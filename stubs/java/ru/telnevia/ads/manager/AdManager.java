package ru.telnevia.ads.manager;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.telnevia.ads.api.database.Database;
import ru.telnevia.ads.api.database.dao.DatabaseSetup;
import ru.telnevia.ads.model.AdModel;
import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's manager (that library and its server are not
 * here): it gives the library's database, and what it would hand to the ad server (ads to
 * schedule, events, tokens, statuses) it keeps in {@link #INSTANCE}, shared by every manager of
 * the process; nothing goes over the network.
 */
public class AdManager {
    public static final Outbox INSTANCE = new Outbox();

    private final Context context;
    /** The ad server and its key; the server is not here, so nothing is sent to it. */
    private final String apiUrl;
    private final String apiKey;

    public AdManager(Context context, String apiUrl, String apiKey) {
        this.context = context;
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
    }

    public Database getDatabase() {
        return DatabaseSetup.INSTANCE.open(context);
    }

    public void scheduleAds(List<AdModel> ads) {
        INSTANCE.scheduledAds.addAll(ads);
    }

    public void sendEvent(BaseEvent event) {
        INSTANCE.events.add(event);
    }

    public void sendToken(String token) {
        INSTANCE.tokens.add(token);
    }

    public void updateStatus(String adId, String status) {
        INSTANCE.statuses.put(adId, status);
    }

    /**
     * What the managers of this process were given for the ad server, oldest first.
     */
    public static final class Outbox {
        public final List<AdModel> scheduledAds = new CopyOnWriteArrayList<>();
        public final List<BaseEvent> events = new CopyOnWriteArrayList<>();
        public final List<String> tokens = new CopyOnWriteArrayList<>();
        /** The last status of each ad. */
        public final Map<String, String> statuses = new ConcurrentHashMap<>();

        private Outbox() {
        }
    }
}
