/*
 * Receives a task's course list on the UI thread; the list may be null.
 */
package ru.dravera.hpsp.database.AsyncTasks;

import java.util.List;

import ru.dravera.hpsp.model.Course;

public interface GetCoursesListener {
    void run(List<Course> list);
}
