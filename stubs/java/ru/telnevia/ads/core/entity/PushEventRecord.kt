package ru.telnevia.ads.core.entity

/**
 * Stand-in for the ad and statistics library's push event record (that library and its server are
 * not here): a push of an ad and scenario, and when it was sent (0: not yet).
 */
class PushEventRecord(val adId: String, val scId: Int, val sentat: Long)
