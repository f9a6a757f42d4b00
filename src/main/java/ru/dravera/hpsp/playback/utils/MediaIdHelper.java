/*
 * Packs sample, program and course ids into a mediaId URI whose path lists course, program, then
 * sample, and reads one id back by counting path segments from the end.
 */
package ru.dravera.hpsp.playback.utils;

import android.net.Uri;

import java.util.List;

public class MediaIdHelper {

    public final static String MEDIA_ID_SCHEME = "mediaId";

    public final static int MEDIA_ID_TYPE_SAMPLE = 1;
    public final static int MEDIA_ID_TYPE_PROGRAM = 2;
    public final static int MEDIA_ID_TYPE_COURSE = 3;

    public static String createMediaId(long sampleId, long programId, long courseId) {
        Uri.Builder builder = new Uri.Builder().scheme(MEDIA_ID_SCHEME);
        // Ids of zero or below are left out, so createMediaId(7, -1, 3) gives the segments 3, 7.
        if (courseId > 0) {
            builder.appendEncodedPath(String.valueOf(courseId));
        }

        if (programId > 0) {
            builder.appendEncodedPath(String.valueOf(programId));
        }

        builder.appendEncodedPath(String.valueOf(sampleId));
        return builder.build().toString();
    }

    /**
     * Returns null for an unknown type. Positions count from the end (sample last, program
     * second-last, course third-last), so an id is found only if it and every id after it were
     * written; too few segments throw IndexOutOfBoundsException.
     */
    public static Long getIdFromMediaId(int type, String mediaId) {
        List<String> pathSegments = Uri.parse(mediaId).getPathSegments();

        long result;
        switch (type) {
            case MEDIA_ID_TYPE_SAMPLE:
                result = Long.parseLong(pathSegments.get(pathSegments.size() - 1));
                break;
            case MEDIA_ID_TYPE_PROGRAM:
                result = Long.parseLong(pathSegments.get(pathSegments.size() - 2));
                break;
            case MEDIA_ID_TYPE_COURSE:
                result = Long.parseLong(pathSegments.get(pathSegments.size() - 3));
                break;
            default:
                return null;
        }

        return result;
    }
}
