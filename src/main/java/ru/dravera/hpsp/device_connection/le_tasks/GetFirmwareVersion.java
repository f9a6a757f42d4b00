/*
 * Reads the device's firmware description and hands it to the callback. startExecute reports the
 * start and arms a timeout that delivers a null response and then completion. It then reads the
 * version characteristic, and if the read cannot be issued it enables notifications on that
 * characteristic instead. dataAvailable cancels the timeout and appends each ASCII chunk to data.
 * Once the text ends with "]" it parses the three-element JSON array into a GetDataResponse.
 */
package ru.dravera.hpsp.device_connection.le_tasks;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import ru.dravera.hpsp.bluetooth.UartService;

public class GetFirmwareVersion extends LETask {

    private static final String LOG_TAG = "GetFirmwareVersion";


    /**
     * Result built from the parsed JSON array: element 0 is device, element 1 is firmware and
     * element 2 is maxMTU.
     */
    public class GetDataResponse extends LETask.GetDataResponse {
        int maxMTU;
        String firmware;
        String device;

        public int getMaxMTU() {
            return maxMTU;
        }
        public String getFirmware() {
            return firmware;
        }
        public String getDevice() {
            return device;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public void setMaxMTU(int maxMTU) {
            this.maxMTU = maxMTU;
        }

        public void setFirmware(String firmware) {
            this.firmware = firmware;
        }
    }


    public static final UUID UART_SERVICE_UUID_UPDATE         = UUID.fromString("6E400021-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID GET_VERSION_CHAR_UUID_UPDATE     = UUID.fromString("6E400024-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * Set only when a parsed response was handed to a non-null callback.
     */
    private boolean isCompletedSuccessfully = false;
    /**
     * Collects chunks across dataAvailable calls, so a reply split over several notifications is
     * parsed as a whole.
     */
    String data = "";
    public GetFirmwareVersion(UartService uartService) {
        super(uartService);
    }

    @Override
    public void dataAvailable(byte[] val) {
        // The first chunk stops the timeout, so the timer cannot also report a null response for
        // this reply.
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
            timeOutTimer = null;
        }
        try {

            data += new String(val, "ASCII");
            // The response is a JSON array that may arrive in several chunks
            if (data.substring(data.length()-1).equals("]")) {
                // For example, the text ["dev","1.0",247] yields device "dev", firmware "1.0" and
                // maxMTU 247; a non-integer third element throws JSONException.
                JSONArray jsonarray = new JSONArray(data);

                final GetFirmwareVersion.GetDataResponse response =
                        new GetFirmwareVersion.GetDataResponse();

                response.setDevice(jsonarray.getString(0));
                response.setFirmware(jsonarray.getString(1));
                response.setMaxMTU(jsonarray.getInt(2));


                if (callback != null) {
                    isCompletedSuccessfully = true;
                    callback.dataResponse(this, response);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // A failed decode or parse reports completion without any response, and
            // isCompletedSuccessfully stays false.
            e.printStackTrace();
            if (callback != null) callback.processCompleted(this);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) callback.processCompleted(this);
        }
    }

    @Override
    public void startExecute() {
        if (callback != null) callback.processStarted(this);
        // Daemon timer, so a pending timeout does not keep the process alive.
        timeOutTimer = new Timer(true);
        LETask task = this;
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Timeout");
                if (callback != null) {
                    callback.dataResponse(task, null);
                    callback.processCompleted(task);
                }
            }
        };
        timeOutTimer.schedule(timeoutTask, TIMEOUT_TIME);

        // readCharacteristic returning false means the read was not issued; the task then enables
        // notifications on the same characteristic.
        if(!mService.readCharacteristic(UART_SERVICE_UUID_UPDATE, GET_VERSION_CHAR_UUID_UPDATE)) {
            mService.enableTXNotification(UART_SERVICE_UUID_UPDATE, GET_VERSION_CHAR_UUID_UPDATE);
        }
    }

    @Override
    public boolean isCompletedSuccessfully() {
        return isCompletedSuccessfully;
    }
}
