/*
 * Builds the media session play queue. convertTracklistToQueue expands each course or program
 * track through DatabaseHandler, and addProgramToQueue scales each content's duration and turns it
 * into a QueueItem via createMediaDescription. Each description carries extras under the keys
 * below, which convertDescriptionToMetadata copies into metadata and MediaProvider reads back.
 * Items must be appended in playing order, because a new item's position is computed from the last
 * item already queued. The static sumDuration is shared by all calls and grows with each scaled
 * duration.
 */
package ru.dravera.hpsp.playback.utils;

import android.content.ContentUris;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.dravera.hpsp.database.DatabaseContract;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.model.ProgramContent;
import ru.dravera.hpsp.playback.Track;

/**
 * Utility class to help on queue related tasks.
 */
public class QueueHelper {

    /**
     * Extra keys written by createMediaDescription and read by convertDescriptionToMetadata and
     * MediaProvider; changing one on a single side loses that value.
     */
    public static final String
            CUSTOM_METADATA_KEY_SAMPLE_ID = "ru.dravera.hpsp.CUSTOM_METADATA_KEY_SAMPLE_ID";
    public static final String
            CUSTOM_METADATA_KEY_SAMPLE_FREQUENCY = "ru.dravera.hpsp.CUSTOM_METADATA_KEY_SAMPLE_FREQUENCY";
    public static final String
            CUSTOM_METADATA_KEY_PROGRAM_ID = "ru.dravera.hpsp.CUSTOM_METADATA_KEY_PROGRAM_ID";
    public static final String
            CUSTOM_METADATA_KEY_PROGRAM_TITLE = "ru.dravera.hpsp.CUSTOM_METADATA_KEY_PROGRAM_TITLE";
    public static final String CUSTOM_METADATA_KEY_COURSE_ID = "ru.dravera.hpsp.CUSTOM_METADATA_KEY_COURSE_ID";
    public static final String CUSTOM_METADATA_KEY_COURSE_TITLE = "ru.dravera.hpsp.CUSTOM_METADATA_KEY_COURSE_TITLE";
    public static final String CUSTOM_METADATA_KEY_QUEUE_POSITION = "ru.dravera.hpsp.CUSTOM_METADATA_KEY_QUEUE_POSITION";

    /**
     * Running total in seconds of durations rescaled by addProgramToQueue; being static, it spans
     * every queue built in the process.
     */
    static int sumDuration = 0;

