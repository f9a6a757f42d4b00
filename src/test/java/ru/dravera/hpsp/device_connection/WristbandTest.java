/*
 * Drives the wristband flows end to end under Robolectric. A flow test starts MainActivity,
 * switches it to the BLE connection type, opens a drawer entry and picks the simulated Wristband
 * from the BLE scan. It then checks what reached the test course server or the wristband's
 * firmware characteristic. The readings tests feed 16-byte little-endian records into the
 * wristband and read back the posted research data, and the firmware tests rebuild the payload
 * from the packets the wristband recorded. Two tests route the app through a local HTTP proxy,
 * named by the hpsp.api.url system property, that corrupts or stalls the firmware file, and two
 * drive the LE tasks directly over anonymous UartService objects with no activity.
 */
package ru.dravera.hpsp.device_connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.app;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.bindableUartService;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.bluetoothReady;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.clickDrawer;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.startMainActivity;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.waitFor;


import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import ru.dravera.hpsp.CourseServerRule;
import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.bluetooth.UartService;
import ru.dravera.hpsp.device_connection.le_tasks.GetHeartrateDataTask;
import ru.dravera.hpsp.device_connection.le_tasks.LETask;
import ru.dravera.hpsp.device_connection.le_tasks.LETaskCallback;
import ru.dravera.hpsp.device_connection.le_tasks.NewUploadFirmwareTask;
import ru.dravera.hpsp.device_connection.le_tasks.SyncDateTimeTask;
import ru.dravera.hpsp.stub.CourseServer;

/**
 * The wristband's pulse and oximetry readings posted to the course server
 * stand-in, and a firmware file from the stand-in written to the wristband.
 */
@RunWith(RobolectricTestRunner.class)
public class WristbandTest {
    /**
     * Drawer positions handed to clickDrawer for the send-data and firmware-upload entries; they
     * have to follow the drawer's item order.
     */
    private static final int DRAWER_SEND_DATA = 4;
    private static final int DRAWER_UPLOAD_FIRMWARE = 7;

    /**
     * Gives each test the course server; setUp takes it through server() and signs the app in
     * through signIn.
     */
    @Rule
    public final CourseServerRule courseServer = new CourseServerRule();
    private CourseServer server;
    /**
     * Simulated device with a fixed address and the HPSP-10 name. Each test sets its heart-rate
     * data or firmware version before the activity starts, and reads back its GATT connection and
     * the firmware packets written to it.
     */
    private Wristband wristband;

    @Before
    public void setUp() throws IOException {
        // Both are prepared before any activity starts, so the connection flow finds an enabled
        // adapter and a UART service it can bind.
        bluetoothReady();
        bindableUartService();
        server = courseServer.server();
        // Signing in as tester is what makes the posted readings carry that user name, checked in
        // readingsArePostedToTheServer.
        courseServer.signIn(DeviceTestSupport.app(), "tester");
        wristband = new Wristband("00:11:22:33:55:01", "HPSP-10");
    }

