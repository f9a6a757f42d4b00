/*
 * A course collection that stores course ids as Longs under the JSON key "courses", plus a course
 * type. Equality first defers to the base class, then repeats the same null-safe field comparison
 * through getters. Hashing mixes only text fields that equality also compares, so equal groups
 * hash alike.
 */
package ru.dravera.hpsp.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CoursesGroup extends ProgrammCollectionBase {

    @Expose
    @SerializedName("courses")
    private List<Long> courses;

    private Course.Type couresType = Course.Type.DEFINED;

    public CoursesGroup() {
    }

    public CoursesGroup(int id, String title) {
        super(id, title);
    }

    public CoursesGroup(String title) {
        super(title);
    }

    public List<Long> getCourses() {
        return courses;
    }

    public void setCourses(List<Long> courses) {
        this.courses = courses;
    }

    public Course.Type getCouresType() {
        return couresType;
    }

    public void setCouresType(Course.Type couresType) {
        this.couresType = couresType;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CoursesGroup) &&
                equals((CoursesGroup)o);
    }

    /**
     * A null argument gives false. Otherwise true when local id, public id, title, author name and
     * description all match, with two nulls counted as equal. The API id is not compared.
     */
    public boolean equals(CoursesGroup cg) {
        return super.equals(cg) || ((null != cg) &&
                (this.getId() == cg.getId()) &&
                (TextUtils.equals(getPublicId(), cg.getPublicId())) &&
                (TextUtils.equals(getTitle(), cg.getTitle())) &&
                (TextUtils.equals(getAuthorName(), cg.getAuthorName())) &&
                (TextUtils.equals(getDescription(), cg.getDescription()))
        );
    }

    @Override
    public int hashCode() {
        // Null fields are skipped. For example, a group with only the title "A" hashes to 31*17 +
        // 65 = 592.
        int result = 17;
        if (null != getTitle()) {
            result = 31 * result + getTitle().hashCode();
        }
        if (null != getAuthorName()) {
            result = 31 * result + getAuthorName().hashCode();
        }
        if (null != getDescription()) {
            result = 31 * result + getDescription().hashCode();
        }

        return result;
    }
}
