/*
 * Fetches stored pulse and oximetry records from the device and delivers them through the
 * callback. startExecute arms a timeout and then reads the heart-rate characteristic.
 * dataAvailable cancels the timeout and splits the reply into 16-byte little-endian records,
 * dropping any record that has a NaN value. It sorts the remaining records by date and shifts
 * every timestamp so the newest one equals the phone's current time. Unless the callback is null,
 * every path through dataAvailable ends with processCompleted, and failures first deliver a null
 * response.
 */
package ru.dravera.hpsp.device_connection.le_tasks;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ru.dravera.hpsp.bluetooth.UartService;

public class GetHeartrateDataTask extends LETask {

    private final static String LOG_TAG = "GetHeartrateDataTask";

    /**
     * Holds the decoded records, sorted by ascending research_date before it is delivered.
     */
    public class GetDataResponse extends LETask.GetDataResponse {
        List<DataResponseItem> list = new ArrayList<>();

        public void add(DataResponseItem item) {
            list.add(item);
        }

        public DataResponseItem get(int index) {
            return list.get(index);
        }

        public int size() {
            return list.size();
        }

        public List<DataResponseItem> getList(){
            return list;
        }
    }


    /**
     * research_date first holds the device's own timestamp and is rewritten to phone time in
     * dataAvailable.
     */
    public class DataResponseItem {
        float pulse;
        float oximetry;
        long research_date;

        public DataResponseItem(float pulse, float oximetry, long research_date) {
            this.pulse = pulse;
            this.oximetry = oximetry;
            this.research_date = research_date;
        }

        public float getOximetry() {
            return oximetry;
        }

        public float getPulse() {
            return pulse;
        }

        public long getResearch_date() {
            return research_date;
        }

        public void setResearch_date(long date) {
            this.research_date = date;
        }
    }

    /**
     * True only after at least one valid record was delivered to a non-null callback.
     */
    private boolean isDataAvailable = false;

    /**
     * Expands the 16-bit id 180D into a full UUID through BASE_UUID.
     */
    public static final UUID UART_SERVICE_UUID_HEARTRATE = UUID.fromString(String.format(BASE_UUID, "180D"));
    public static final UUID TX_CHAR_UUID_HEARTRATE      = UUID.fromString("6e400011-b5a3-f393-e0a9-e50e24dcca9e");


    public GetHeartrateDataTask(UartService uartService) {
        super(uartService);
    }

    @Override
    public void dataAvailable(byte[] val) {
        // The reply stops the timeout, so it cannot report completion a second time.
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
            timeOutTimer = null;
        }
        try {
            // A reply shorter than 16 bytes cannot hold a record. Trailing bytes past the last
            // full record are ignored, so a 40-byte reply gives records at offsets 0 and 16 and
            // drops the last 8 bytes.
            if (val !=null && val.length >= 16) {
                final GetDataResponse response = new GetDataResponse();
                int indexOffset = 0;

                // Each record: pulse (float), oximetry (float), date (long), little-endian
                while ((indexOffset + 16) <= val.length) {
                    byte[] pulseArray  = Arrays.copyOfRange(val, indexOffset, indexOffset + 4);
                    indexOffset += 4;
                    byte[] oximetryArray  = Arrays.copyOfRange(val, indexOffset, indexOffset + 4);
                    indexOffset += 4;
                    byte[] dateArray = Arrays.copyOfRange(val, indexOffset, indexOffset + 8);
                    indexOffset += 8;

                    float pulse = ByteBuffer.wrap(pulseArray).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                    float oximetry = ByteBuffer.wrap(oximetryArray).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                    long date = ByteBuffer.wrap(dateArray).order(ByteOrder.LITTLE_ENDIAN).getLong();
                    // A record whose pulse or oximetry is NaN is skipped.
                    if (!Float.isNaN(pulse) && !Float.isNaN(oximetry))
                        response.add(new DataResponseItem(pulse, oximetry, date));
                }
                Collections.sort(response.getList(), new Comparator<DataResponseItem>() {
                    @Override
                    public int compare(DataResponseItem lhs, DataResponseItem rhs) {
                        return Long.compare(lhs.research_date, rhs.research_date);
                    }
                });
                long currentTime = new Date().getTime();

                // If every record was dropped, the list is empty and get(-1) throws. The catch
                // below then reports a null response.
                long newestDate = response.get(response.size()-1).research_date;

                // Shift device timestamps so that the latest record matches the current time
                for (DataResponseItem item: response.list) {
                    // Keeps the gaps between records. For example, with currentTime 1000000,
                    // newestDate 500 and an item dated 300, the item becomes 1000000 - 200 =
                    // 999800.
                    item.setResearch_date(currentTime - (newestDate - item.getResearch_date()));
                }
                if (callback != null) {
                    isDataAvailable = true;
                    callback.dataResponse(this, response);
                }
            } else {
                isDataAvailable = false;
                if (val == null) {
                    Log.w(LOG_TAG, "Response is null");
                } else {
                    // byteArrayToShort gives the first two bytes big-endian, or -1 when fewer than
                    // two bytes arrived.
                    Log.w(LOG_TAG, String.format("Response not valid (%d)", byteArrayToShort(val)));
                }
                if (callback != null) {
                    callback.dataResponse(this, null);
                }
            }
            // Completion is reported after both a valid and an invalid reply.
            if (callback != null) callback.processCompleted(this);
        } catch (Exception ex) {
            // Any exception, including the empty-list case, is reported as a null response
            // followed by completion.
            isDataAvailable = false;
            Log.e(LOG_TAG, ex.toString());
            ex.printStackTrace();
            if (callback != null) {
                callback.dataResponse(this, null);
                callback.processCompleted(this);
            }
        }
    }

    @Override
    public boolean isCompletedSuccessfully() {
        return this.isDataAvailable;
    }

    @Override
    public void startExecute() {
        // The timer is armed before the read, so the reply always finds it to cancel.
        timeOutTimer = new Timer(true);
        LETask task = this;
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Timeout");
                if (callback != null) {
                    // The timeout only reports completion; no dataResponse is sent on this path.
                    callback.processCompleted(task);
                }
            }
        };
        timeOutTimer.schedule(timeoutTask, TIMEOUT_TIME);
        // The result of readCharacteristic is not checked, so a read that is not issued ends only
        // through the timeout.
        mService.readCharacteristic(UART_SERVICE_UUID_HEARTRATE, TX_CHAR_UUID_HEARTRATE);
    }
}
