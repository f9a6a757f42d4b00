/*
 * Loads the courses of one type off the UI thread and delivers them through the base class
 * listener.
 */
package ru.dravera.hpsp.database.AsyncTasks;

import java.util.List;

import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;

public class GetCoursesByTypeTask extends GetCoursesAbstractTask {
    public GetCoursesByTypeTask(GetCoursesListener listener){
        super(listener);
    }


    @Override
    protected List<Course> doInBackground(Object... params) {

        List<Course> result = null;

        // The type arrives as a String naming a Course.Type constant; an unknown name makes
        // valueOf throw IllegalArgumentException on the background thread.
        if(params.length > 1 && params[0] instanceof DatabaseHandler && params[1] instanceof String){
            result = ((DatabaseHandler)params[0]).getCoursesByType(Course.Type.valueOf((String) params[1]));
        }
        return result;
    }
}