    /**
     * Copies the extras from createMediaDescription into metadata. Duration and queue position fall
     * back to -1 when absent. Program fields are copied only when the album key is present,
     * because createMediaDescription writes them together.
     */
    public static MediaMetadataCompat convertDescriptionToMetadata(MediaDescriptionCompat description) {
        Bundle extras = description.getExtras();

        // getMediaUri must not be null here; createMediaDescription always sets one. A missing
        // sample id or frequency becomes 0.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, description.getMediaUri().toString())
                .putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L))
                .putLong(CUSTOM_METADATA_KEY_QUEUE_POSITION, extras.getLong(CUSTOM_METADATA_KEY_QUEUE_POSITION, -1L))
                .putLong(CUSTOM_METADATA_KEY_SAMPLE_ID, extras.getLong(CUSTOM_METADATA_KEY_SAMPLE_ID))
                .putLong(CUSTOM_METADATA_KEY_SAMPLE_FREQUENCY, extras.getLong(CUSTOM_METADATA_KEY_SAMPLE_FREQUENCY));

        if (extras.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, extras.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                    .putLong(CUSTOM_METADATA_KEY_PROGRAM_ID, extras.getLong(CUSTOM_METADATA_KEY_PROGRAM_ID))
                    .putString(CUSTOM_METADATA_KEY_PROGRAM_TITLE, extras.getString(CUSTOM_METADATA_KEY_PROGRAM_TITLE));
        }

        // Course data appears only for items built with a course, so auto-course and
        // single-program items have none.
        if (extras.containsKey(CUSTOM_METADATA_KEY_COURSE_ID)) {
            builder.putLong(CUSTOM_METADATA_KEY_COURSE_ID, extras.getLong(CUSTOM_METADATA_KEY_COURSE_ID))
                    .putString(CUSTOM_METADATA_KEY_COURSE_TITLE, extras.getString(CUSTOM_METADATA_KEY_COURSE_TITLE));
        }

        return builder.build();
    }

    /**
     * Bundles the content's data into extras and gives it a media id from MediaIdHelper and a URI
     * made of the content URI with the sample id appended, which MediaProvider.query parses back
     * from the last segment.
     */
    public static MediaDescriptionCompat createMediaDescription(List<MediaSessionCompat.QueueItem> queue, ProgramContent sample, Program program, Course course) {
        Bundle bundle = new Bundle();
        // ProgramContent keeps seconds and the extras keep ms: 90 s is stored as 90 000.
        bundle.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(sample.getDuration()));

        bundle.putLong(CUSTOM_METADATA_KEY_SAMPLE_ID, sample.getId());
        bundle.putLong(CUSTOM_METADATA_KEY_SAMPLE_FREQUENCY, sample.getFrequency());

        // Without a program the album key is absent, which convertDescriptionToMetadata uses to
        // skip the program fields and MediaProvider turns into program id -1.
        if (program != null) {
            bundle.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, program.getTitle());
            bundle.putLong(CUSTOM_METADATA_KEY_PROGRAM_ID, program.getId());
            bundle.putString(CUSTOM_METADATA_KEY_PROGRAM_TITLE, program.getTitle());
        }

        if (course != null) {
            bundle.putLong(CUSTOM_METADATA_KEY_COURSE_ID, course.getId());
            bundle.putString(CUSTOM_METADATA_KEY_COURSE_TITLE, course.getTitle());
        }

        // The first item gets position 0. Each later item starts where the previous one ends: its
        // position plus its duration in ms. A -1 on the previous item carries through unchanged.
        if (queue.isEmpty()) {
            bundle.putLong(CUSTOM_METADATA_KEY_QUEUE_POSITION, 0);
        } else {
            MediaSessionCompat.QueueItem lastItem = queue.get(queue.size() - 1);
            Bundle lastExtras = lastItem.getDescription().getExtras();
            long lastPosition = lastExtras.getLong(CUSTOM_METADATA_KEY_QUEUE_POSITION, -1);

            if (lastPosition != -1) {
                // E.g. a previous item at 90 000 with 60 000 ms of duration puts this one at 150
                // 000.
                lastPosition += lastExtras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            }

            bundle.putLong(CUSTOM_METADATA_KEY_QUEUE_POSITION, lastPosition);
        }

        // A missing program or course is passed as -1, which createMediaId leaves out of the path.
        return new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIdHelper.createMediaId(sample.getId(), program != null ? program.getId() : -1L, course != null ? course.getId() : -1L))
                .setMediaUri(ContentUris.withAppendedId(DatabaseContract.ProgramContent.CONTENT_URI, sample.getId()))
                .setTitle("Частота " + (sample.getFrequency() / 100.0) + " Гц.")
                .setExtras(bundle)
                .build();
    }

    /**
     * Tracks are expanded in list order; a type other than Course or Program throws
     * IllegalArgumentException and the queue built so far is lost.
     */
    public static List<MediaSessionCompat.QueueItem> convertTracklistToQueue(List<Track> tracklist, DatabaseHandler db, Context context) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (Track track : tracklist) {

            if (Course.class.equals(track.getType())) {
                // Id -1 selects the automatic course: programs come from
                // getProgramsWithTimeForAutoCourse and are queued without a course.
                if (track.getId() == -1) {

                    // auto
                    List<Program> programs = db.getProgramsWithTimeForAutoCourse();

                    double courseDurationRatio = 1.0;

                    int totalDuration = 0;
                    for (Program program : programs) {
                        totalDuration += program.getDuration();
                    }

                    // scale the auto course down to at most 5400 seconds
                    if (totalDuration > 5400) {
                        // E.g. 7200 s in total gives a ratio of 0.75, so a 90 s content becomes
                        // Math.round(67.5) = 68 s; totals of 5400 or less keep 1.0.
                        courseDurationRatio = 5400.0 / totalDuration;
                    }

                    for (Program program : programs) {
                        addProgramToQueue(program, null, queue, db, courseDurationRatio);
                    }
                } else {
                    // A stored course uses the track's own duration coefficient for every program
                    // in it.
                    Course course = db.getCourseById(track.getId());
                    for (Program program : db.getProgramsByCourse(track.getId())) {
                        addProgramToQueue(program, course, queue, db, track.getDurationCoefficient());
                    }
                }
            } else if (Program.class.equals(track.getType())) {
                // A single program track is queued with no course.
                addProgramToQueue(db.getProgram(track.getId()), null, queue, db, track.getDurationCoefficient());
            } else {
                throw new IllegalArgumentException("Type [" + track.getType().getSimpleName() + "] not supported");
            }
        }

        return queue;
    }

    /**
     * Each content is described against the queue as it stands, so positions chain from the
     * previous item, including items added by earlier calls.
     */
    static public void addProgramToQueue(Program program, Course course, List<MediaSessionCompat.QueueItem> queue, DatabaseHandler db, double coefficient) {
        List<ProgramContent> programContents = db.getProgramContents(program.getId());
        for (ProgramContent content : programContents) {
            if (coefficient != 1.0) {
                // Scaling changes the ProgramContent object itself before it is described, so the
                // extras and the next position hold the scaled duration.
                content.setDuration((int) Math.round(content.getDuration() * coefficient));
                sumDuration += content.getDuration();
            }

            MediaDescriptionCompat description = createMediaDescription(queue, content, program, course);
            queue.add(new MediaSessionCompat.QueueItem(description, description.hashCode()));
        }
    }
}
