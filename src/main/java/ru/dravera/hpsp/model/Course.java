package ru.dravera.hpsp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class Course extends ProgrammCollectionBase {

    /**
     * Plain string constants for the source field; they are not final.
     */
    public static class SourceValues {
        public static String AUTO = "auto";
        public static String MANUAL = "manual";
    }

    public enum Type {
        DEFINED, COMMON, USER
    }

    /**
     * Local classification, not exposed to JSON; new courses default to USER.
     */
    private Type type = Type.USER;

    @Expose
    @SerializedName("programs")
    private List<Program> programs;

    /**
     * Not exposed, so it never comes from or goes to JSON.
     */
    private Long withoutGroup;

    public Course() {
    }

    public Course(int id, String title) {
        super(id, title);
    }

    public Course(String title) {
        super(title);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<Program> getPrograms() {
        return programs;
    }

    public void setPrograms(List<Program> programs) {
        this.programs = programs;
    }

    public Long getWithoutGroup() {
        return withoutGroup;
    }

    public void setWithoutGroup(Long withoutGroup) {
        this.withoutGroup = withoutGroup;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Course) &&
                equals((Course)o);
    }

    /**
     * Matches when the base fields all agree or when the API ids are equal. Two courses whose API
     * ids are both null also match.
     */
    public boolean equals(Course c) {
        return super.equals(c) || ((null != c) &&
                Objects.equals(getApiId(), c.getApiId())
        );
    }

    /**
     * equals matches on the base fields or on the API id alone, so two equal courses may differ in
     * every field; only a constant hash keeps the hashes of equal courses equal.
     */
    @Override
    public int hashCode() {
        return 17;
    }
}
