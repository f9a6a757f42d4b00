package ru.dravera.hpsp.oldact;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.adapter.ItemAlarmClock;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.fragment.TimePickerFragment;
import ru.dravera.hpsp.model.Alarm;

/**
 * Activity implements OnTimeSetListener so it can take the time chosen in the picker dialog
 * started by the add button.
 */
public class AlarmClockActivity extends AppCompatActivity implements
        TimePickerDialog.OnTimeSetListener {

    private DatabaseHandler databaseHandler = new DatabaseHandler(this);

    private AlarmManagerBroadcastReceiver alarmScheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // delete title bar
        setContentView(R.layout.activity_alarm_clock);
        // This instance only schedules and cancels alarms and is not registered as a receiver.
        // scheduleAlarm and cancelAlarm do nothing while it is null.
        this.alarmScheduler = new AlarmManagerBroadcastReceiver();
        listItem();
        applyAlarms();

        Button addAlarmButton = findViewById(R.id.addAlramClock);
        addAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getSupportFragmentManager(),
                        newFragment.getTag());
            }
        });

    }

    private void listItem() {
        List<Alarm> alarms = databaseHandler.getAllAlarm();

        // The cast needs getAllAlarm to return an ArrayList; any other List type throws
        // ClassCastException.
        ItemAlarmClock itemAlarmClock = new ItemAlarmClock(this,
                (ArrayList<Alarm>) alarms);
        ListView lv = findViewById(R.id.listAlram);
        lv.setAdapter(itemAlarmClock);
    }

    /**
     * Schedules a one-shot system alarm for this row. Scheduling it again replaces the earlier
     * one, because the PendingIntent request code is the alarm id.
     */
    public void scheduleAlarm(Alarm alarm) {
        Context context = getApplicationContext();
        if (alarmScheduler != null) {
            alarmScheduler.setOnetimeTimer(context, alarm);
        }
    }

    public void cancelAlarm(Alarm alarm) {
        Context context = getApplicationContext();
        if (alarmScheduler != null) {
            alarmScheduler.CancelAlarm(context, alarm);
        }
    }

    // Schedules enabled alarms and cancels disabled ones
    private void applyAlarms() {
        // Every stored alarm is re-applied, so it is fine to call this after any change.
        List<Alarm> alarms = databaseHandler.getAllAlarm();

        for (Alarm al : alarms) {
            if (al.getStatus()) {

                scheduleAlarm(al);

            } else {
                cancelAlarm(al);
            }
        }
    }

    /**
     * The row is written before applyAlarms runs, because applyAlarms reads each status back from the
     * database and ignores this object.
     */
    public void updateAlarmStatus(Alarm alarm, boolean status) {
        alarm.setStatus(status);

        databaseHandler.updateAlarm(alarm);

        applyAlarms();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload when coming back, since other screens add rows and the receiver sets fired alarms
        // to off.
        listItem();
        applyAlarms();
    }

    public void CreateDialog(final Alarm alarm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Удаление");
        builder.setMessage("Вы точно хотите удалить сеанс?");
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete first, so the reloaded list no longer contains the row. applyAlarms
                        // only sees stored alarms, so the deleted one is cancelled here.
                        databaseHandler.deleteAlarm(alarm);
                        cancelAlarm(alarm);
                        applyAlarms();
                        listItem();

                    }
                });

        builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // A callback from a picker that is not on screen is ignored.
        if (view.isShown()) {
            // Unpadded values are accepted by Time.valueOf, e.g. 7 and 5 give "7:5:00", which is
            // 07:05:00.
            Time t = Time.valueOf(String.valueOf(hourOfDay) + ":"
                    + String.valueOf(minute) + ":00");
            Alarm alarm = new Alarm(t, true);

            // Stored as on, then armed with the others by applyAlarms, which reads ids back from the
            // database.
            databaseHandler.addAlarm(alarm);

            listItem();
            applyAlarms();

        }
    }

}
