/*
 * Stores the app's courses, programs, program content rows, course groups and alarms in one SQLite
 * database through Android's SQLiteOpenHelper. The schema is built in onCreate and older files are
 * migrated step by step in onUpgrade. Many methods come in one of two shapes. One opens a
 * connection inside a block synchronized on the static readWriteLock and closes it before
 * returning. The other works on a SQLiteDatabase the caller passes in and leaves opening, closing
 * and transactions to that caller. getCoursesFromCursor and getProgramsFromCursor turn query rows
 * into model objects, and the generate...Values helpers build rows for inserts and updates.
 */
package ru.dravera.hpsp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.dravera.hpsp.model.Alarm;
import ru.dravera.hpsp.model.Categories;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.CourseProgram;
import ru.dravera.hpsp.model.CoursesGroup;
import ru.dravera.hpsp.model.CoursesGroupCourse;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.model.ProgramContent;

public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHandler.class.getSimpleName();

    // Константы
    private static final int DATABASE_VERSION = 8;
    /**
     * The file name is passed to SQLiteOpenHelper together with DATABASE_VERSION. Raising that
     * version makes existing installs run onUpgrade, so each bump needs a matching step there, and
     * onCreate must produce the same schema the upgrade steps end in.
     */
    private static final String DATABASE_NAME = "deltaData";

    /**
     * time holds the text that generateAlarmValues gets from toString(). status is an integer that
     * the readers turn back into a boolean with > 0.
     */
    private static final String ALARM_TABLE_CREATE = "CREATE TABLE alarm (    _id    INTEGER PRIMARY KEY,    time   TEXT,    status INTEGER);";
    /**
     * group_id may be NULL. Such a row ties a course to no group, and group_type then tells the
     * kinds apart: 1 is written by addWithoutCourseSign, 2 by addSourceAutoCourseSign, and every
     * other insert gets the default 0. Both foreign keys cascade on delete, so removing a course
     * or a group also drops its link rows while foreign keys are on.
     */
    private static final String COURSESGROUP_COURSE_TABLE_CREATE = "CREATE TABLE coursesgroup_course (    _id        INTEGER PRIMARY KEY                       NOT NULL,    group_id   INTEGER ,    course_id  INTEGER NOT NULL,    priority   INT     DEFAULT 0                       NOT NULL,\t group_type\tINT     DEFAULT 0                       NOT NULL,    FOREIGN KEY (        course_id    )    REFERENCES course (_id) ON DELETE CASCADE                            ON UPDATE CASCADE DEFERRABLE INITIALLY DEFERRED    , FOREIGN KEY (        group_id    )    REFERENCES coursesgroup (_id) ON DELETE CASCADE                             ON UPDATE CASCADE DEFERRABLE INITIALLY DEFERRED);";
    private static final String COURSESGROUP_TABLE_CREATE = "CREATE TABLE coursesgroup (    _id   INTEGER NOT NULL,    title TEXT,    description   TEXT,    author_name   TEXT,    api_id        INTEGER DEFAULT NULL,    public_id     TEXT,    PRIMARY KEY (        _id    ));";
    /**
     * SQLite treats NULLs in a UNIQUE index as distinct, so any number of courses without an
     * api_id can coexist. A second course with an api_id that is already stored makes the insert
     * fail and return -1.
     */
    private static final String COURSE_API_ID_UNIQUE_INDEX_CREATE = "CREATE UNIQUE INDEX course_api_id_uindex ON course (api_id);";
    /**
     * Links a program to a course; priority orders the programs inside one course, and the program
     * queries sort by it. No unique constraint covers the course_id/program_id pair, so the same
     * pair can be stored twice, and deleteCourseProgram removes every row of a pair at once.
     */
    private static final String COURSE_PROGRAM_CREATE = "CREATE TABLE course_program (    _id        INTEGER PRIMARY KEY                       NOT NULL,    course_id  INTEGER NOT NULL,    program_id INTEGER NOT NULL,    priority   INT     DEFAULT 0                       NOT NULL,    FOREIGN KEY (        course_id    )    REFERENCES course (_id) ON DELETE CASCADE                            ON UPDATE CASCADE DEFERRABLE INITIALLY DEFERRED,    FOREIGN KEY (        program_id    )    REFERENCES program (_id) ON DELETE CASCADE                             ON UPDATE CASCADE DEFERRABLE INITIALLY DEFERRED);";
    /**
     * categories_id defaults to 7 and generateCourseValues never sets it, so courses added through
     * addCourse get that value. type holds the code from courseTypeToDatabase, and its default 0
     * maps back to Course.Type.USER. source has no default here, while the version 7 upgrade step
     * adds it with the default 'manual'.
     */
    private static final String COURSE_TABLE_CREATE = "CREATE TABLE course (    _id           INTEGER PRIMARY KEY,    title         TEXT,    categories_id INTEGER DEFAULT 7,    description   TEXT,    author_name   TEXT,    type          INTEGER DEFAULT 0,    api_id        INTEGER DEFAULT NULL,    public_id     TEXT,    source     TEXT);";
    /**
     * Same NULL rule as the course index: many programs may lack an api_id, but a repeated
     * non-null api_id makes the insert return -1.
     */
    private static final String PROGRAM_API_ID_UNIQUE_INDEX_CREATE = "CREATE UNIQUE INDEX program_api_id_uindex ON program (api_id);";
    /**
     * Each row is one frequency/duration entry of a program, and a program can own many; the
     * duration queries sum them per program. Deleting the program cascades here, and deleteProgram
     * also deletes these rows itself first.
     */
    private static final String PROGRAM_CONTENT_TABLE_CREATE = "CREATE TABLE program_content (    program_id INTEGER,    frequency  INTEGER,    duration   INTEGER,    _id        INTEGER PRIMARY KEY,    FOREIGN KEY (        program_id    )    REFERENCES program (_id) ON DELETE CASCADE                             ON UPDATE CASCADE DEFERRABLE INITIALLY DEFERRED);";
    private static final String PROGRAM_TABLE_CREATE = "CREATE TABLE program (    _id         INTEGER,    description TEXT,    api_id      INTEGER DEFAULT NULL,    title       TEXT,    PRIMARY KEY (        _id    ));";

    /**
     * onCreate runs these in this order. SQLite accepts a foreign key whose parent table does not
     * exist yet, so program_content may come before program. The two unique indexes, however, must
     * follow the course and program tables they index.
     */
    private static final String[] SQL_CREATE_STATEMENTS_PRIORITY =
            {
                    PROGRAM_CONTENT_TABLE_CREATE,
                    PROGRAM_TABLE_CREATE,
                    COURSE_TABLE_CREATE,
                    COURSE_PROGRAM_CREATE,
                    ALARM_TABLE_CREATE,
                    COURSESGROUP_TABLE_CREATE,
                    COURSESGROUP_COURSE_TABLE_CREATE,
                    COURSE_API_ID_UNIQUE_INDEX_CREATE,
                    PROGRAM_API_ID_UNIQUE_INDEX_CREATE
            };

    /**
     * Static, so every DatabaseHandler instance synchronizes on the same object. Read and write
     * paths both use it as one plain monitor, since each of them opens and closes the one shared
     * connection.
     */
    private static ReentrantReadWriteLock readWriteLock;

    /**
     * Kept for onCreate and onUpgrade, which hand it to SqlParser together with an asset name.
     */
    private final Context context;

    /**
     * The first instance creates the shared static lock, and later instances keep that same lock.
     * The super call only records the name and version; the file is opened, created or upgraded on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;

        if (readWriteLock == null) {
            readWriteLock = new ReentrantReadWriteLock();
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so a throw from any statement or
        // from the seed asset rolls back the whole creation. The asset runs last so that its rows
        // go into tables that already exist.
        for (String statement : SQL_CREATE_STATEMENTS_PRIORITY) {
            db.execSQL(statement);
        }

        SqlParser.executeSqlAsset(context, db, "initial_values_8.sql");
    }

    // Обновление БД
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step checks only oldVersion, never newVersion, and nothing returns early. A
        // database at any older version therefore runs every later step in order, but step 8 runs
        // only from version 7. Version 5 has no step of its own. A fresh install never comes here: onCreate builds the current schema
        // directly.
        if (oldVersion < 2) {
            // Категория приоритета уроков в Курсе
            db.execSQL("ALTER TABLE course_program ADD priority INT DEFAULT 0 NOT NULL;");
        }

        // The column is added with DEFAULT NULL, so existing courses start without a public_id;
        // step 4 fills it for the seeded rows.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE course ADD public_id TEXT DEFAULT NULL;");
        }

        // Replaces all course and program data with the seeded set, including every user row. The
        // four tables are emptied before the asset runs, so the seeded rows start from empty
        // tables.
        if (oldVersion < 4) {
            // Добавляем Courses и Programs
            db.execSQL("DELETE FROM course;");
            db.execSQL("DELETE FROM course_program;");
            db.execSQL("DELETE FROM program;");
            db.execSQL("DELETE FROM program_content;");
            // Runs on the same connection and inside the same upgrade transaction as the
            // surrounding steps.
            SqlParser.executeSqlAsset(context, db, "INSERT_DEFAULT.sql");

            // Each seeded course gets its own _id as text in public_id; for example, _id 7 gets
            // '7'. Only ids 1 to 41 are set, and any other course keeps the NULL from step 3.
            db.execSQL("UPDATE course SET public_id = '1' WHERE _id = 1;");
            db.execSQL("UPDATE course SET public_id = '2' WHERE _id = 2;");
            db.execSQL("UPDATE course SET public_id = '3' WHERE _id = 3;");
            db.execSQL("UPDATE course SET public_id = '4' WHERE _id = 4;");
            db.execSQL("UPDATE course SET public_id = '5' WHERE _id = 5;");
            db.execSQL("UPDATE course SET public_id = '6' WHERE _id = 6;");
            db.execSQL("UPDATE course SET public_id = '7' WHERE _id = 7;");
            db.execSQL("UPDATE course SET public_id = '8' WHERE _id = 8;");
            db.execSQL("UPDATE course SET public_id = '9' WHERE _id = 9;");
            db.execSQL("UPDATE course SET public_id = '10' WHERE _id = 10;");
            db.execSQL("UPDATE course SET public_id = '11' WHERE _id = 11;");
            db.execSQL("UPDATE course SET public_id = '12' WHERE _id = 12;");
            db.execSQL("UPDATE course SET public_id = '13' WHERE _id = 13;");
            db.execSQL("UPDATE course SET public_id = '14' WHERE _id = 14;");
            db.execSQL("UPDATE course SET public_id = '15' WHERE _id = 15;");
            db.execSQL("UPDATE course SET public_id = '16' WHERE _id = 16;");
            db.execSQL("UPDATE course SET public_id = '17' WHERE _id = 17;");
            db.execSQL("UPDATE course SET public_id = '18' WHERE _id = 18;");
            db.execSQL("UPDATE course SET public_id = '19' WHERE _id = 19;");
            db.execSQL("UPDATE course SET public_id = '20' WHERE _id = 20;");
            db.execSQL("UPDATE course SET public_id = '21' WHERE _id = 21;");
            db.execSQL("UPDATE course SET public_id = '22' WHERE _id = 22;");
            db.execSQL("UPDATE course SET public_id = '23' WHERE _id = 23;");
            db.execSQL("UPDATE course SET public_id = '24' WHERE _id = 24;");
            db.execSQL("UPDATE course SET public_id = '25' WHERE _id = 25;");
            db.execSQL("UPDATE course SET public_id = '26' WHERE _id = 26;");
            db.execSQL("UPDATE course SET public_id = '27' WHERE _id = 27;");
            db.execSQL("UPDATE course SET public_id = '28' WHERE _id = 28;");
            db.execSQL("UPDATE course SET public_id = '29' WHERE _id = 29;");
            db.execSQL("UPDATE course SET public_id = '30' WHERE _id = 30;");
            db.execSQL("UPDATE course SET public_id = '31' WHERE _id = 31;");
            db.execSQL("UPDATE course SET public_id = '32' WHERE _id = 32;");
            db.execSQL("UPDATE course SET public_id = '33' WHERE _id = 33;");
            db.execSQL("UPDATE course SET public_id = '34' WHERE _id = 34;");
            db.execSQL("UPDATE course SET public_id = '35' WHERE _id = 35;");
            db.execSQL("UPDATE course SET public_id = '36' WHERE _id = 36;");
            db.execSQL("UPDATE course SET public_id = '37' WHERE _id = 37;");
            db.execSQL("UPDATE course SET public_id = '38' WHERE _id = 38;");
            db.execSQL("UPDATE course SET public_id = '39' WHERE _id = 39;");
            db.execSQL("UPDATE course SET public_id = '40' WHERE _id = 40;");
            db.execSQL("UPDATE course SET public_id = '41' WHERE _id = 41;");

        }

        // withoutgroup defaults to 1, so every course present at upgrade time counts as ungrouped.
        // Step 7 turns that flag into coursesgroup_course rows and then drops the column along
        // with the old table. The two group tables use the same statements as onCreate.
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE course ADD withoutgroup INTEGER DEFAULT 1;");
            db.execSQL(COURSESGROUP_TABLE_CREATE);
            db.execSQL(COURSESGROUP_COURSE_TABLE_CREATE);
        }

        // The three tables are rebuilt by rename, create, copy and drop. This removes withoutgroup
        // from course and gives both link tables the column set of the current CREATE statements.
        if (oldVersion < 7) {
            db.execSQL("PRAGMA foreign_keys = off;");
            db.beginTransaction();
            // Renaming first frees each name for the fresh CREATE statements that follow.
            db.execSQL("ALTER TABLE course RENAME TO old_course_table;");
            db.execSQL("ALTER TABLE coursesgroup_course RENAME TO old_link_table;");
            db.execSQL("ALTER TABLE course_program RENAME TO old_programm_link_table;");


            db.execSQL(COURSE_TABLE_CREATE);
            db.execSQL(COURSESGROUP_COURSE_TABLE_CREATE);
            db.execSQL(COURSE_PROGRAM_CREATE);

            // withoutgroup is left out of the column list, so it disappears with old_course_table.
            // source stays NULL for the copied rows because the fresh course table gives it no
            // default.
            db.execSQL("INSERT INTO course (_id, title, categories_id, description, author_name, type, api_id,  public_id) SELECT _id, title, categories_id, description, author_name, type, api_id,  public_id from old_course_table;");
            // _id is not copied for either link table, so the copied links get new row ids. The
            // copied coursesgroup_course rows also take group_type 0 from the column default.
            db.execSQL("INSERT INTO coursesgroup_course (group_id, course_id, priority) SELECT group_id, course_id, priority from old_link_table;");
            db.execSQL("INSERT INTO course_program (course_id, program_id, priority) SELECT course_id, program_id, priority from old_programm_link_table;");


            // Курсы без группы вставляем в таблицу группа-курс с group_id = NULL, а priority = порядок следования вывода.
            int i = 0;
            // Example: if old courses 4, 9 and 12 have withoutgroup = 1 and the cursor returns
            // them in that order, they get link rows with priority 1, 2 and 3, because ++i raises
            // i before it is written. The query has no ORDER BY, so the cursor order is not fixed.
            // These rows take group_type 0 as well.
            Cursor cursor = db.rawQuery("SELECT _id FROM old_course_table WHERE withoutgroup = 1;", null);
            long course_id;
            while (cursor.moveToNext()) {
                course_id = cursor.getLong(0);
                db.execSQL("INSERT INTO coursesgroup_course (group_id, course_id, priority) VALUES ( NULL, " + course_id + ", " + ++i + ");");
            }
            cursor.close();

            // The old tables are dropped only after every copy and the cursor above have finished
            // reading from them. setTransactionSuccessful must come before endTransaction for the
            // rebuild to be kept.
            db.execSQL("DROP TABLE old_link_table");
            db.execSQL("DROP TABLE old_course_table");
            db.execSQL("DROP TABLE old_programm_link_table");
            db.setTransactionSuccessful();
            db.endTransaction();
            db.execSQL("PRAGMA foreign_keys = on;");
        }

        // Step 7 recreates both tables with source and group_type already in them, so only a
        // version 7 database still lacks the two columns.
        if (oldVersion == 7) {
            // ALTER TABLE ADD with a constant default also applies to rows already stored. Every
            // existing course therefore reads source 'manual', and every existing link reads
            // group_type 0.
            db.execSQL("ALTER TABLE course ADD source TEXT DEFAULT 'manual';");
            db.execSQL("ALTER TABLE coursesgroup_course ADD group_type INT DEFAULT 0;");
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLiteOpenHelper calls onConfigure before onCreate and onUpgrade. Foreign keys, and with
        // them the schema's ON DELETE CASCADE clauses, are therefore enforced on connections this
        // helper opens.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Reads every row of the categories table, in storage order, into Categories objects built
     * from _id and title. Returns an empty list when the table holds no rows.
     */
    public List<Categories> getAllCategories() {
        List<Categories> categorieses = new ArrayList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("categories", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    categorieses.add(new Categories(
                            cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("title"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        return categorieses;
    }

    /**
     * Lists every group with its id and title only; description, author and the two ids are not
     * read. Returns null instead of a list when the connection reports itself closed, so callers
     * must check for null as well as for an empty list.
     */
    public List<CoursesGroup> getAllCoursesGroup() {
        List<CoursesGroup> data = new ArrayList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query("coursesgroup", null, null, null, null, null, null);
            if (db.isOpen()) {
                if (cursor.moveToFirst()) {
                    do {
                        CoursesGroup coursesGroup = new CoursesGroup(
                                cursor.getInt(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("title")));
                        data.add(coursesGroup);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close();
            } else {
                return null;
            }
        }
        return data;
    }

    // Курсы без группы
    public List<Course> getNonGroupCourses() {
        // Joins each link row to its course and keeps links that have no group and group_type 1,
        // the code addWithoutCourseSign writes. Rows are ordered by the link's priority: for
        // example, links (course 9, priority 2) and (course 4, priority 1) give [course 4, course
        // 9]. A course with two such links appears twice.
        String requestSql = "SELECT " +
                DatabaseContract.Course.Columns.get_IdFullName() + ", " +
                DatabaseContract.Course.Columns.get_IdFullName() + ", " +
                DatabaseContract.Course.Columns.getAPI_IDFullName() + ", " +
                DatabaseContract.Course.Columns.getTITLEFullName() + ", " +
                DatabaseContract.Course.Columns.getAUTHOR_NAMEFullName() + ", " +
                DatabaseContract.Course.Columns.getTYPEFullName() + ", " +
                DatabaseContract.Course.Columns.getDESCRIPTIONFullName() + ", " +
                DatabaseContract.Course.Columns.getPUBLIC_IDFullName() +
                " FROM coursesgroup_course" +
                " INNER JOIN course" +
                " ON " + DatabaseContract.CoursesGroupCourse.Columns.getCourseIdFullName() + " = " +
                DatabaseContract.Course.Columns.get_IdFullName() +
                " WHERE " + DatabaseContract.CoursesGroupCourse.Columns.getGroupIdFullName() + " IS NULL" +
                " AND " + DatabaseContract.CoursesGroupCourse.Columns.getGroupTypeFullName() + " = 1" +
                " ORDER BY " + DatabaseContract.CoursesGroupCourse.Columns.getPriorityFullName();
        List<Course> course = new LinkedList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(requestSql, null);
            course.addAll(getCoursesFromCursor(cursor));
            cursor.close();
            db.close();
        }

        return course;
    }

    // Получить курсы авто распределения.
    public List<Course> getAutoCourses() {
        // Same join as getNonGroupCourses but for group_type 2, the code addSourceAutoCourseSign
        // writes. It returns the auto-distribution courses in link priority order.
        String requestSql = "SELECT " +
                DatabaseContract.Course.Columns.get_IdFullName() + ", " +
                DatabaseContract.Course.Columns.get_IdFullName() + ", " +
                DatabaseContract.Course.Columns.getAPI_IDFullName() + ", " +
                DatabaseContract.Course.Columns.getTITLEFullName() + ", " +
                DatabaseContract.Course.Columns.getAUTHOR_NAMEFullName() + ", " +
                DatabaseContract.Course.Columns.getTYPEFullName() + ", " +
                DatabaseContract.Course.Columns.getDESCRIPTIONFullName() + ", " +
                DatabaseContract.Course.Columns.getPUBLIC_IDFullName() +
                " FROM coursesgroup_course" +
                " INNER JOIN course" +
                " ON " + DatabaseContract.CoursesGroupCourse.Columns.getCourseIdFullName() + " = " +
                DatabaseContract.Course.Columns.get_IdFullName() +
                " WHERE " + DatabaseContract.CoursesGroupCourse.Columns.getGroupIdFullName() + " IS NULL" +
                " AND " + DatabaseContract.CoursesGroupCourse.Columns.getGroupTypeFullName() + " = 2" +
                " ORDER BY " + DatabaseContract.CoursesGroupCourse.Columns.getPriorityFullName();

        List<Course> course = new LinkedList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(requestSql, null);
            course.addAll(getCoursesFromCursor(cursor));
            cursor.close();
            db.close();
        }
        return course;
    }

    public List<Program> getProgramsForAutoCourses() {
        // Walks from each group_type 2 link to its course, then through course_program to the
        // program. Grouping by the program's columns returns a program shared by two auto courses
        // once. The select has no priority or duration column, so getProgramsFromCursor gives each
        // program priority -1 and leaves duration unset.
        String requestSql = "SELECT " +
                DatabaseContract.Program.Columns.get_IdFullName() + ", " +
                DatabaseContract.Program.Columns.getApiIdFullName() + ", " +
                DatabaseContract.Program.Columns.getTitleFullName() + ", " +
                DatabaseContract.Program.Columns.getDescriptionFullName() +
                " FROM coursesgroup_course" +
                " INNER JOIN course" +
                " ON " + DatabaseContract.CoursesGroupCourse.Columns.getCourseIdFullName() + " = " +
                DatabaseContract.Course.Columns.get_IdFullName() +
                " INNER JOIN course_program" +
                " ON " + DatabaseContract.CourseProgram.Columns.getCourseIdFullName() + " = " +
                DatabaseContract.Course.Columns.get_IdFullName() +
                " INNER JOIN program" +
                " ON " + DatabaseContract.CourseProgram.Columns.getProgramIdFullName() + " = " +
                DatabaseContract.Program.Columns.get_IdFullName() +
                " WHERE " + DatabaseContract.CoursesGroupCourse.Columns.getGroupIdFullName() + " IS NULL" +
                " AND " + DatabaseContract.CoursesGroupCourse.Columns.getGroupTypeFullName() + " = 2" +
                " GROUP BY " + DatabaseContract.Program.Columns.get_IdFullName() + ", " +
                DatabaseContract.Program.Columns.getApiIdFullName() + ", " +
                DatabaseContract.Program.Columns.getTitleFullName() + ", " +
                DatabaseContract.Program.Columns.getDescriptionFullName() +
                " ORDER BY " + DatabaseContract.CoursesGroupCourse.Columns.getPriorityFullName() + ", " +
                DatabaseContract.CourseProgram.Columns.getPRIORITYFullName();

        List<Program> program = new LinkedList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(requestSql, null);
            program.addAll(getProgramsFromCursor(cursor));
            cursor.close();
            db.close();
        }
        return program;
    }

    public List<Course> getCoursesFromGroup(long groupId) {
        // Returns the courses of one group in link priority order. groupId is compared with =, so
        // only links with that group match; ungrouped links have a NULL group_id and never match.
        String requestSql = "SELECT " +
                DatabaseContract.Course.Columns.get_IdFullName() + ", " +
                DatabaseContract.Course.Columns.get_IdFullName() + ", " +
                DatabaseContract.Course.Columns.getAPI_IDFullName() + ", " +
                DatabaseContract.Course.Columns.getTITLEFullName() + ", " +
                DatabaseContract.Course.Columns.getAUTHOR_NAMEFullName() + ", " +
                DatabaseContract.Course.Columns.getTYPEFullName() + ", " +
                DatabaseContract.Course.Columns.getDESCRIPTIONFullName() + ", " +
                DatabaseContract.Course.Columns.getPUBLIC_IDFullName() +
                " FROM coursesgroup_course" +
                " INNER JOIN course" +
                " ON " + DatabaseContract.CoursesGroupCourse.Columns.getCourseIdFullName() + " = " +
                DatabaseContract.Course.Columns.get_IdFullName() +
                " WHERE " + DatabaseContract.CoursesGroupCourse.Columns.getGroupIdFullName() + "=" + groupId +
                " ORDER BY " + DatabaseContract.CoursesGroupCourse.Columns.getPriorityFullName();
        List<Course> course = new LinkedList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(requestSql, null);
            course.addAll(getCoursesFromCursor(cursor));
            cursor.close();
            db.close();
        }

        return course;
    }

    public List<Course> getCoursesFromCategories(long categ_id) {
        // A negative categ_id means no filter and returns getAllCourses, ordered by api_id. Any
        // other value selects the courses of that category, with no ORDER BY.
        if (categ_id < 0) {return getAllCourses();}
        String where = "SELECT * FROM course WHERE categories_id=" + String.valueOf(categ_id);
        List<Course> course = new LinkedList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(where, null);
            course.addAll(getCoursesFromCursor(cursor));
            cursor.close();
            db.close();
        }

        return course;
    }

    public Course getCourseById(long id) {
        Course course = null;
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            // Builds a lighter Course than getCoursesFromCursor: only id, title and api_id are
            // read. Author, description, type and public_id keep whatever values the Course
            // constructor sets. Returns null when no course has this _id.
            Cursor cursor = db.rawQuery("SELECT _id, title, api_id FROM course WHERE _id=? ", new String[]{String.valueOf(id)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    course = new Course(cursor.getInt(0), cursor.getString(1));
                    course.setApiId(cursor.getLong(2));
                }
                cursor.close();
            }
            db.close();
        }

        return course;
    }

    public Course getCourseByApiId(long id) {
        Course course = null;
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            // Same lookup keyed on api_id. The unique index on api_id means at most one row can
            // match.
            Cursor cursor = db.rawQuery("SELECT _id, title, api_id FROM course WHERE api_id=? ", new String[]{String.valueOf(id)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    course = new Course(cursor.getInt(0), cursor.getString(1));
                    course.setApiId(cursor.getLong(2));
                }
                cursor.close();
            }
            db.close();
        }

        return course;
    }

    public List<Course> getAllCourses() {
        List<Course> courseList = new LinkedList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();

            // Every course, ordered by api_id. SQLite sorts NULLs first in ascending order, so
            // courses without an api_id lead the list.
            Cursor cursor = db.query("course", null, null, null, null, null, "api_id");

            courseList.addAll(getCoursesFromCursor(cursor));
            cursor.close();
            db.close();
        }

        return courseList;
    }

    /**
     * Возвращает число пользовательских курсов
     */
    public int getUserCoursesCount() {
        // COUNT(*) without GROUP BY yields exactly one row, so counts normally comes from the
        // query. The 0 start value stays only when no row is returned. The type code is
        // courseTypeToDatabase(USER), which is 0.
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            String columns = "COUNT(*)";
            String selection = "type=?";
            String[] selectionPrams = {String.valueOf(courseTypeToDatabase(Course.Type.USER))};
            Cursor cursor = db.query("course", new String[]{columns}, selection,
                    selectionPrams,
                    null,
                    null,
                    null);

            int counts = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    counts = cursor.getInt(0);
                }
                cursor.close();
            }
            db.close();
            return counts;
        }
    }

    public List<Course> getCoursesByType(Course.Type type) {
        // Filters by the stored code of type and orders by _id. A null type throws
        // NullPointerException from the switch in courseTypeToDatabase before the lock is taken.
        int typeCode = courseTypeToDatabase(type);
        List<Course> courseList = new LinkedList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query("course", null,
                    "type=?",
                    new String[]{String.valueOf(typeCode)},
                    null,
                    null,
                    "_id");

            courseList.addAll(getCoursesFromCursor(cursor));
            cursor.close();
            db.close();
        }

        return courseList;
    }

    /**
     * Служит для вывода всех уроков курса
     */
    public Cursor getProgramsByCourseCursor(long id) {
        // Unlike the list methods, this returns the cursor still open and does not close the
        // connection. The caller owns the cursor, must close it, and reads it after the lock is
        // released. Rows are ordered by course_program.priority, the only joined table with a
        // priority column. The WHERE on course_program.course_id drops programs without a link, so
        // the LEFT JOIN behaves like an inner one.
        synchronized (readWriteLock) {
            String query = "SELECT" +
                    "  program._id as _id," +
                    "  program.title as title," +
                    "  program.api_id as api_id," +
                    "  program.description as description" +
                    " FROM program" +
                    " LEFT JOIN course_program" +
                    " ON program._id" +
                    " = course_program.program_id" +
                    " WHERE course_program.course_id" +
                    " = ? ORDER BY priority ASC";

            SQLiteDatabase db = getReadableDatabase();
            return db.rawQuery(query, new String[]{String.valueOf(id)});
        }
    }

    public List<Program> getProgramsByCourse(long id) {
        List<Program> listProgram = new LinkedList<>();
        synchronized (readWriteLock) {
            // Same SQL as getProgramsByCourseCursor, mapped to a list. Example: course 5 links
            // programs A, B and C at priorities 2, 0 and 1, giving [B, C, A]. The select has no
            // priority column, so each Program gets priority -1.
            String query = "SELECT" +
                    "  program._id as _id," +
                    "  program.title as title," +
                    "  program.api_id as api_id," +
                    "  program.description as description" +
                    " FROM program " +
                    " LEFT JOIN course_program" +
                    " ON program._id" +
                    " = course_program.program_id" +
                    " WHERE course_program.course_id" +
                    " = ? ORDER BY priority ASC";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
            listProgram.addAll(getProgramsFromCursor(cursor));
            cursor.close();
            db.close();
        }

        return listProgram;
    }

    /**
     * Служит для вывода всех уроков курса с их продолжительностью
     */

    public List<Program> getProgramsWithTimeByCourse(long id) {
        List<Program> listProgram = new LinkedList<>();
        synchronized (readWriteLock) {
            // Adds each program's link priority and the sum of its content durations; for example,
            // content rows of 10 and 15 give 25. program_content is LEFT joined, so a program
            // without content still appears, with a NULL duration that getProgramsFromCursor
            // stores as null. The link priority is part of the grouping, so a program linked twice
            // to the course at different priorities yields two entries.
            String query = "SELECT " +
                    DatabaseContract.Program.Columns.get_IdFullName() + " as _id, " +
                    DatabaseContract.Program.Columns.getTitleFullName() + " as title, " +
                    DatabaseContract.Program.Columns.getApiIdFullName() + " as api_id, " +
                    DatabaseContract.Program.Columns.getDescriptionFullName() + " as description, " +
                    DatabaseContract.CourseProgram.Columns.getPRIORITYFullName() + " as priority, " +
                    "SUM(duration) as duration" +
                    " FROM program" +
                    " LEFT JOIN course_program" +
                    " ON " + DatabaseContract.Program.Columns.get_IdFullName() +
                    " = " + DatabaseContract.CourseProgram.Columns.getProgramIdFullName() +
                    " LEFT JOIN program_content" +
                    " ON " + DatabaseContract.Program.Columns.get_IdFullName() +
                    " = " + DatabaseContract.ProgramContent.Columns.get_PROGRAM_IDFullName() +
                    " WHERE " + DatabaseContract.CourseProgram.Columns.getCourseIdFullName() +
                    " = ? GROUP BY " + DatabaseContract.Program.Columns.get_IdFullName() + ", " +
                    DatabaseContract.Program.Columns.getTitleFullName() + ", " +
                    DatabaseContract.Program.Columns.getApiIdFullName() + ", " +
                    DatabaseContract.Program.Columns.getDescriptionFullName() + ", " +
                    DatabaseContract.CourseProgram.Columns.getPRIORITYFullName() +
                    " ORDER BY priority ASC";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
            listProgram.addAll(getProgramsFromCursor(cursor));
            cursor.close();
            db.close();
        }

        return listProgram;
    }

    /**
     * Служит для вывода всех уроков курсов автоматического распределения
     */
    public List<Program> getProgramsWithTimeForAutoCourse() {
        List<Program> listProgram = new LinkedList<>();
        synchronized (readWriteLock) {
            // The inner query sums content durations per program and per pair of priorities, over
            // group_type 2 links only; the inner joins drop programs that have no content. The
            // outer GROUP BY folds a program shared by several auto courses into one row, because
            // its sum is the same in each. Example: program P with content 10 and 20 in auto
            // courses at link priority 1 and 3 gives two inner rows of 30 and one outer row. The
            // outer select lacks priority, so every program gets priority -1.
            String query =
                    "SELECT " +
                            "_id, " +
                            "title, " +
                            "api_id, " +
                            "description, " +
                            "duration " +
                            "FROM (" +
                            "SELECT " +
                            DatabaseContract.Program.Columns.get_IdFullName() + " as _id, " +
                            DatabaseContract.Program.Columns.getTitleFullName() + " as title, " +
                            DatabaseContract.Program.Columns.getApiIdFullName() + " as api_id, " +
                            DatabaseContract.Program.Columns.getDescriptionFullName() + " as description, " +
                            DatabaseContract.CourseProgram.Columns.getPRIORITYFullName() + " as priority, " +
                            DatabaseContract.CoursesGroupCourse.Columns.getPriorityFullName() + " as CoursesPriority, " +
                            "SUM(duration) as duration" +
                            " FROM program" +
                            " INNER JOIN course_program" +
                            " ON " + DatabaseContract.Program.Columns.get_IdFullName() +
                            " = " + DatabaseContract.CourseProgram.Columns.getProgramIdFullName() +
                            " INNER JOIN program_content" +
                            " ON " + DatabaseContract.Program.Columns.get_IdFullName() +
                            " = " + DatabaseContract.ProgramContent.Columns.get_PROGRAM_IDFullName() +
                            " INNER JOIN coursesgroup_course" +
                            " ON " + DatabaseContract.CourseProgram.Columns.getCourseIdFullName() +
                            " = " + DatabaseContract.CoursesGroupCourse.Columns.getCourseIdFullName() +
                            " WHERE " + DatabaseContract.CoursesGroupCourse.Columns.getGroupIdFullName() + " IS NULL" +
                            " AND " + DatabaseContract.CoursesGroupCourse.Columns.getGroupTypeFullName() + " = 2" +
                            " GROUP BY " + DatabaseContract.Program.Columns.get_IdFullName() + ", " +
                            DatabaseContract.Program.Columns.getTitleFullName() + ", " +
                            DatabaseContract.Program.Columns.getApiIdFullName() + ", " +
                            DatabaseContract.Program.Columns.getDescriptionFullName() + ", " +
                            DatabaseContract.CourseProgram.Columns.getPRIORITYFullName() + ", " +
                            DatabaseContract.CoursesGroupCourse.Columns.getPriorityFullName() +
                            ") GROUP BY _id, title, api_id, description, duration" +
                            " ORDER BY CoursesPriority, priority ASC";
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            listProgram.addAll(getProgramsFromCursor(cursor));
            cursor.close();
            db.close();
        }

        return listProgram;
    }

    /**
     * Служит для вывода продолжительности программы
     */
    public int getTime(long id_program) {
        int time = -1;
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            // SUM without GROUP BY returns exactly one row even when the program has no content
            // rows, and that row's value is then NULL. The -1 start value therefore stays only if
            // moveToFirst fails.
            Cursor cursor = db.query("program_content", new String[]{"SUM(duration)"}, "program_id=?",
                    new String[]{String.valueOf(id_program)}, null, null, null);
            if (cursor.moveToFirst()) {
                time = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        }

        return time;
    }

    /**
     * Служит для вывода заголовка программы
     */
    public String getNameCure(long id_program) {
        String name = null;
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            // Returns the title of one program by _id, or null when no such program exists.
            Cursor cursor = db.query("program", new String[]{"title"}, "_id=?",
                    new String[]{String.valueOf(id_program)}, null, null, null);
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
            db.close();
        }
        return name;
    }

    /*
    Возвращает содержимое программы (курса)
     */
    public ProgramContent getProgramContent(long id) {
        ProgramContent programContent = null;
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            // Looks up one content row by its own _id, not by program_id. Returns null when the
            // row is absent.
            Cursor cursor = db.rawQuery("SELECT * FROM program_content WHERE _id=?",
                    new String[]{String.valueOf(id)});

            if (cursor.moveToFirst()) {
                programContent = new ProgramContent();
                programContent.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                programContent.setProgramId(cursor.getInt(cursor.getColumnIndex("program_id")));
                programContent.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));
                programContent.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
            }

            cursor.close();
            db.close();
        }

        return programContent;
    }

    public ProgramContent getProgramContent(SQLiteDatabase db, long id) {
        ProgramContent programContent = null;
        synchronized (readWriteLock) {
            // Same lookup on a connection the caller opened; the connection is not closed here, so
            // the caller may still be inside its own transaction.
            Cursor cursor = db.rawQuery("SELECT * FROM program_content WHERE _id=?",
                    new String[]{String.valueOf(id)});

            if (cursor.moveToFirst()) {
                programContent = new ProgramContent();
                programContent.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                programContent.setProgramId(cursor.getInt(cursor.getColumnIndex("program_id")));
                programContent.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));
                programContent.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
            }

            cursor.close();
        }
        return programContent;
    }

    /*
    Возвращает содержимое программы в полном списке
    */
    public List<ProgramContent> getProgramContents(long idProgram) {
        List<ProgramContent> programContentList = new ArrayList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            // Returns all content rows of one program, with no ORDER BY. The list is empty when
            // the program has none.
            Cursor cursor = db.rawQuery("SELECT * FROM program_content WHERE program_id=?",
                    new String[]{String.valueOf(idProgram)});
            if (cursor.moveToFirst()) {
                do {
                    ProgramContent programContent = new ProgramContent();
                    programContent.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    programContent.setProgramId(cursor.getInt(cursor.getColumnIndex("program_id")));
                    programContent.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));
                    programContent.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));

                    programContentList.add(programContent);

                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        return programContentList;
    }

    public int getDurationForAutoAssignedCourses() {
        int duration = 0;
        // Sums the durations of every content row reachable from a group_type 2 link. The joins
        // repeat a content row once per matching link, so a program with total duration 30 that
        // two auto courses share adds 60. The aggregate yields a single row, so the loop reads one
        // value.
        String query =
                "SELECT " +
                        "SUM(duration) as duration " +
                        "FROM program_content " +
                        "INNER JOIN course_program" +
                        " ON " + DatabaseContract.CourseProgram.Columns.getProgramIdFullName() +
                        "=" + DatabaseContract.ProgramContent.Columns.get_PROGRAM_IDFullName() + " " +
                        "INNER JOIN coursesgroup_course" +
                        " ON " + DatabaseContract.CoursesGroupCourse.Columns.getCourseIdFullName() +
                        "=" + DatabaseContract.CourseProgram.Columns.getCourseIdFullName() +
                        " WHERE " + DatabaseContract.CoursesGroupCourse.Columns.getGroupIdFullName() + " IS NULL" +
                        " AND " + DatabaseContract.CoursesGroupCourse.Columns.getGroupTypeFullName() + " = 2";
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    duration = cursor.getInt(cursor.getColumnIndex("duration"));
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }

        return duration;
    }

    public List<ProgramContent> getProgramContentsForAutoAssignedCourses() {
        List<ProgramContent> programContentList = new ArrayList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            // Returns one ProgramContent per content row and per matching auto link, ordered by
            // link priority; rows that share a priority come in no fixed order. A program shared
            // by two auto courses therefore appears twice. program_content._id is aliased to _id
            // so that the names match what the loop reads.
            String sqlQuery = "SELECT " +
                    "program_content._id AS _id, " +
                    DatabaseContract.ProgramContent.Columns.get_PROGRAM_IDFullName() + " AS program_id, " +
                    DatabaseContract.ProgramContent.Columns.getFREQUENCYFullName() + " AS frequency, " +
                    DatabaseContract.ProgramContent.Columns.getDURATIONFullName() + " AS duration " +
                    "FROM program_content " +
                    "INNER JOIN course_program " +
                    "ON " + DatabaseContract.CourseProgram.Columns.getProgramIdFullName() + "=" + DatabaseContract.ProgramContent.Columns.get_PROGRAM_IDFullName() + " " +
                    "INNER JOIN coursesgroup_course " +
                    "ON " + DatabaseContract.CoursesGroupCourse.Columns.getCourseIdFullName() + "=" + DatabaseContract.CourseProgram.Columns.getCourseIdFullName() + " " +
                    "WHERE " + DatabaseContract.CoursesGroupCourse.Columns.getGroupIdFullName() + " IS NULL" +
                    " AND " + DatabaseContract.CoursesGroupCourse.Columns.getGroupTypeFullName() + " = 2" +
                    " ORDER BY " + DatabaseContract.CoursesGroupCourse.Columns.getPriorityFullName() + " ASC";
            Cursor cursor = db.rawQuery(sqlQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    ProgramContent programContent = new ProgramContent();
                    programContent.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    programContent.setProgramId(cursor.getInt(cursor.getColumnIndex("program_id")));
                    programContent.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));
                    programContent.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));

                    programContentList.add(programContent);

                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }

        return programContentList;
    }

    public List<ProgramContent> getProgramContents(SQLiteDatabase db, long idProgram) {
        List<ProgramContent> programContentList = new ArrayList<>();
        synchronized (readWriteLock) {
            // Variant of getProgramContents that works on the caller's connection. The cursor is
            // closed here, but the connection is left open.
            Cursor cursor = db.rawQuery("SELECT * FROM program_content WHERE program_id=?",
                    new String[]{String.valueOf(idProgram)});
            if (cursor.moveToFirst()) {
                do {
                    ProgramContent programContent = new ProgramContent();
                    programContent.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    programContent.setProgramId(cursor.getInt(cursor.getColumnIndex("program_id")));
                    programContent.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));
                    programContent.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));

                    programContentList.add(programContent);

                } while (cursor.moveToNext());
            }
        }
        return programContentList;
    }

    /*
    * Возвращает все курсы которые имеют api id
    * */
    public List<Course> getApiCourses() {
        List<Course> courseList = new LinkedList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();

            // Returns courses that carry an api_id, in ascending api_id order; courses with a NULL
            // api_id are left out.
            Cursor cursor = db.query("course", null,
                    "api_id IS NOT NULL",
                    null,
                    null,
                    null,
                    "api_id ASC");

            courseList.addAll(getCoursesFromCursor(cursor));
            cursor.close();
            db.close();
        }

        return courseList;
    }

    public List<Course> getApiCourses(SQLiteDatabase readableDatabase) {
        List<Course> courseList = new LinkedList<>();
        synchronized (readWriteLock) {
            // Same query on a connection the caller passes in; the cursor is closed here, but the
            // connection is not.
            Cursor cursor = readableDatabase.query("course", null,
                    "api_id IS NOT NULL",
                    null,
                    null,
                    null,
                    "api_id ASC");
            courseList.addAll(getCoursesFromCursor(cursor));
            cursor.close();
        }

        return courseList;
    }

    private List<Course> getCoursesFromCursor(Cursor cursor) {
        // Iterates with moveToNext from the cursor's current position, so it expects a fresh
        // cursor positioned before the first row. A cursor already moved with moveToFirst would
        // skip its first row. Column positions are looked up once by name, so a query feeding this
        // method must return all seven columns under these names. A NULL api_id stays null rather
        // than becoming 0, and the type code goes through courseTypeFromDatabase.
        int _id = cursor.getColumnIndex("_id");
        int apiId = cursor.getColumnIndex("api_id");
        int title = cursor.getColumnIndex("title");
        int authorName = cursor.getColumnIndex("author_name");
        int type = cursor.getColumnIndex("type");
        int description = cursor.getColumnIndex("description");
        int publicId = cursor.getColumnIndex("public_id");

        List<Course> listCures = new LinkedList<>();
        while (cursor.moveToNext()) {
            long cureId = cursor.getLong(_id);
            Long cureApiId = !cursor.isNull(apiId) ? cursor.getLong(apiId) : null;
            String cureTitle = cursor.getString(title);
            String cureAuthorName = cursor.getString(authorName);
            String cureDescription = cursor.getString(description);
            Course.Type cureType = courseTypeFromDatabase(cursor.getInt(type));
            String curePublicId = cursor.getString(publicId);

            Course course = new Course();
            course.setId(cureId);
            course.setApiId(cureApiId);
            course.setTitle(cureTitle);
            course.setAuthorName(cureAuthorName);
            course.setDescription(cureDescription);
            course.setType(cureType);
            course.setPublicId(curePublicId);


            listCures.add(course);
        }

        return listCures;
    }

    //программы привязанные к выбранным курсам
    public List<Program> getAllProgramByManyCourses(long[] idCure) {
        List<Program> listProgram = new LinkedList<>();
        synchronized (readWriteLock) {
            // один параметр на каждый id курса
            int count = idCure != null ? idCure.length : 0;
            StringBuilder placeholders = new StringBuilder();
            String[] args = new String[count];
            for (int i = 0; i < count; i++) {
                if (i > 0) placeholders.append(",");
                placeholders.append("?");
                args[i] = String.valueOf(idCure[i]);
            }

            String query = "SELECT" +
                    "  program._id as _id," +
                    "  program.title as title," +
                    "  program.api_id as api_id," +
                    "  program.description as description" +
                    " FROM program " +
                    " LEFT JOIN course_program" +
                    " ON program._id" +
                    " = course_program.program_id" +
                    " WHERE course_program.course_id" +
                    " IN(" + placeholders + ") ORDER BY priority ASC";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, args);
            listProgram.addAll(getProgramsFromCursor(cursor));
            cursor.close();
            db.close();
        }

        return listProgram;
    }

    public List<Program> getProgramsFromCursor(Cursor cursor) {
        // Like getCoursesFromCursor, this reads from the current position with moveToNext, so the
        // cursor must be fresh. priority and duration are optional: when a query lacks them,
        // getColumnIndex gives -1, the program gets priority -1 and its duration is not set at
        // all. A NULL duration, as from a LEFT JOIN without content, is stored as null, and a NULL
        // api_id stays null.
        int _id = cursor.getColumnIndex("_id");
        int title = cursor.getColumnIndex("title");
        int description = cursor.getColumnIndex("description");
        int api_id = cursor.getColumnIndex("api_id");
        int priority = cursor.getColumnIndex("priority");
        int duration = cursor.getColumnIndex("duration");


        List<Program> listProgram = new LinkedList<>();
        while (cursor.moveToNext()) {
            long id = cursor.getLong(_id);
            String discription = cursor.getString(description);
            String tit = cursor.getString(title);
            Long idAPI = !cursor.isNull(api_id) ? cursor.getLong(api_id) : null;
            int sortValue = priority > 0 ? cursor.getInt(priority) : -1;
            Program program = new Program();
            program.setId(id);
            program.setApiId(idAPI);
            program.setDescription(discription);
            program.setTitle(tit);
            program.setPriority(sortValue);

            if (duration > 0) {
                Integer time = !cursor.isNull(duration) ? cursor.getInt(duration) : null;
                program.setDuration(time);
            }
            listProgram.add(program);

        }
        return listProgram;
    }

    private List<CourseProgram> getCourseProgramsFromCursor(Cursor cursor) {
        // Needs all four columns, as getCoursePrograms provides by selecting every column of
        // course_program.
        int _id = cursor.getColumnIndex("_id");
        int cureID = cursor.getColumnIndex("course_id");
        int programID = cursor.getColumnIndex("program_id");
        int priority = cursor.getColumnIndex("priority");

        List<CourseProgram> cProgram = new LinkedList<>();
        while (cursor.moveToNext()) {
            long id = cursor.getLong(_id);
            long cure_id = cursor.getLong(cureID);
            long programid = cursor.getLong(programID);
            int sortValue = cursor.getInt(priority);

            CourseProgram courseProgram = new CourseProgram();
            courseProgram.setId(id);
            courseProgram.setCourseId(cure_id);
            courseProgram.setProgramId(programid);
            courseProgram.setPriority(sortValue);

            cProgram.add(courseProgram);
        }
        return cProgram;
    }

    public List<Program> getApiPrograms(SQLiteDatabase readableDatabase) {
        // Runs on the caller's connection without taking the lock and leaves that connection open.
        // Programs without an api_id are skipped. The program table has no priority column, so
        // each program gets priority -1.
        Cursor cursor = readableDatabase.query("program", null, "api_id IS NOT NULL", null, null, null, null);
        List<Program> programList = getProgramsFromCursor(cursor);
        cursor.close();
        return programList;
    }

    public List<Course> getAllUserCourses() {
        List<Course> courses = new LinkedList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            // type = 0 is the code courseTypeToDatabase gives Course.Type.USER. This returns the
            // same rows as getCoursesByType(USER), but in storage order rather than by _id.
            Cursor cursor = db.rawQuery("SELECT * FROM course WHERE type = 0", null);

            courses.addAll(getCoursesFromCursor(cursor));
            cursor.close();
            db.close();
        }
        return courses;
    }

    public List<CourseProgram> getCoursePrograms(SQLiteDatabase readableDatabase) {
        // Returns every course/program link on the caller's connection without taking the lock.
        // The cursor is closed here, but the connection is left open.
        Cursor cursor = readableDatabase.query("course_program", null, null, null, null, null, null);
        List<CourseProgram> courseProgramList = getCourseProgramsFromCursor(cursor);
        cursor.close();
        return courseProgramList;
    }

    private int truncateTable(SQLiteDatabase db, String nameTable) {
        // Passing "1" as the where clause, rather than null, makes SQLiteDatabase.delete report
        // the number of deleted rows, which is logged and returned.
        int row = db.delete(nameTable, "1", null);
        Log.d(TAG, "Truncating table '" + nameTable + "', row affected: " + row);
        return row;
    }

    private long insertValues(SQLiteDatabase db, String nameTable, ContentValues values) {
        // db.insert returns the new row id, or -1 when the insert fails, for example on the unique
        // api_id index. The add methods store that value on the model object as it is.
        return db.insert(nameTable, null, values);
    }

    private long insertCourseValues(SQLiteDatabase db, ContentValues values) {
        return insertValues(db, "course", values);
    }

    private long insertCoursesGroupValues(SQLiteDatabase db, ContentValues values) {
        return insertValues(db, "coursesgroup", values);
    }

    private long insertCoursesGroupCourseValues(SQLiteDatabase db, ContentValues values) {
        return insertValues(db, "coursesgroup_course", values);
    }

    private long insertProgramValues(SQLiteDatabase db, ContentValues values) {
        return insertValues(db, "program", values);
    }

    private long insertCourseProgramValues(SQLiteDatabase db, ContentValues values) {
        return insertValues(db, "course_program", values);
    }

    private long insertProgramContentValues(SQLiteDatabase db, ContentValues values) {
        return insertValues(db, "program_content", values);
    }

    private int courseTypeToDatabase(Course.Type type) {
        // USER and any other constant map to 0; DEFINED maps to 1 and COMMON to 2. These codes
        // must match courseTypeFromDatabase and the literal type = 0 in getAllUserCourses. A null
        // type throws NullPointerException from the switch.
        switch (type) {
            case DEFINED: return 1;
            case COMMON: return 2;
            case USER:
            default: return 0;
        }
    }

    private Course.Type courseTypeFromDatabase(int type) {
        // This is the inverse of courseTypeToDatabase. Any code other than 1 or 2 reads as USER;
        // for example, a stored 5 comes back as USER and is written back as 0.
        switch (type) {
            case 1: return Course.Type.DEFINED;
            case 2: return Course.Type.COMMON;
            case 0:
            default: return Course.Type.USER;
        }
    }

    private ContentValues generateCourseValues(Course course) {
        // _id is left out, so an insert gets a new rowid and an update keeps the old one.
        // categories_id is also left out, so inserts take the column default 7 and updates never
        // change a course's category. A null api_id is stored as NULL, which the unique index
        // allows any number of times.
        ContentValues values = new ContentValues();
        values.put("api_id", course.getApiId());
        values.put("title", course.getTitle());
        values.put("author_name", course.getAuthorName());
        values.put("description", course.getDescription());
        values.put("type", courseTypeToDatabase(course.getType()));
        values.put("public_id", course.getPublicId());
        values.put("source", course.getSource());

        return values;
    }

    private ContentValues generateCoursesGroupValues(CoursesGroup group) {
        // _id is left out here as well, so SQLite assigns it on insert.
        ContentValues values = new ContentValues();
        values.put("api_id", group.getApiId());
        values.put("title", group.getTitle());
        values.put("author_name", group.getAuthorName());
        values.put("description", group.getDescription());
        values.put("public_id", group.getPublicId());

        return values;
    }

    private ContentValues generateCoursesGroupCourseValues(CoursesGroupCourse course) {
        // group_type is not written, so links added through addGroupCourseLinks get the default 0.
        // Such links match neither getNonGroupCourses (1) nor the auto queries (2); those codes
        // come only from addWithoutCourseSign and addSourceAutoCourseSign.
        ContentValues values = new ContentValues();
        values.put("course_id", course.getCourseId());

        if (course.getGroupId() == null) values.putNull("group_id");
        else values.put("group_id", course.getGroupId());

        values.put("priority", course.getPriority());

        return values;
    }

    private ContentValues generateProgramValues(Program program) {
        // _id is left out, so insert assigns it and updateProgram keeps the stored one.
        ContentValues values = new ContentValues();
        values.put("api_id", program.getApiId());
        values.put("title", program.getTitle());
        values.put("description", program.getDescription());

        return values;
    }

    private ContentValues generateProgramContentValues(ProgramContent programContent) {
        // program_id is written on updates too, so updateProgramContent can move a content row to
        // another program.
        ContentValues values = new ContentValues();
        values.put("duration", programContent.getDuration());
        values.put("frequency", programContent.getFrequency());
        values.put("program_id", programContent.getProgramId());

        return values;
    }

    private ContentValues generateCourseProgramValues(CourseProgram courseProgram) {
        ContentValues values = new ContentValues();
        values.put("course_id", courseProgram.getCourseId());
        values.put("program_id", courseProgram.getProgramId());
        values.put("priority", courseProgram.getPriority());

        return values;
    }

    private ContentValues generateAlarmValues(Alarm alarm) {
        // time is written through toString(), so getTime() must not return null. No _id is put, so
        // an insert gets a new id and an update keeps the row's id.
        ContentValues values = new ContentValues();
        values.put("status", alarm.getStatus());
        values.put("time", alarm.getTime().toString());

        return values;
    }

    /**
     * Добавить связь урока и курса
     */

    public long addCourseProgram(SQLiteDatabase db, CourseProgram courseProgram) {
        // Writes the new row id, or -1 on failure, back into courseProgram and returns it. The
        // caller's connection is neither locked nor closed here.
        ContentValues values = generateCourseProgramValues(courseProgram);

        long idNewCourseProgram = insertCourseProgramValues(db, values);
        courseProgram.setId(idNewCourseProgram);

        Log.d(TAG, "Inserted course program, id: " + String.valueOf(courseProgram.getId()));

        return courseProgram.getId();
    }

    public long addCourseProgram(CourseProgram courseProgram) {
        // Opens a writable connection under the lock and closes it after the insert; unlike the
        // overload above, it does not log.
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();

            long idNewCourseProgram = insertCourseProgramValues(db, generateCourseProgramValues(courseProgram));
            courseProgram.setId(idNewCourseProgram);

            db.close();
        }
        return courseProgram.getId();
    }

    // обновить связь по id между уроком и курсом
    public int updateCourseProgram(SQLiteDatabase db, CourseProgram courseProgram) {
        Log.d(TAG, "Updating course program, id: " + courseProgram.getId());

        // Matches on _id only and rewrites course_id, program_id and priority from courseProgram.
        // Returns the number of rows changed, which is 0 when the id is unknown.
        int row = db.update("course_program",
                generateCourseProgramValues(courseProgram),
                "_id=?",
                new String[]{String.valueOf(courseProgram.getId())});

        return row;
    }

    // удалить связь по course_id и program_id между уроком и курсом
    public long deleteCourseProgram(SQLiteDatabase db, CourseProgram courseProgram) {
        Log.d(TAG, "Deleting course program, course id: "+courseProgram.getCourseId()+", program id: "+courseProgram.getProgramId());
        // Deletes by the course_id/program_id pair rather than by _id, so every duplicate link of
        // that pair is removed at once. Returns the number of rows removed.
        return db.delete("course_program",
                "course_id=? AND program_id=?",
                new String[]{String.valueOf(courseProgram.getCourseId()),String.valueOf(courseProgram.getProgramId())});
    }

    public long deleteCourseProgram(CourseProgram courseProgram) {
        synchronized (readWriteLock) {
            // The result is returned from inside the synchronized block, after the connection is
            // closed.
            SQLiteDatabase db = getWritableDatabase();
            long result = deleteCourseProgram(db, courseProgram);
            db.close();
            return result;
        }
    }

    /**
     * Добавить новый элемент таблицы Program и возвращает его объект обновленным по _ID
     */

    public long addProgram(SQLiteDatabase db, Program program) {
        // Stores the new id, or -1 when the insert fails, in program and returns it.
        ContentValues values = generateProgramValues(program);

        long idNewProgram = insertProgramValues(db, values);
        program.setId(idNewProgram);

        Log.d(TAG, "Inserted program, id: " + String.valueOf(program.getId()));

        return program.getId();
    }

    public long addProgram(Program program) {
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            // The overload above sets the id on program, and this method then returns that id.
            addProgram(db, program);
            db.close();
        }

        return program.getId();
    }

    // обновить программу по id
    public int updateProgram(SQLiteDatabase db, Program program) {
        Log.d(TAG, "Updating program, id: " + program.getId());

        // Rewrites title, description and api_id of the row with program's _id. Returns 0 when no
        // row has that id.
        int row = db.update("program", generateProgramValues(program), "_id=?", new String[]{String.valueOf(program.getId())});

        return row;
    }

    // удаление программы по id
    public int deleteProgram(SQLiteDatabase db, Program program) {
        int deleteRow;
        Log.d(TAG, "Deleting program, id: " + program.getId());
        // Removes content rows, then links, then the program itself. The schema's foreign keys
        // cascade the same deletes; here they run explicitly first, and their counts go only to
        // the log. The return value counts only the program rows removed, 0 or 1 because _id is
        // the primary key.
        deleteRow = db.delete("program_content",
                "program_id=?",
                new String[]{String.valueOf(program.getId())});
        Log.d(TAG, "Removed " + deleteRow + " dependant content programs");
        deleteRow = db.delete("course_program",
                "program_id=?",
                new String[]{String.valueOf(program.getId())});
        Log.d(TAG, "Removed " + deleteRow + " dependant course programs");

        deleteRow = db.delete("program",
                "_id=?",
                new String[]{String.valueOf(program.getId())});

        return deleteRow;
    }

    public int deleteProgram(Program program) {
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            // Wraps deleteProgram(db, program) in its own writable connection under the lock.
            int deleteRow = deleteProgram(db, program);
            db.close();
            return deleteRow;
        }
    }

    /**
     * Добавить новый элемента таблицы Course и возвращает его объект обновленным по _ID
     */

    public long addCourse(SQLiteDatabase db, Course course) {
        ContentValues values = generateCourseValues(course);

        // The new course takes categories_id 7 from the column default, because
        // generateCourseValues does not set it. A duplicate non-null api_id makes the insert fail,
        // and the stored id becomes -1.
        long idNewCure = insertCourseValues(db, values);
        course.setId(idNewCure);

        Log.d(TAG, "Inserted course, id: " + String.valueOf(course.getId()));

        return course.getId();
    }

    public long addCourse(Course course) {
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            // The overload above sets the id on course, and this method then returns that id.
            addCourse(db, course);
            db.close();
        }

        return course.getId();
    }

    // обновить курс по id
    public int updateCourse(SQLiteDatabase db, Course course) {
        Log.d(TAG, "Updating course, id: " + course.getId());

        // Rewrites every column that generateCourseValues fills, source and api_id included, for
        // the row with course's _id. categories_id stays as stored.
        int row = db.update("course",
                generateCourseValues(course),
                "_id = ?",
                new String[]{String.valueOf(course.getId())});
        return row;
    }

    // удаление курса по id
    public int deleteCourse(SQLiteDatabase db, long courseId) {
        Log.d(TAG, "Deleting course, id: " + courseId);
        // Removes the course's program links, then the course. Its coursesgroup_course rows are
        // not deleted here; their foreign key declares ON DELETE CASCADE, and onConfigure switches
        // foreign keys on. Programs are kept even when no course links them any more. Returns the
        // course rows removed, 0 or 1.
        int row = db.delete("course_program",
                "course_id=?",
                new String[]{String.valueOf(courseId)});
        Log.d(TAG, "Removed " + row + " dependant course programs");

        row = db.delete("course",
                "_id=?",
                new String[]{String.valueOf(courseId)});
        return row;
    }

    public long deleteCourse(long courseId) {
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            // The int count from the overload is widened to long.
            long row = deleteCourse(db, courseId);
            db.close();

            return row;
        }
    }

    /*
    Обновить продолжительность урока и периодичность
     */
    public int updateProgramContent(ProgramContent programContent) {
        int row;
        Log.d(TAG, "Updating program content, id: " + programContent.getId());
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            // Matches by the content row's own _id and rewrites duration, frequency and
            // program_id.
            row = db.update("program_content", generateProgramContentValues(programContent),
                    "_id = ?",
                    new String[]{String.valueOf(programContent.getId())});
            db.close();
        }
        return row;
    }

    public int updateProgramContent(SQLiteDatabase db, ProgramContent programContent) {
        Log.d(TAG, "Updating program content, id: " + programContent.getId());
        // Synchronizes on the lock even though the connection belongs to the caller, who also
        // closes it.
        synchronized (readWriteLock) {
            return db.update("program_content", generateProgramContentValues(programContent),
                    "_id = ?",
                    new String[]{String.valueOf(programContent.getId())});
        }
    }

    //добавить продолжительность услуги и периодичность
    public long addProgramContent(SQLiteDatabase db, ProgramContent programContent) {
        // Stores the new id, or -1 when the insert fails, in programContent and returns it; the
        // caller's connection stays open.
        long idNewProgramContent = insertProgramContentValues(db, generateProgramContentValues(programContent));
        programContent.setId(idNewProgramContent);

        Log.d(TAG, "Inserted program content, id: " + programContent.getId());
        return programContent.getId();
    }

    public long addProgramContent(ProgramContent programContent) {
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            // The overload above sets the id on programContent, and this method then returns that
            // id.
            addProgramContent(db, programContent);
            db.close();
        }

        return programContent.getId();
    }

    // удалить содержимое программы по id
    public int deleteProgramContent(SQLiteDatabase db, ProgramContent programContent) {
        Log.d(TAG, "Deleting program content, id: " + programContent.getId());
        // Deletes a single content row by its _id and returns 0 or 1.
        int row = db.delete("program_content", "_id=?", new String[]{String.valueOf(programContent.getId())});
        return row;
    }

    public int deleteProgramContent(ProgramContent programContent) {
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            int result = deleteProgramContent(db, programContent);
            db.close();

            return result;
        }
    }

    // удаление всего контента по id программы
    public int deleteProgramContentsByProgramId(SQLiteDatabase db, Program program) {
        // Removes all content rows of the program on the caller's connection without taking the
        // lock. Returns how many rows were removed.
        int row = db.delete("program_content", "program_id=?", new String[]{String.valueOf(program.getId())});
        return row;
    }

    public List<Alarm> getAllAlarm() {
        List<Alarm> data = new ArrayList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM alarm", null);
            // status is read back as true for any stored value above 0. time is passed to setDate
            // as the stored text.
            if (cursor.moveToFirst()) {
                do {
                    Alarm alarm = new Alarm();
                    alarm.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    alarm.setDate(cursor.getString(cursor.getColumnIndex("time")));
                    alarm.setStatus(cursor.getInt(cursor.getColumnIndex("status")) > 0);

                    data.add(alarm);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        return data;
    }

    //обновить информацию об сигнале
    public int updateAlarm(Alarm alarm) {
        int row;
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            // Rewrites status and time for the row with alarm's _id. Returns 0 when no such alarm
            // exists.
            row = db.update("alarm",
                    generateAlarmValues(alarm),
                    "_id = ?",
                    new String[]{String.valueOf(alarm.getId())});
            db.close();
        }
        return row;
    }

    //удаление сигнала
    public int deleteAlarm(Alarm alarm) {
        int row;
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            // Deletes by alarm's _id and returns 0 or 1.
            row = db.delete("alarm",
                    "_id = ?",
                    new String[]{String.valueOf(alarm.getId())});
            db.close();
        }
        return row;
    }

    // получить данные сигнала по id
    public Alarm getAlarmForID(int idAlarm) {
        Alarm data = null;
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            // Uses the same column mapping as getAllAlarm, for one row.
            Cursor cursor = db.rawQuery("SELECT * FROM alarm WHERE _id=? ", new String[]{String.valueOf(idAlarm)});
            if (cursor != null) {
                // No row for the id leaves data null.
                if (cursor.moveToFirst()) {
                    data = new Alarm();
                    data.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    data.setDate(cursor.getString(cursor.getColumnIndex("time")));
                    data.setStatus(cursor.getInt(cursor.getColumnIndex("status")) > 0);
                }

                cursor.close();
            }
            db.close();
        }
        return data;
    }

    // получить названия всех курсов
    public List<String> getAllCoursesName() {
        List<String> courseList = new ArrayList<>();
        synchronized (readWriteLock) {
            // Opens a writable connection although it only reads. Titles come in storage order,
            // and _id is selected but never read.
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT _id, title FROM course", null);
            if (cursor.moveToFirst()) {
                do {
                    courseList.add(cursor.getString(cursor.getColumnIndex("title")));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }

        return courseList;
    }

    public List<Program> baseProgram() {
        List<Program> listProgram = new LinkedList<>();
        synchronized (readWriteLock) {
            // The inner join keeps only programs that some course links, and repeats a program
            // once per link; there is no ORDER BY. Priority is -1 and duration is unset, since the
            // select has neither column.
            String query = "SELECT" +
                    "  program._id as _id," +
                    "  program.title as title," +
                    "  program.api_id as api_id," +
                    "  program.description as description" +
                    " FROM program " +
                    " INNER JOIN course_program" +
                    " ON program._id" +
                    " = course_program.program_id";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            listProgram.addAll(getProgramsFromCursor(cursor));
            cursor.close();
            db.close();
        }
        return listProgram;
    }

    public Program getProgram(long idProgram) {
        List<Program> listProgram = new LinkedList<>();
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            // _id is the primary key, so the list holds zero or one program, and null is returned
            // when the id is unknown.
            Cursor cursor = db.query("program", null,
                    "_id=?",
                    new String[]{String.valueOf(idProgram)},
                    null,
                    null,
                    null,
                    null);

            listProgram.addAll(getProgramsFromCursor(cursor));
            cursor.close();
            db.close();
        }

        if (!listProgram.isEmpty()) return listProgram.get(0);
        else return null;
    }

    public void sortProgramContent(long idProgram) {
        synchronized (readWriteLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM program_content WHERE program_id=? "
                    , new String[]{String.valueOf(idProgram)});

            cursor.close();

            db.close();
        }
    }

    public List<String> baseProgramTitles() {
        List<String> listProgram = new ArrayList<>();
        synchronized (readWriteLock) {
            // Returns the titles of the same rows baseProgram returns, one per link, so a program
            // linked to three courses appears three times.
            String query = "SELECT" +
                    "  program._id as _id," +
                    "  program.title as title," +
                    "  program.api_id as api_id," +
                    "  program.description as description" +
                    " FROM program " +
                    " INNER JOIN course_program" +
                    " ON program._id" +
                    " = course_program.program_id";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            int colTitle = cursor.getColumnIndex("title");
            if (cursor.moveToFirst()) {
                do {
                    listProgram.add(cursor.getString(colTitle));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        return listProgram;
    }

    public void addAlarm(Alarm alarm) {
        synchronized (readWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            // The insert's row id is neither returned nor stored on alarm. A caller that needs the
            // id must read it back, for example through getAllAlarm.
            db.insert("alarm", null, generateAlarmValues(alarm));

            db.close();
        }
    }

    public void removeAllCoursesGroups(SQLiteDatabase db) {
        // Deletes every link first, including the ungrouped rows with a NULL group_id that no
        // cascade from coursesgroup would reach, so the group_type 1 and 2 marks go too. Neither a
        // lock nor a transaction is taken; the caller's connection decides.
        db.delete("coursesgroup_course", null, null);
        db.delete("coursesgroup", null, null);
    }

    public Long addCoursesGroup(SQLiteDatabase db, CoursesGroup cg) {
        ContentValues values = generateCoursesGroupValues(cg);

        // generateCoursesGroupValues leaves out _id, so SQLite assigns it. The new id, or -1 on
        // failure, is stored on cg and returned boxed.
        long newRowId = insertCoursesGroupValues(db, values);
        cg.setId(newRowId);

        return cg.getId();
    }

    public Long addGroupCourseLinks(SQLiteDatabase db, CoursesGroupCourse cgc) {
        ContentValues values = generateCoursesGroupCourseValues(cgc);

        // Links added here take group_type 0 from the column default. The id, or -1 on failure, is
        // stored on cgc.
        long newRowId = insertCoursesGroupCourseValues(db, values);
        cgc.setId(newRowId);

        return cgc.getId();
    }

    // Курс без группы
    public void addWithoutCourseSign(SQLiteDatabase db, long courseId, int priority) {
        // group_type 1 with a NULL group_id is the mark that getNonGroupCourses looks for, and it
        // orders courses by priority. courseId and priority are appended to the SQL as numbers.
        db.execSQL("INSERT INTO coursesgroup_course (" +
                "group_id, " +
                "course_id, " +
                "priority, " +
                "group_type) VALUES ( NULL, " +
                courseId + ", " + priority + ", 1);");
    }

    /**
     * Присваиваем курс автоматическому алгоритму
     */
    public void addSourceAutoCourseSign(SQLiteDatabase db, long courseId, int priority) {
        // group_type 2 with a NULL group_id is the mark read by getAutoCourses,
        // getProgramsForAutoCourses, getProgramsWithTimeForAutoCourse and both auto-assigned
        // content queries.
        db.execSQL("INSERT INTO coursesgroup_course (" +
                "group_id, " +
                "course_id, " +
                "priority, " +
                "group_type) VALUES ( NULL, " +
                courseId + ", " + priority + ", 2);");
    }
}
