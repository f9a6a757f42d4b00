/*
 * Base for the course-list tasks: each subclass supplies doInBackground, and this class hands its
 * result, null included, to the listener on the UI thread.
 */
package ru.dravera.hpsp.database.AsyncTasks;

import android.os.AsyncTask;

import java.util.List;

import ru.dravera.hpsp.model.Course;

public abstract class GetCoursesAbstractTask extends AsyncTask<Object, Object, List<Course>> {

    GetCoursesListener listener;

    public GetCoursesAbstractTask(GetCoursesListener listener){
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(List<Course> courses){
        if(listener!=null){
            listener.run(courses);
        }
    }
}
