package ru.dravera.hpsp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One program of a course: its title, its order in the course and its contents. The JSON
 * "program_id" is the server's id and goes to apiId; the local id is not exposed.
 */
public class Program {
    private long id = -1;

    @Expose
    @SerializedName("program_id")
    private Long apiId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("order")
    private Integer priority;

    @Expose
    @SerializedName("program_contents")
    private List<ProgramContent> programContents;

    /**
     * Sum of the contents' durations in seconds; null when the program has no contents.
     */
    private Integer duration;

    /**
     * Scale already applied to the durations, 1 when they are unscaled.
     */
    private double durationCoef = 1.0;

    /**
     * Tick state of the row in ItemProgramExisting.
     */
    public boolean _box;

    public Program() {
    }

    public Program(String title) {
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public double getDurationCoef() {
        return durationCoef;
    }

    public void setDurationCoef(double durationCoef) {
        this.durationCoef = durationCoef;
    }

    public List<ProgramContent> getProgramContents() {
        return programContents;
    }

    public void setProgramContents(List<ProgramContent> programContents) {
        this.programContents = programContents;
    }
}
