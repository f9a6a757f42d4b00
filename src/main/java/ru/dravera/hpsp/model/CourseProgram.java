/*
 * Mutable link row with plain getters and setters. The no-argument constructor leaves every field
 * at 0, and the two-id constructor leaves id and priority at 0 until their setters run.
 */
package ru.dravera.hpsp.model;

/**
 * Link row between a course and one of its programs; priority orders the programs in the course.
 */
public class CourseProgram {
    private long id;
    private long courseId;
    private long programId;
    /**
     * Only its setter assigns it, so a value of 0 is the Java default and not a position chosen by
     * this class.
     */
    private int priority;

    public CourseProgram() {
    }

    public CourseProgram(long courseId, long programId) {
        this.courseId = courseId;
        this.programId = programId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCourseId() {
        return courseId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public long getProgramId() {
        return programId;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
