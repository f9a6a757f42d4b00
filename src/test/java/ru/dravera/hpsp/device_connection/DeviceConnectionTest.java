/*
 * Tests course uploads end to end through MainActivity under Robolectric. Each test stores a
 * course, chooses a connection type and opens the play list for the course so the device picker
 * appears, then has a shadow device found and picked. Classic and dock-station tests read what the
 * app wrote into the shadow RFCOMM socket, and the dock test writes the station's reply back
 * through the socket's input feeder. Wristband tests go through the Wristband class, which records
 * each GATT write and answers it. Most tests then idle the main looper through waitFor until the
 * progress dialog shows the success or failure message.
 */
package ru.dravera.hpsp.device_connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.EXAMPLE_COURSE;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.addCourse;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.app;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.bindableUartService;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.bluetoothReady;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.deviceList;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.pick;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.shownPicker;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.startMainActivity;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.waitFor;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.TypeEnum;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Alarm;
import ru.dravera.hpsp.fragment.SelectBtDevicesFragment;

/**
 * A course written to a classic device, to the dock station and to the BLE wristband,
 * with the progress dialog; and the wristband's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
    /**
     * Id of the course that is uploaded; setUp stores the five-record example, and a test may
     * replace it before it opens the play list.
     */
    private long courseId;

    @Before
    public void setUp() {
        // Runs before any activity starts, so the app already finds Bluetooth enabled and its
        // permissions granted.
        bluetoothReady();
        courseId = addCourse(EXAMPLE_COURSE);
    }

    @Test
    public void classicDeviceGetsTheCourseAsText() throws IOException {
        MainActivity main = startMainActivity();
        main.setDeviceConnectionType(DeviceConnectionType.bluetooth);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
        // Taken before the transfer starts, so the test holds the socket whose output sink
        // receives the app's bytes.
        ShadowBluetoothSocket socket = socketOf(device);

        // Opening the play list for the course brings up the device picker that findClassic looks
        // for.
        main.changeActivity(TypeEnum.PLAY_LIST, courseId, 1);
        findClassic(main, device);

        // Each record is sent as frequency, a space and duration; records are joined by ';', ':'
        // starts the alarm list and '.' ends the text. With no alarms stored, ':' is followed
        // directly by '.'.
        assertEquals("100000 60;100001 61;100002 62;100003 63;100004 64:.",
                new String(readAll(socket.getOutputStreamSink()), "US-ASCII"));
        // The latest dialog is the transfer's progress dialog; its message is polled because the
        // result comes after the socket work.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("the transfer result", () -> app().getString(R.string.data_transfer_succeeded)
                .equals(messageOf(dialog)), 5000);
        // Checked only after the result message has appeared, since the two are expected together.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void classicDeviceGetsEachEnabledAlarmAsTheTimeUntilIt() throws IOException {
        TimeZone zone = TimeZone.getDefault();
        // Pins the default zone for this test; finally restores it even when an assertion fails,
        // so later tests see the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            // An hour ago (so tomorrow), in an hour, and a disabled one last.
            long now = System.currentTimeMillis();
            // The format keeps whole seconds only, so each alarm can be up to a second earlier
            // than the instant it was made from.
            SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
            DatabaseHandler db = new DatabaseHandler(app());
            // An alarm one hour in the past has already gone by today, so the time until it is 24
            // h minus 1 h, about 23 h.
            db.addAlarm(new Alarm(Time.valueOf(clock.format(new Date(now - 3_600_000L))), true));
            db.addAlarm(new Alarm(Time.valueOf(clock.format(new Date(now + 3_600_000L))), true));
            // Disabled, so it must not appear in the text even though it is due right now.
            db.addAlarm(new Alarm(Time.valueOf(clock.format(new Date(now))), false));
            MainActivity main = startMainActivity();
            main.setDeviceConnectionType(DeviceConnectionType.bluetooth);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:06");
            ShadowBluetoothSocket socket = socketOf(device);

            main.changeActivity(TypeEnum.PLAY_LIST, courseId, 1);
            findClassic(main, device);

            String text = new String(readAll(socket.getOutputStreamSink()), "US-ASCII");
            // Takes what lies between ':' and the final '.', e.g. ':82800000,3600000.' gives two
            // entries. The -1 limit keeps empty trailing pieces, so a trailing comma would change
            // the count.
            String[] alarms = text.substring(text.indexOf(':') + 1, text.length() - 1).split(",", -1);
            // Only the two enabled alarms, in the order they were added; the whole text is the
            // failure message.
            assertEquals(text, 2, alarms.length);
            // One minute of tolerance covers the dropped milliseconds and the test's own running
            // time; 23 h is 82,800,000 ms.
            assertEquals(23 * 3_600_000L, Long.parseLong(alarms[0]), 60_000L);
            assertEquals(3_600_000L, Long.parseLong(alarms[1]), 60_000L);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dockStationGetsBlocksAndIsWaitedFor() throws Exception {
        MainActivity main = startMainActivity();
        main.setDeviceConnectionType(DeviceConnectionType.bluetooth_dock_station);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:02");
        ShadowBluetoothSocket socket = socketOf(device);

        main.changeActivity(TypeEnum.PLAY_LIST, courseId, 1);
        findClassic(main, device);

        // The first block is a 2-byte block number 0000 and five 6-byte records, each a 4-byte
        // frequency and a 2-byte duration. For example, 100000 is 000186a0 and 60 is 003c, so the
        // block is 2 + 5 * 6 = 32 bytes.
        InputStream sent = socket.getOutputStreamSink();
        // A full block of five records; the station must answer before anything else comes.
        assertEquals("0000" + "000186a0003c000186a1003d000186a2003e000186a3003f000186a40040",
                Wristband.hex(readExactly(sent, 32)));
        // Nothing else has been sent yet: the app is held until the station answers.
        assertEquals(0, sent.available());
        OutputStream replies = socket.getInputStreamFeeder();
        // The reply repeats block number 0 as two bytes, which lets the app go on to the next
        // block.
        replies.write(new byte[]{0, 0});
        replies.flush();
        // The end marker in a block of its own, not waited for.
        assertEquals("0001ffffffffffff", Wristband.hex(readAll(sent)));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("the transfer result", () -> app().getString(R.string.data_transfer_succeeded)
                .equals(messageOf(dialog)), 5000);
    }

    @Test
    public void silentDockStationFailsTheTransfer() throws Exception {
        MainActivity main = startMainActivity();
        main.setDeviceConnectionType(DeviceConnectionType.bluetooth_dock_station);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:07");
        // The socket is prepared, but nothing is ever written to its input feeder, so the station
        // never replies.
        socketOf(device);

        main.changeActivity(TypeEnum.PLAY_LIST, courseId, 1);
        findClassic(main, device);

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // This limit is longer than in the other tests, since this result can only come after the
        // app's wait for a reply runs out.
        waitFor("the transfer result", () -> app().getString(R.string.data_transfer_failed)
                .equals(messageOf(dialog)), 10000);
    }

    @Test
    public void wristbandGetsNumberedPacketsEachAcknowledged() {
        // Each test uses its own address and name, so each shadow device and its connection
        // interceptor stay separate.
        Wristband wristband = new Wristband("00:11:22:33:44:03", "HPSP-01");
        MainActivity main = startLeWrite(wristband);

        // main.dialog may still be null when polling begins, so it is tested before its message is
        // read.
        waitFor("the transfer result", () -> main.dialog != null && app().getString(R.string.data_transfer_succeeded)
                .equals(messageOf(main.dialog)), 5000);
        // Three packets, numbered 0000, 0001 and 0002. Each is a 2-byte number plus up to three
        // 6-byte entries, so at most 20 bytes.
        List<byte[]> packets = wristband.getCourseWrites();
        assertEquals(3, packets.size());
        // The first packet opens with an all-zero 6-byte entry before two records. So the five
        // records split 2 + 3, and the end marker gets a packet of its own.
        assertEquals("0000" + "000000000000" + "000186a0003c" + "000186a1003d", Wristband.hex(packets.get(0)));
        assertEquals("0001" + "000186a2003e" + "000186a3003f" + "000186a40040", Wristband.hex(packets.get(1)));
        assertEquals("0002" + "ffffffffffff", Wristband.hex(packets.get(2)));
        assertEquals(app().getString(R.string.data_transfer_to_device), shadowOf(main.dialog).getTitle());
        assertTrue(main.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // After a successful upload the shadow reports the app's GATT connection closed.
        assertTrue(shadowOf(wristband.getGatt()).isClosed());
    }

    @Test
    public void wrongAcknowledgementStopsTheUpload() {
        Wristband wristband = new Wristband("00:11:22:33:44:04", "HPSP-02");
        // Every reply is one higher than the packet number, so the reply to packet 0 reads 1.
        wristband.acknowledgementShift = 1;
        MainActivity main = startLeWrite(wristband);

        waitFor("the transfer result", () -> main.dialog != null && app().getString(R.string.data_transfer_failed)
                .equals(messageOf(main.dialog)), 5000);
        // Only packet 0 went out: the wrong reply stops the upload before packet 1 and still
        // closes the connection.
        assertEquals(1, wristband.getCourseWrites().size());
        assertTrue(shadowOf(wristband.getGatt()).isClosed());
    }

    @Test
    public void noAcknowledgementTimesOut() {
        Wristband wristband = new Wristband("00:11:22:33:44:05", "HPSP-03");
        wristband.acknowledges = false;
        MainActivity main = startLeWrite(wristband);

        waitFor("the transfer result", () -> main.dialog != null && app().getString(R.string.data_transfer_failed)
                .equals(messageOf(main.dialog)), 8000);
        // Packet 0 is the only write. Without a reply the next packet is never sent, and the 8 s
        // limit leaves room for the app's wait to run out.
        assertEquals(1, wristband.getCourseWrites().size());
    }

    @Test
    public void emptyCourseEndsTheWristbandUploadAtOnce() {
        // Replaces the course stored in setUp with one that has no records.
        courseId = addCourse(new int[0][]);
        Wristband wristband = new Wristband("00:11:22:33:44:08", "HPSP-04");
        MainActivity main = startLeWrite(wristband);

        waitFor("the transfer result", () -> main.dialog != null && app().getString(R.string.data_transfer_succeeded)
                .equals(messageOf(main.dialog)), 5000);
        // For an empty course not even an end-marker packet is written.
        assertTrue(wristband.getCourseWrites().isEmpty());
    }

    private MainActivity startLeWrite(Wristband wristband) {
        // Makes UartService bindable before the activity starts, so a bind made during start-up
        // reaches it.
        bindableUartService();
        MainActivity main = startMainActivity();
        main.setDeviceConnectionType(DeviceConnectionType.bluetooth_le);
        main.changeActivity(TypeEnum.PLAY_LIST, courseId, 1);
        DeviceTestSupport.pickByLeScan(main, wristband.device);
        return main;
    }

    /** Classic discovery finds the device and the user picks it. */
    private static void findClassic(MainActivity main, BluetoothDevice device) {
        SelectBtDevicesFragment picker = shownPicker(main);
        assertNotNull("device picker shown", picker);
        // The discovery start and then the found device are broadcast, and idle delivers both. So
        // the picker lists exactly this one device before position 0 is picked.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        DeviceTestSupport.idle();
        assertEquals(1, deviceList(picker).getAdapter().getCount());
        pick(picker, 0);
    }

    /** The one socket the shadows hand out for the device. */
    private static ShadowBluetoothSocket socketOf(BluetoothDevice device) throws IOException {
        // Created with the app's own service UUID, which is the socket the app later connects
        // with.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString(app().getString(R.string.sps_uuid)));
        return Shadow.extract(socket);
    }

    private static CharSequence messageOf(ProgressDialog dialog) {
        // The message is read from the dialog's shadow; toString makes it a String so equals
        // compares text.
        return ((ShadowProgressDialog) Shadow.extract(dialog)).getMessage().toString();
    }

    private static byte[] readExactly(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        int read = 0;
        // read may return fewer bytes than asked for, so the loop asks for the rest until count
        // bytes are in. A -1 before then fails with the count read so far.
        while (read < count) {
            int n = in.read(bytes, read, count - read);
            if (n < 0)
                throw new IOException("stream ended after " + read + " bytes");
            read += n;
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        // Returns only when read reports the end of the stream, so it waits until the sending side
        // has finished.
        while ((n = in.read(buffer)) != -1)
            all.write(buffer, 0, n);
        return all.toByteArray();
    }
}
