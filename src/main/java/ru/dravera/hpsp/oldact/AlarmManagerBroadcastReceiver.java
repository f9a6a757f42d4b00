/*
 * Schedules one-shot wake-up alarms through AlarmManager and handles them when they fire.
 * setOnetimeTimer turns the stored "HH:mm:ss" time into the next future moment and registers a
 * broadcast PendingIntent whose request code is the alarm id. CancelAlarm rebuilds the same intent
 * and request code, so it cancels that registration. When the broadcast arrives, onReceive
 * switches the stored alarm off and starts PlaybackActivity in a new task.
 */
package ru.dravera.hpsp.oldact;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Alarm;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.playback.PlaybackActivity;
import ru.dravera.hpsp.playback.Track;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    public static final String ONE_TIME = "onetime";

    /**
     * Written by setOnetimeTimer and read later in the same call to get the trigger time.
     */
    private Calendar calSet;
    /**
     * Extra key for the alarm id, which onReceive reads to load the row again.
     */
    private static final String ID_ALARM = "idalram";
    /**
     * Extra key for the course id passed on to playback.
     */
    private static final String ID_PROGRAMS = "idcats";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final DatabaseHandler databaseHandler = new DatabaseHandler(context);
        Alarm alarm;
        Bundle bundle = intent.getExtras();

        // An alarm id that is missing from the extras becomes -1.
        int id = bundle.getInt(ID_ALARM, -1);
        alarm = databaseHandler.getAlarmForID(id);
        // A one-shot alarm: firing switches it off in the database, so the next applyAlarms does
        // not arm it again.
        alarm.setStatus(false);
        databaseHandler.updateAlarm(alarm);

        Intent playIntent = new Intent();
        playIntent.setClass(context, PlaybackActivity.class);
        // Needed because a BroadcastReceiver context is not an Activity and cannot start one into
        // an existing task.
        playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setOnetimeTimer always stores -1 here, so PlaybackActivity plays the automatic course,
        // unscaled, in the track list form DeviceConnectionAudio hands it.
        ArrayList<Track> trackList = new ArrayList<>();
        trackList.add(new Track(Course.class, bundle.getInt(ID_PROGRAMS, -1), 1.0));
        playIntent.putParcelableArrayListExtra(PlaybackActivity.EXTRA_TRACKLIST, trackList);

        context.startActivity(playIntent);
    }

    public void CancelAlarm(Context context, Alarm alarm) {
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        // Matches the PendingIntent from setOnetimeTimer because the component and request code
        // are the same; intent extras play no part in that match.
        PendingIntent sender = PendingIntent.getBroadcast(context, (int) alarm.getId(), intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public void setOnetimeTimer(Context context, Alarm alarm) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Date d = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            d = sdf.parse(alarm.getDate());

            Calendar now = Calendar.getInstance();
            calSet = (Calendar) now.clone();
            calSet.set(Calendar.HOUR_OF_DAY, d.getHours());
            calSet.set(Calendar.MINUTE, d.getMinutes());
            calSet.set(Calendar.SECOND, 0);
            calSet.set(Calendar.MILLISECOND, 0);

            // Time already passed today: fire tomorrow
            if (calSet.compareTo(now) <= 0) {
                calSet.add(Calendar.DATE, 1);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(ID_PROGRAMS, -1);
        intent.putExtra(ID_ALARM, alarm.getId());

        // Request code is the alarm id cast to int, so each alarm has its own slot and a repeated
        // call replaces that alarm's registration.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) alarm.getId(), intent, PendingIntent.FLAG_IMMUTABLE);
        am.set(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
    }
}
