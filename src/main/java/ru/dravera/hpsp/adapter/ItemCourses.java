/*
 * Lists courses as title rows and turns a tap on a row into opening ProgramEdit for that course.
 * It holds the caller's list without copying it, and the context serves both to inflate rows and
 * to start the activity.
 */
package ru.dravera.hpsp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.oldact.ProgramEdit;

/**
 * The user's own courses; a row opens ProgramEdit for that course.
 */
public class ItemCourses extends BaseAdapter {
    private final Context context;
    private final List<Course> courses;
    private final LayoutInflater layoutInflater;

    public ItemCourses(Context context, List<Course> courses) {
        this.context = context;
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
        return courses.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_edit_course, container, false);
        }
        // The course is captured on each call, so a reused row view opens the course it shows now,
        // not the one bound before.
        final Course course = courses.get(position);

        ((TextView) view.findViewById(R.id.textEditCourseTitle)).setText(course.getTitle());
        view.setOnClickListener(v -> {
            Intent intent = new Intent(context, ProgramEdit.class);
            // ProgramEdit is told which course to edit by its id, under the key CoursesID.
            intent.putExtra("CoursesID", course.getId());
            context.startActivity(intent);
        });

        return view;
    }
}
