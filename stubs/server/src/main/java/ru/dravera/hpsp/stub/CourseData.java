/*
 * Part of a stand-in of the course server, for running and testing the app on this machine.
 * The data the stand-in serves, read from a JSON file (course-server-data.json by default).
 */
package ru.dravera.hpsp.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Groups, courses (personal ones served by op=courses, common ones by op=commoncourses), the
 * programs the courses link, the subscription end date and the firmware file. JSON names are the
 * field names in snake case.
 */
public final class CourseData {
    public static final String DEFAULT_RESOURCE = "/course-server-data.json";

    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeNulls()
            .create();

    /** yyyyMMdd, or null for no subscription. */
    private volatile String subscriptionEnd;
    private List<Group> groups = new ArrayList<>();
    private List<CourseEntry> courses = new ArrayList<>();
    private List<ProgramEntry> programs = new ArrayList<>();
    private Firmware firmware;

    public static CourseData load(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, CourseData.class);
        }
    }

    public static CourseData loadDefault() throws IOException {
        try (InputStream in = CourseData.class.getResourceAsStream(DEFAULT_RESOURCE)) {
            if (in == null) {
                throw new IOException("Resource " + DEFAULT_RESOURCE + " not found");
            }
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), CourseData.class);
        }
    }

    public String getSubscriptionEnd() {
        return subscriptionEnd;
    }

    public void setSubscriptionEnd(String subscriptionEnd) {
        this.subscriptionEnd = subscriptionEnd;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public List<CourseEntry> getCourses() {
        return courses;
    }

    public List<ProgramEntry> getPrograms() {
        return programs;
    }

    public Firmware getFirmware() {
        return firmware;
    }

    public CourseEntry findCourse(long id) {
        for (CourseEntry course : courses) {
            if (course.id == id) {
                return course;
            }
        }
        return null;
    }

    public ProgramEntry findProgram(long programId) {
        for (ProgramEntry program : programs) {
            if (program.programId == programId) {
                return program;
            }
        }
        return null;
    }

    public static final class Group {
        long id;
        String publicId;
        String title;
        String description;
        String authorName;
        List<Long> courses = new ArrayList<>();

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public List<Long> getCourses() {
            return courses;
        }
    }

    public static final class CourseEntry {
        long id;
        String publicId;
        String authorName;
        String title;
        String description;
        /** "auto" or "manual". */
        String source;
        /** true: served by op=commoncourses, false: by op=courses. */
        boolean common;
        List<ProgramLink> programs = new ArrayList<>();

        public long getId() {
            return id;
        }

        public String getPublicId() {
            return publicId;
        }

        public String getTitle() {
            return title;
        }

        public String getSource() {
            return source;
        }

        public boolean isCommon() {
            return common;
        }

        public List<ProgramLink> getPrograms() {
            return programs;
        }
    }

    /** A course's use of a program, at a place ("order") in the course. */
    public static final class ProgramLink {
        long programId;
        int order;

        public long getProgramId() {
            return programId;
        }

        public int getOrder() {
            return order;
        }
    }

    public static final class ProgramEntry {
        long programId;
        String title;
        String description;
        List<Content> programContents = new ArrayList<>();

        public long getProgramId() {
            return programId;
        }

        public String getTitle() {
            return title;
        }

        public List<Content> getProgramContents() {
            return programContents;
        }
    }

    /** One step of a program: freq in hundredths of a hertz, dur in seconds. */
    public static final class Content {
        int freq;
        int dur;

        public int getFreq() {
            return freq;
        }

        public int getDur() {
            return dur;
        }
    }

    public static final class Firmware {
        String version;
        String bytesBase64;

        public String getVersion() {
            return version;
        }

        public byte[] getBytes() {
            return Base64.getDecoder().decode(bytesBase64);
        }
    }
}
