package ru.dravera.hpsp.device_connection.le_tasks;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import ru.dravera.hpsp.bluetooth.UartService;

/**
 * Sends the phone's local time to the device as 8 big-endian bytes of milliseconds.
 */
public class SyncDateTimeTask extends LETask {

    private final static String LOG_TAG = "SyncDateTimeTask";

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400031-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID      = UUID.fromString("6e400032-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID      = UUID.fromString("6e400033-b5a3-f393-e0a9-e50e24dcca9e");

    private boolean isDateTimeSynced = false;

    public SyncDateTimeTask(UartService mService) {
        super(mService);
    }

    @Override
    public void startExecute() {
        if (callback != null) callback.processStarted(this);

        sendDateTime();

        // Completion is reported right after the write, before any reply. isDateTimeSynced can
        // only become true later, in dataAvailable.
        if (callback != null) callback.processCompleted(this);
    }

    @Override
    public boolean isCompletedSuccessfully() {
        return this.isDateTimeSynced;
    }

    @Override
    public void dataAvailable(byte[] val) {
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
            timeOutTimer = null;
        } else {
            // No timer is armed anywhere in this class, so every reply takes this branch.
            Log.w(LOG_TAG, "timeout timer is null");
        }
        try {
            if (val !=null) {
                short response = byteArrayToShort(val);
                Log.i(LOG_TAG, String.format("Response - %d", response));
                // Only a reply whose first two bytes read as 1 counts as synced. A reply shorter
                // than 2 bytes reads as -1.
                isDateTimeSynced = response == 1;
            } else {
                Log.w(LOG_TAG, "Response is null");
            }
            if (callback != null) callback.processCompleted(this);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString());
        }
    }

    private boolean sendDateTime() {
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
            timeOutTimer = null;
        }
        byte[] buffer = new byte[8];
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        // Local time in milliseconds (UTC plus the time zone offset)
        long val = cal.getTimeInMillis() + tz.getOffset(cal.getTimeInMillis());

        // For example, at UTC+3 the offset adds 10800000 ms to the UTC millis.
        writeLongToByteArray(buffer, 0, val);

        Log.i(LOG_TAG, "Synchronization date time");

        boolean sendSuccessfully = mService.writeCharacteristic(UART_SERVICE_UUID, RX_CHAR_UUID, buffer);
        if (!sendSuccessfully) {
            Log.i(LOG_TAG, "Error sending date time");
            return false;
        }

        return true;
    }
}
