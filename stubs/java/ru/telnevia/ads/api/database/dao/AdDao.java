package ru.telnevia.ads.api.database.dao;

import java.util.List;

import ru.telnevia.ads.api.models.PushMessage;
import ru.telnevia.ads.model.AdModel;

/**
 * Stand-in for the ad and statistics library's ad DAO (that library and its server are not here):
 * the stored ads and their stored pushes.
 */
public interface AdDao {
    List<AdModel> getAllAds();

    /**
     * The stored push with this id, or null.
     */
    PushMessage getPushMessage(long id);
}
