package ru.dravera.hpsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.model.Alarm;
import ru.dravera.hpsp.oldact.AlarmClockActivity;

/**
 * Alarm rows for AlarmClockActivity: the time, an on/off switch that updates the alarm, and a long
 * press that asks to delete it.
 */
public class ItemAlarmClock extends BaseAdapter {
    private final AlarmClockActivity activity;
    private final ArrayList<Alarm> alarms;
    private final LayoutInflater layoutInflater;

    /**
     * The context must be the AlarmClockActivity that shows the list.
     */
    public ItemAlarmClock(Context context, ArrayList<Alarm> alarms) {
        this.activity = (AlarmClockActivity) context;
        this.alarms = alarms;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int position) {
        return alarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return alarms.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_alarm_clock, container, false);
        }
        final Alarm alarm = alarms.get(position);

        ((TextView) view.findViewById(R.id.textAlarmTime)).setText(
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(alarm.getTime()));

        CompoundButton statusSwitch = view.findViewById(R.id.switchAlarm);
        // The listener is removed first, so showing a recycled row's state does not switch the
        // alarm it showed before.
        statusSwitch.setOnCheckedChangeListener(null);
        statusSwitch.setChecked(alarm.getStatus());
        statusSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                activity.updateAlarmStatus(alarm, isChecked));

        view.setOnLongClickListener(v -> {
            activity.CreateDialog(alarm);
            return true;
        });

        return view;
    }
}
