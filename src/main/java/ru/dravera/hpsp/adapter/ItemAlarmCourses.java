package ru.dravera.hpsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.oldact.AlarmClockEdit;

/**
 * Course picker of AlarmClockEdit: picking a row makes its course the alarm's course and marks
 * the row.
 */
public class ItemAlarmCourses extends BaseAdapter {
    private final AlarmClockEdit activity;
    private final List<Course> courses;
    private final LayoutInflater layoutInflater;

    /**
     * The context must be the AlarmClockEdit that shows the list.
     */
    public ItemAlarmCourses(Context context, List<Course> courses) {
        this.activity = (AlarmClockEdit) context;
        this.courses = courses;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_alarm_course, container, false);
        }
        final Course course = courses.get(position);
        TextView titleText = view.findViewById(R.id.textAlarmCourseTitle);
        RadioButton picked = view.findViewById(R.id.radioAlarmCourse);

        // A number search that finds nothing hands in a null course: the row stays blank.
        if (course == null) {
            titleText.setText("");
            picked.setChecked(false);
            view.setOnClickListener(null);
            return view;
        }

        titleText.setText(course.getTitle());
        picked.setChecked(course == activity.course);
        view.setOnClickListener(v -> {
            activity.course = course;
            notifyDataSetChanged();
        });

        return view;
    }
}
