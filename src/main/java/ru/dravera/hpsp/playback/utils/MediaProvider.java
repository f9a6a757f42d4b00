package ru.dravera.hpsp.playback.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.concurrent.TimeUnit;

import ru.dravera.hpsp.model.ProgramContent;

public class MediaProvider {
    private Context context;

    public MediaProvider(Context context) {
        // Keeps the application context so the provider never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Reads back the extras written by QueueHelper.createMediaDescription. Duration is turned from ms
     * back into whole seconds, a missing program id becomes -1, and a missing sample id or
     * frequency becomes 0.
     */
    public ProgramContent getFromDescription(MediaDescriptionCompat description) {
        Bundle bundle = description.getExtras();
        long sampleId = bundle.getLong(QueueHelper.CUSTOM_METADATA_KEY_SAMPLE_ID);
        long programId = bundle.getLong(QueueHelper.CUSTOM_METADATA_KEY_PROGRAM_ID, -1);
        long duration = TimeUnit.MILLISECONDS.toSeconds(bundle.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        long frequency = bundle.getLong(QueueHelper.CUSTOM_METADATA_KEY_SAMPLE_FREQUENCY);

        return new ProgramContent(sampleId, programId, (int) frequency, (int) duration);
    }

    public ProgramContent query(Uri uri) {
        return getSampleById(Long.parseLong(uri.getLastPathSegment()));
    }

    public ProgramContent getSampleById(long id) {

        return null;
    }
}
