package ru.dravera.hpsp.model;

import java.util.List;

/**
 * Mutable sync outcome. The course list stays null until setCourses is called, and the error code
 * starts at 0. The two values are set independently.
 */
public class SyncCoursesResult {
    private List<Course> courses = null;
    private int errorCode = 0;

    public SyncCoursesResult() {}

    public List<Course> getCourses() { return courses; }
    public int getErrorCode() { return errorCode; }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setCourses(List<Course> courses) {
        this.courses = courses;
    }
}
