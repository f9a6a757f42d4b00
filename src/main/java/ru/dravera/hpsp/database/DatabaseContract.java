/*
 * Holds the SQLite schema names: the database name and version and, for each of eight tables, its
 * table name and column names. Each Columns class extends BaseColumns, so each table also gets _ID
 * and _COUNT. Five tables have helpers that return table-qualified column names for joins, and
 * five have a CONTENT_URI built from one scheme and authority. Alarm has a URI but no helpers,
 * CoursesGroupCourse has helpers but no URI, and CoursesGroup and Categories have only names.
 */
package ru.dravera.hpsp.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DatabaseContract {

    public static final String DATABASE_NAME = "deltaData";
    public static final int DATABASE_VERSION = 8;

    /**
     * Each CONTENT_URI is scheme, then "://", then this authority, then the table name and a
     * trailing slash.
     */
    private static final String CONTENT_PROVIDER_NAME = "ru.dravera.app";
    private static final String CONTENT_PROVIDER_SCHEME = "content";

    /**
     * Private constructor: the class is never instantiated and is used only through its static
     * members.
     */
    private DatabaseContract() {}

    public static abstract class Program {
        public final static String TABLE_NAME = "program";

        /**
         * Extending BaseColumns adds the _ID column ("_id") and _COUNT.
         */
        public static abstract class Columns implements BaseColumns {
            public final static String API_ID = "api_id";
            public final static String TITLE = "title";
            public final static String DESCRIPTION = "description";
            public final static String PRIORITY = "priority";

            /**
             * Each helper prefixes the table name, e.g. get_IdFullName() returns "program._id", so
             * joins can tell apart columns such as title and priority that several tables share.
             */
            public static String get_IdFullName() { return getFullName(_ID); }
            public static String getApiIdFullName() { return getFullName(API_ID); }
            public static String getTitleFullName() { return getFullName(TITLE); }
            public static String getDescriptionFullName() { return getFullName(DESCRIPTION); }
            public static String getPRIORITYFullName() { return getFullName(PRIORITY); }

            /**
             * Each Columns class has its own copy, bound to its own table's TABLE_NAME.
             */
            private static String getFullName(String column) {
                return String.format("%s.%s", TABLE_NAME, column);
            }
        }

        /**
         * Parsed once when the class loads; its path is the table name with a trailing slash.
         */
        public final static Uri CONTENT_URI = Uri.parse(CONTENT_PROVIDER_SCHEME + "://" + CONTENT_PROVIDER_NAME + "/" + TABLE_NAME + "/");
    }

    public static abstract class ProgramContent {
        public final static String TABLE_NAME = "program_content";

        /**
         * Content rows of a program, each with a frequency and a duration.
         */
        public static abstract class Columns implements BaseColumns {
            public final static String PROGRAM_ID = "program_id";
            public final static String FREQUENCY = "frequency";
            public final static String DURATION = "duration";

            /**
             * The program_id helper has an underscore prefix, while the other names follow this
             * class's upper-case pattern.
             */
            public static String get_PROGRAM_IDFullName() { return getFullName(PROGRAM_ID); }
            public static String getFREQUENCYFullName() { return getFullName(FREQUENCY); }
            public static String getDURATIONFullName() { return getFullName(DURATION); }

            private static String getFullName(String column) {
                return String.format("%s.%s", TABLE_NAME, column);
            }
        }

        public final static Uri CONTENT_URI = Uri.parse(CONTENT_PROVIDER_SCHEME + "://" + CONTENT_PROVIDER_NAME + "/" + TABLE_NAME + "/");
    }

    public static abstract class Course {
        public final static String TABLE_NAME = "course";

        /**
         * Course has the most columns; categories_id is the only one with no qualified-name
         * helper.
         */
        public static abstract class Columns implements BaseColumns {
            public final static String AUTHOR_NAME = "author_name";
            public final static String TYPE = "type";
            public final static String API_ID = "api_id";
            public final static String PUBLIC_ID = "public_id";
            public final static String TITLE = "title";
            public final static String DESCRIPTION = "description";
            public final static String SOURCE = "source";
            public final static String CATEGORIES_ID = "categories_id";

            public static String get_IdFullName() { return getFullName(_ID); }
            public static String getTITLEFullName() { return getFullName(TITLE); }
            public static String getDESCRIPTIONFullName() { return getFullName(DESCRIPTION); }
            public static String getAUTHOR_NAMEFullName() { return getFullName(AUTHOR_NAME); }
            public static String getTYPEFullName() { return getFullName(TYPE); }
            public static String getAPI_IDFullName() { return getFullName(API_ID); }
            public static String getPUBLIC_IDFullName() { return getFullName(PUBLIC_ID); }
            public static String getSOURCEFullName() { return getFullName(SOURCE); }

            private static String getFullName(String column) {
                return String.format("%s.%s", TABLE_NAME, column);
            }
        }

        /**
         * Integer codes for the course type column: 0 user, 1 defined, 2 common.
         */
        public abstract static class Values {
            public static final int TYPE_USER = 0;
            public static final int TYPE_DEFINED = 1;
            public static final int TYPE_COMMON = 2;
        }

        public final static Uri CONTENT_URI = Uri.parse(CONTENT_PROVIDER_SCHEME + "://" + CONTENT_PROVIDER_NAME + "/" + TABLE_NAME + "/");
    }

    /**
     * Join table between courses and programs; priority holds each program's position within a
     * course.
     */
    public static abstract class CourseProgram {
        public final static String TABLE_NAME = "course_program";

        public static abstract class Columns implements BaseColumns {
            public final static String PROGRAM_ID = "program_id";
            public final static String COURSE_ID = "course_id";
            public final static String PRIORITY = "priority";

            /**
             * These helpers give course_program.course_id and similar names, used to join against
             * the course and program tables.
             */
            public static String get_IDFullName() { return getFullName(_ID); }
            public static String getProgramIdFullName() { return getFullName(PROGRAM_ID); }
            public static String getCourseIdFullName() { return getFullName(COURSE_ID); }
            public static String getPRIORITYFullName() { return getFullName(PRIORITY); }

            private static String getFullName(String column) {
                return String.format("%s.%s", TABLE_NAME, column);
            }
        }

        public final static Uri CONTENT_URI = Uri.parse(CONTENT_PROVIDER_SCHEME + "://" + CONTENT_PROVIDER_NAME + "/" + TABLE_NAME + "/");
    }

    /**
     * Alarm has plain column names and a content URI, but no qualified-name helpers.
     */
    public static abstract class Alarm {
        public final static String TABLE_NAME = "alarm";

        public static abstract class Columns implements BaseColumns {
            public final static String TIME = "time";
            public final static String STATUS = "status";
        }

        public final static Uri CONTENT_URI = Uri.parse(CONTENT_PROVIDER_SCHEME + "://" + CONTENT_PROVIDER_NAME + "/" + TABLE_NAME + "/");
    }

    /**
     * Groups of courses; column names only, with no qualified-name helpers and no content URI.
     */
    public static abstract class CoursesGroup {
        public final static String TABLE_NAME = "coursesgroup";

        public static abstract class Columns implements BaseColumns {
            public final static String PUBLIC_ID = "public_id";
            public final static String AUTHOR_NAME = "author_name";
            public final static String TITLE = "title";
            public final static String DESCRIPTION = "description";
            public final static String API_ID = "api_id";
        }
    }

    /**
     * Join table from groups to courses, with an ordering priority and a group_type column.
     */
    public static abstract class CoursesGroupCourse {
        public final static String TABLE_NAME = "coursesgroup_course";

        public static abstract class Columns implements BaseColumns {
            public final static String GROUP_ID = "group_id";
            public final static String COURSE_ID = "course_id";
            public final static String PRIORITY = "priority";
            public final static String GROUP_TYPE = "group_type";

            /**
             * Qualified names such as coursesgroup_course.group_id for joins with the course and
             * group tables.
             */
            public static String getGroupIdFullName() { return getFullName(GROUP_ID); }
            public static String getCourseIdFullName() { return getFullName(COURSE_ID); }
            public static String getPriorityFullName() { return getFullName(PRIORITY); }
            public static String getGroupTypeFullName() { return getFullName(GROUP_TYPE); }

            private static String getFullName(String column) {
                return String.format("%s.%s", TABLE_NAME, column);
            }
        }
    }

    /**
     * Category titles, which getAllCategories in the handler interface returns.
     */
    public static abstract class Categories {
        public final static String TABLE_NAME = "categories";

        public static abstract class Columns implements BaseColumns {
            public final static String TITLE = "title";
        }
    }
}
