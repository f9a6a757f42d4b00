package ru.telnevia.ads.api.database.dao;

import ru.telnevia.ads.core.entity.PushEventRecord;

/**
 * Stand-in for the ad and statistics library's background DAO (that library and its server are
 * not here): the push events kept until they are sent.
 */
public interface BackgroundDao {
    void insert(PushEventRecord record);
}