    @Test
    public void readingsArePostedToTheServer() {
        // Newest first on the device; the middle record was never measured.
        wristband.setHeartRateData(records(
                record(80f, 98f, 4_000L),
                record(Float.NaN, Float.NaN, 3_000L),
                record(72.5f, 96.5f, 1_000L)));
        // Taken before the flow starts, so the newest reading's date can be bounded between this
        // moment and the moment of the check.
        long before = System.currentTimeMillis();
        MainActivity main = startWith(DRAWER_SEND_DATA);

        // Three records go in but two readings are expected, because the NaN record is left out.
        waitFor("two readings on the server", () -> server.getResearchData().size() == 2, 10000);
        // Posted oldest first, the reverse of the device order: index 0 is the record taken at
        // 1000 ms and index 1 the one taken at 4000 ms.
        List<CourseServer.ResearchReading> readings = server.getResearchData();
        assertEquals("tester", readings.get(0).getUser());
        assertEquals("72.5", readings.get(0).getPulse());
        assertEquals("96.5", readings.get(0).getOximetry());
        assertEquals("80.0", readings.get(1).getPulse());
        assertEquals("98.0", readings.get(1).getOximetry());
        // The newest reading is dated now, the others keep their distance to it.
        long newest = Long.parseLong(readings.get(1).getResearchDate());
        assertTrue(newest >= before && newest <= System.currentTimeMillis());
        // On the device the oldest record is 3000 ms older than the newest (4000 minus 1000), so
        // its posted date is the newest date minus 3000.
        assertEquals(newest - 3_000L, Long.parseLong(readings.get(0).getResearchDate()));
        // The toast and the dialog message are two separate signs of success, and both are
        // checked.
        waitFor("the toast", () -> app().getString(R.string.bt_data_sended).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(app().getString(R.string.data_transfer_succeeded), shadowOf(main.dialog).getMessage().toString());
    }

    @Test
    public void emptyReadingIsAnErrorAndPostsNothing() {
        // An empty byte array means no record at all, which the flow has to treat as an error
        // rather than as zero readings.
        wristband.setHeartRateData(new byte[0]);
        MainActivity main = startWith(DRAWER_SEND_DATA);

        waitFor("the error toast", () -> app().getString(R.string.get_bt_data_error)
                .equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(app().getString(R.string.data_transfer_failed), shadowOf(main.dialog).getMessage().toString());
        assertTrue(server.getResearchData().isEmpty());
        // The GATT connection ends up closed on the failed path as well.
        assertTrue(shadowOf(wristband.getGatt()).isClosed());
    }

    @Test
    public void firmwareFromTheServerReachesTheWristbandWhole() {
        // The version reply lists the model, the version and 64; the third element is the MTU that
        // caps each data write at 61 bytes further down.
        wristband.setFirmwareVersion("[\"HPSP-10\",\"2.2.0\",64]");
        MainActivity main = startWith(DRAWER_UPLOAD_FIRMWARE);

        waitFor("the upload result", () -> app().getString(R.string.data_transfer_succeeded)
                .equals(String.valueOf(shadowOf(main.dialog).getMessage())), 15000);
        // The firmware as the server serves it, the reference every packet check below is compared
        // with.
        byte[] firmware = server.getData().getFirmware().getBytes();
        List<byte[]> packets = wristband.getFirmwareWrites();

        // The header packet holds four big-endian ints: index 0, the file length, the CRC32 of the
        // whole file, and the CRC32 of its own bytes 4 to 11, that is the length and the file CRC.
        ByteBuffer header = ByteBuffer.wrap(packets.get(0));
        assertEquals(16, packets.get(0).length);
        assertEquals(0, header.getInt());
        assertEquals(firmware.length, header.getInt());
        assertEquals((int) crc32(firmware, 0, firmware.length), header.getInt());
        assertEquals((int) crc32(packets.get(0), 4, 8), header.getInt());

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // Data packets run from index 1 to the one before last. Each holds a big-endian sequence
        // number equal to its index, then its payload, then a CRC32 of that payload in the last 4
        // bytes.
        for (int i = 1; i < packets.size() - 1; i++) {
            byte[] packet = packets.get(i);
            // The MTU the wristband named: 64, so at most 61 bytes a write.
            assertTrue(packet.length <= 61);
            ByteBuffer data = ByteBuffer.wrap(packet);
            assertEquals(i, data.getInt());
            // An absolute getInt at length minus 4 reads the trailing CRC without moving past the
            // payload.
            assertEquals((int) crc32(packet, 4, packet.length - 8), data.getInt(packet.length - 4));
            payload.write(packet, 4, packet.length - 8);
        }
        // Putting the payloads together in packet order has to give back the file byte for byte,
        // so no chunk may be lost, repeated or reordered.
        assertArrayEquals(firmware, payload.toByteArray());
        // The closing packet starts with its own index as eight hex digits and ends with a fixed
        // tail; with 3 data packets the list holds 5 packets and the prefix is 00000004.
        assertEquals(String.format("%08x", packets.size() - 1) + "ffffffffffffffff2144df1c",
                Wristband.hex(packets.get(packets.size() - 1)));
        assertTrue(shadowOf(wristband.getGatt()).isClosed());
    }

    @Test
    public void firmwareWithAWrongChecksumIsNotWritten() throws IOException {
        // The one-argument proxy flips a single byte in the firmware file and passes every other
        // reply through.
        HttpServer proxy = corruptingProxy(server);
        // Points the app's API requests at the proxy, so both the firmware metadata and the file
        // come through it.
        System.setProperty("hpsp.api.url", baseUrl(proxy));
        try {
            wristband.setFirmwareVersion("[\"HPSP-10\",\"2.2.0\",64]");
            MainActivity main = startWith(DRAWER_UPLOAD_FIRMWARE);

            // The closed GATT connection marks the end of the attempt, since no success message is
            // expected here.
            waitFor("the upload to end", () -> shadowOf(wristband.getGatt()).isClosed(), 15000);
            // The whole file came, and was refused.
            assertEquals(server.getData().getFirmware().getBytes().length,
                    new File(app().getFilesDir(), "firmware.bin").length());
            // Not even the header was written, so the file was refused before anything went to the
            // wristband.
            assertTrue(wristband.getFirmwareWrites().isEmpty());
            assertEquals(app().getString(R.string.data_transfer_failed), shadowOf(main.dialog).getMessage().toString());
        } finally {
            // Stopped in finally so the proxy's port and thread are released even when an
            // assertion fails.
            proxy.stop(0);
        }
    }

    @Test
    public void firmwareReadInShortPiecesIsSentWhole() {
        // The bytes are 1 to 100, so a dropped, repeated or shifted chunk changes the rebuilt
        // payload.
        byte[] firmware = new byte[100];
        for (int i = 0; i < firmware.length; i++)
            firmware[i] = (byte) (i + 1);
        List<byte[]> writes = new ArrayList<>();
        UartService service = new UartService() {
            @Override
            public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
                // Records every write and reports success; clone keeps each recorded packet apart
                // from the array the task passed in.
                return writes.add(value.clone());
            }
        };
        // A stream may hand out fewer bytes than asked for.
        InputStream stream = new ByteArrayInputStream(firmware) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Hands out at most 7 bytes per call, so the task has to keep reading until it has
                // a full packet's worth or the stream ends.
                return super.read(b, off, Math.min(len, 7));
            }
        };
        NewUploadFirmwareTask task = new NewUploadFirmwareTask(service, stream, 0);
        // The success check follows with no waiting, so the whole upload has to finish inside this
        // call.
        task.startExecute();

