/*
 * Common ground for the Bluetooth connections: it holds the target device and a DatabaseHandler,
 * and builds the list of program contents to send. writeCourses() checks for a device first.
 * Without one it asks the listener for a device, tagged WRITE_COURSES, and stops. Passing a device
 * back through setBtDevice(device, WRITE_COURSES) runs the write again.
 */
package ru.dravera.hpsp.device_connection;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.dravera.hpsp.TypeEnum;

import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.model.ProgramContent;

public abstract class DeviceConnectionBluetoothBase extends DeviceConnection {
    public static final String GET_FIRMWARE_VERSION = "get_firmware_version";
    public static final String GET_DATA = "get_data";
    public static final String WRITE_COURSES = "write_courses";
    public static final String UPLOAD_FIRMWARE = "upload_firmware";
    private BluetoothDevice btDevice;
    private DatabaseHandler databaseHandler;

    /**
     * Needs the activity already set, which createDeviceConnection guarantees.
     */
    public void init() {
        super.init();
        this.databaseHandler = new DatabaseHandler(this.getContext());
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    public void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }
    /**
     * Only WRITE_COURSES triggers an action; any other operation string just stores the device.
     */
    public void setBtDevice(BluetoothDevice btDevice, String operationType) {
        this.btDevice = btDevice;
        if (operationType.equals(WRITE_COURSES))
            writeCourses();
    }

    public DatabaseHandler getDatabaseHandler() {
        return databaseHandler;
    }

    public void setDatabaseHandler(DatabaseHandler databaseHandler) {
        this.databaseHandler = databaseHandler;
    }
    public void writeCourses() {
        if (getBtDevice() == null)	{
            if (listener != null)
                listener.needBTDevice(WRITE_COURSES);
            return;
        }
        super.writeCourses();
    }

    /**
     * The program contents to write for the current type and id, shared by the classic, dock
     * station and wristband connections.
     */
    protected List<ProgramContent> getContentsToWrite() {
        // PLAY_LIST loads one course's programs. PLAY_LIST_FULL loads a single program. Any other
        // type treats the id as a category and loads the programs of all its courses.
        List<ProgramContent> listContent = new ArrayList<>();
        List<Program> listProgram = new ArrayList<>();
        if (this.getTypeEnum() == TypeEnum.PLAY_LIST) {
            if (this.getmId() == -1) {
                listProgram = this.getDatabaseHandler().getProgramsWithTimeForAutoCourse();
                int time = 0;
                for (Program p : listProgram) {
                    time += p.getDuration();
                }
                // the automatic course is scaled down to fit into 5400 seconds
                if (time > 5400)
                    this.setCoef(5400.0 / time);
            } else {
                listProgram = this.getDatabaseHandler().getProgramsByCourse(this.getmId());
            }
        }
        else if (this.getTypeEnum() == TypeEnum.PLAY_LIST_FULL) {
            listProgram.add(this.getDatabaseHandler().getProgram(this.getmId()));
        }
        else {
            List<Course> listCourse = this.getDatabaseHandler().getCoursesFromCategories(this.getmId());
            long[] courseIds = new long[listCourse.size()];
            Iterator<Course> i = listCourse.iterator();
            // Copies the course ids into a plain array in list order for the multi-course query.
            for (int a = 0; a< listCourse.size(); a++)	{
                courseIds[a] = i.next().getId();
            }
            listProgram.addAll(this.getDatabaseHandler().getAllProgramByManyCourses(courseIds));
        }

        for (Program p:listProgram) {
            listContent.addAll(this.getDatabaseHandler().getProgramContents(p.getId()));
        }

        // Every content duration is scaled and rounded. At 0.75, a 600-second item becomes 450.
        // Any coefficient set from outside applies here too.
        if (this.getCoef() != 1.0) {
            for (ProgramContent pc : listContent)
                pc.setDuration((int) Math.round(pc.getDuration() * this.getCoef()));
        }
        return listContent;
    }
}
