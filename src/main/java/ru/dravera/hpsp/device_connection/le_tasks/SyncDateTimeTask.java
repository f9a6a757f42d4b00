/*
 * Writes the phone's local time to the device as 8 big-endian bytes of milliseconds and waits for
 * a status reply. startExecute reports the start and calls sendDateTime, which arms a timeout and
 * then writes the time. Completion comes from dataAvailable, from the timeout, or at once when the
 * write fails. A reply whose first two bytes read as 1 marks the sync as successful.
 */
package ru.dravera.hpsp.device_connection.le_tasks;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ru.dravera.hpsp.bluetooth.UartService;

public class SyncDateTimeTask extends LETask {

    private final static String LOG_TAG = "SyncDateTimeTask";

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400031-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID      = UUID.fromString("6e400032-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID      = UUID.fromString("6e400033-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * True only when the latest reply's first two bytes read as 1.
     */
    private boolean isDateTimeSynced = false;

    public SyncDateTimeTask(UartService mService) {
        super(mService);
    }

    @Override
    public void startExecute() {
        if (callback != null) callback.processStarted(this);

        // A written time waits for the reply, or the timeout, to report completion; a failed
        // write reports it at once.
        if (!sendDateTime()) {
            if (callback != null) callback.processCompleted(this);
        }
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
            Log.w(LOG_TAG, "timeout timer is null");
        }
        try {
            if (val !=null) {
                // For example, the bytes 00 01 give 1 and a synced result; a one-byte reply gives
                // -1.
                short response = byteArrayToShort(val);
                Log.i(LOG_TAG, String.format("Response - %d", response));
                isDateTimeSynced = response == 1;
            } else {
                // A null reply leaves isDateTimeSynced at its previous value.
                Log.w(LOG_TAG, "Response is null");
            }
            if (callback != null) callback.processCompleted(this);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString());
        }
    }

    private boolean sendDateTime() {
        // Clears a timer left by an earlier call, so two timeouts cannot be pending at once.
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
            timeOutTimer = null;
        }
        byte[] buffer = new byte[8];
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        // Local time in milliseconds (UTC plus the time zone offset)
        long val = cal.getTimeInMillis() + tz.getOffset(cal.getTimeInMillis());

        // Sent big-endian. For example, a zone at UTC+3 adds 10800000 ms to the UTC time.
        writeLongToByteArray(buffer, 0, val);

        Log.i(LOG_TAG, "Synchronization date time");

        // With no reply within TIMEOUT_TIME the task is reported complete, not synced. The timer
        // is armed before the write, so a quick reply finds it to cancel.
        timeOutTimer = new Timer(true);
        final LETask task = this;
        timeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Timeout");
                if (callback != null) callback.processCompleted(task);
            }
        }, TIMEOUT_TIME);

        boolean sendSuccessfully = mService.writeCharacteristic(UART_SERVICE_UUID, RX_CHAR_UUID, buffer);
        if (!sendSuccessfully) {
            // The failed write is reported by startExecute, so cancelling here stops the timer
            // from reporting completion a second time.
            timeOutTimer.cancel();
            Log.i(LOG_TAG, "Error sending date time");
            return false;
        }

        return true;
    }
}