        assertTrue(task.isCompletedSuccessfully());
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // Skips the header and the closing packet, then strips the 4-byte index and the 4-byte CRC
        // from each data packet.
        for (byte[] packet : writes.subList(1, writes.size() - 1))
            payload.write(packet, 4, packet.length - 8);
        assertArrayEquals(firmware, payload.toByteArray());
    }

    @Test
    public void tasksReportCompletionOnceAndAfterTheReply() throws InterruptedException {
        UartService service = new UartService() {
            @Override
            public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
                // Every write succeeds, so completion depends only on the replies fed to
                // dataAvailable.
                return true;
            }
        };
        AtomicInteger completed = new AtomicInteger();
        LETaskCallback callback = new LETaskCallback() {
            public void processStarted(LETask task) {}
            public void uploadProgress(LETask task, int value) {}
            public void dataResponse(LETask task, LETask.GetDataResponse response) {}
            public void processCompleted(LETask task) {
                completed.incrementAndGet();
            }
        };
        SyncDateTimeTask sync = new SyncDateTimeTask(service);
        sync.setCallback(callback);
        sync.startExecute();
        // Starting the task alone reports nothing; completion waits for the device's reply.
        assertEquals(0, completed.get());
        // A two-byte reply is enough for the date-time sync to complete, and it raises the count
        // to exactly 1.
        sync.dataAvailable(new byte[]{0, 1});
        assertEquals(1, completed.get());
        assertTrue(sync.isCompletedSuccessfully());

        GetHeartrateDataTask heartRate = new GetHeartrateDataTask(service);
        heartRate.setCallback(callback);
        heartRate.startExecute();
        // One 16-byte record completes the heart-rate task, which brings the shared count to 2.
        heartRate.dataAvailable(record(80f, 98f, 4_000L));
        assertEquals(2, completed.get());
        // Past both timeouts: neither reports again.
        Thread.sleep(5_500);
        assertEquals(2, completed.get());
    }

    @Test
    public void stalledFirmwareDownloadEnablesTheCancelButton() throws IOException {
        CountDownLatch stall = new CountDownLatch(1);
        // With a latch, the proxy sends half the firmware and then holds the connection until the
        // latch is released or 30 s pass.
        HttpServer proxy = corruptingProxy(server, stall);
        System.setProperty("hpsp.api.url", baseUrl(proxy));
        try {
            wristband.setFirmwareVersion("[\"HPSP-10\",\"2.2.0\",64]");
            MainActivity main = startWith(DRAWER_UPLOAD_FIRMWARE);

            // The cancel button being enabled while the download hangs is the only condition this
            // test waits for.
            waitFor("the cancel button", () -> main.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(), 15000);
        } finally {
            // Released before the proxy stops, so handler threads blocked in await return instead
            // of waiting out their 30 s.
            stall.countDown();
            proxy.stop(0);
        }
    }

    /** Opens the drawer entry, finds the wristband by the BLE scan and picks it. */
    private MainActivity startWith(int drawerEntry) {
        MainActivity main = startMainActivity();
        // The connection type is set before the drawer click, so the chosen entry takes the BLE
        // path and shows the LE scan picker.
        main.setDeviceConnectionType(DeviceConnectionType.bluetooth_le);
        clickDrawer(main, drawerEntry);
        DeviceTestSupport.pickByLeScan(main, wristband.device);
        return main;
    }

    /**
     * One 16-byte little-endian record: pulse float, oximetry float, then the date as a long;
     * record(80f, 98f, 4000) is the newest record in the readings test.
     */
    private static byte[] record(float pulse, float oximetry, long date) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(pulse).putFloat(oximetry).putLong(date).array();
    }

    /**
     * Joins the records in the order given, which the tests treat as newest first.
     */
    private static byte[] records(byte[]... records) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] record : records)
            all.write(record, 0, record.length);
        return all.toByteArray();
    }

    /**
     * Returns the unsigned CRC32 as a long; callers cast it to int to compare it with a value read
     * as an int from a packet.
     */
    private static long crc32(byte[] bytes, int offset, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes, offset, length);
        return crc32.getValue();
    }

    /**
     * Passes the app's requests on to the stand-in, pointing the firmware link at itself, and
     * flips one byte of the firmware file on its way; or, given a stall, sends half the file and
     * waits for the stall to be released.
     */
    private static HttpServer corruptingProxy(CourseServer server) throws IOException {
        return corruptingProxy(server, null);
    }

    private static HttpServer corruptingProxy(CourseServer server, CountDownLatch stall) throws IOException {
        // Port 0 lets the system choose a free loopback port, which baseUrl reads back afterwards.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            // substring(1) drops the request path's leading slash so the path can be appended to
            // the server's base URL.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl()
                    + exchange.getRequestURI().toString().substring(1)).openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            byte[] body = readAll(exchange.getRequestBody());
            // The body, its Content-Type and output mode are forwarded only when there is a body,
            // so bodiless requests go on without one.
            if (body.length > 0) {
                connection.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so replies of 400
            // and above are read from the error stream instead.
            byte[] answer = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (exchange.getRequestURI().getPath().startsWith("/files/") && stall != null) {
                // The full length is declared but only half is written, so the app keeps waiting
                // for the rest of the file.
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer, 0, answer.length / 2);
                exchange.getResponseBody().flush();
                try {
                    stall.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Closing the exchange after the release cuts the reply short, and return skips
                // the normal send below.
                exchange.close();
                return;
            } else if (exchange.getRequestURI().getPath().startsWith("/files/")) {
                // Flips the lowest bit of the middle byte, so a 1000-byte file has byte 500
                // changed; the length stays the same and only the checksum differs.
                answer[answer.length / 2] ^= 0x01;
            } else {
                // Other replies are rewritten so that any server URL in them, the firmware link
                // among them, points back at the proxy.
                answer = new String(answer, StandardCharsets.UTF_8).replace(server.getBaseUrl(), baseUrl(proxy))
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        if (stall != null) {
            // The app asks for the file twice (its length, then its content); both may stall.
            proxy.setExecutor(Executors.newCachedThreadPool());
        }
        proxy.start();
        return proxy;
    }

    private static String baseUrl(HttpServer server) {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress() instanceof Inet6Address
                ? "[" + address.getAddress().getHostAddress() + "]" : address.getAddress().getHostAddress();
        return "http://" + host + ":" + address.getPort() + "/";
    }

    /**
     * Reads until end of stream in 4 KB steps, so a body of any length comes back whole, and an
     * empty body gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            all.write(buffer, 0, n);
        return all.toByteArray();
    }
}
