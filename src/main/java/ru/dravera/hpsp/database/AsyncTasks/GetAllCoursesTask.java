/*
 * Loads every course off the UI thread and passes the result to the listener through the base
 * class.
 */
package ru.dravera.hpsp.database.AsyncTasks;

import java.util.List;

import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;

public class GetAllCoursesTask extends GetCoursesAbstractTask {
    public GetAllCoursesTask(GetCoursesListener listener){
        super(listener);
    }


    @Override
    protected List<Course> doInBackground(Object... params) {

        List<Course> result = null;

        // The handler must be the first execute argument, or the listener gets null rather than an
        // empty list.
        if(params.length > 0 && params[0] instanceof DatabaseHandler){
            result = ((DatabaseHandler)params[0]).getAllCourses();
        }
        return result;
    }
}
