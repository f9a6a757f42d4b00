package ru.dravera.hpsp.model;

/**
 * Link row between a group and a course. A null group id lists the course outside any group.
 */
public class CoursesGroupCourse {
    private long id;
    private Long groupId;
    private Long courseId;
    private int priority;

    public CoursesGroupCourse(long groupId, Long courseId) {
        this.groupId = groupId;
        this.courseId = courseId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getCourseId() {
        return courseId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
