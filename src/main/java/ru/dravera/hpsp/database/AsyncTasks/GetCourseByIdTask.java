/*
 * Fetches one course off the UI thread and passes it to the listener from onPostExecute on the UI
 * thread; the course may be null.
 */
package ru.dravera.hpsp.database.AsyncTasks;

import android.os.AsyncTask;

import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;

public class GetCourseByIdTask extends AsyncTask<Object, Object, Course> {

    GetCourseByIdTaskListener listener;

    public GetCourseByIdTask(GetCourseByIdTaskListener listener){
        this.listener = listener;
    }

    @Override
    protected Course doInBackground(Object... params) {
        Course result = null;
        // Expects execute(handler, id) where id is a boxed Long, since an Integer fails the
        // instanceof check; missing or mistyped arguments yield null.
        if(params.length > 1 && params[0] instanceof DatabaseHandler && params[1] instanceof Long){
            DatabaseHandler dbH = (DatabaseHandler) params[0];
            Long course_id = (Long) params[1];
            // Id -1 is never queried: it returns an empty Course with id -1, the id
            // GetGroupsAndCoursesTask gives its synthetic auto course.
            if (course_id == -1) {
                result = new Course();
                result.setId(-1);
            } else {
                result = dbH.getCourseById(course_id);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Course course){
        if(listener!=null){
            listener.run(course);
        }
    }

    public interface GetCourseByIdTaskListener{
        void run(Course course);
    }
}
