/*
 * Runs a course's program lookup off the UI thread and hands the result to a listener on the UI
 * thread. The caller passes the database handler, the course id and an optional time in seconds to
 * execute(). The listener receives null if these arguments are missing or of the wrong type.
 */
package ru.dravera.hpsp.database.AsyncTasks;

import android.os.AsyncTask;

import java.util.List;

import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.database.GetDataMethods;
import ru.dravera.hpsp.model.Program;

public class GetProgramsWithTimeByCourseTask extends AsyncTask<Object, Object, List<Program>> {

    public interface GetProgramsWithTimeByCourseListener
    {
        void run(List<Program> programs);
    }
    GetProgramsWithTimeByCourseListener listener;

    public GetProgramsWithTimeByCourseTask(GetProgramsWithTimeByCourseListener listener) {
        this.listener=listener;
    }


    @Override
    protected List<Program> doInBackground(Object... params) {
        // Expects the arguments as DatabaseHandler, then Long course id, then an optional Integer
        // seconds value. The seconds value defaults to 0 when absent or not an Integer. Any other
        // shape falls through to null.
        if (params.length > 1) {
            if (params[0] instanceof DatabaseHandler) {
                DatabaseHandler databaseHandler = (DatabaseHandler) params[0];
                if (params[1] instanceof Long) {
                    Long courseId = (Long) params[1];
                    int timeSec = 0;
                    if (params.length > 2)
                        if (params[2] instanceof Integer) {
                            timeSec = (int) params[2];
                        }
                    return GetDataMethods.getProgramsWithTimeByCourse(databaseHandler, courseId, timeSec);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Program> programList) {
        // Runs on the UI thread, so the listener may touch views, and it is called even when the
        // result is null.
        if (this.listener!=null)
            this.listener.run(programList);

    }
}
