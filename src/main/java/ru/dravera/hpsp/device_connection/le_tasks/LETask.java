/*
 * Base class for one request and reply exchange with the device over UartService. It shares the
 * service, the callback and the timeout timer with its subclasses. Subclasses override
 * startExecute to send a request and dataAvailable to handle the reply, and they use the
 * big-endian helpers to build packets. The default methods do nothing and report no success.
 */
package ru.dravera.hpsp.device_connection.le_tasks;

import java.util.Timer;

import ru.dravera.hpsp.bluetooth.UartService;

public abstract class LETask {

    /**
     * In milliseconds; NewUploadFirmwareTask hides this value with its own.
     */
    protected static final int TIMEOUT_TIME = 5000;
    UartService mService;
    /**
     * Armed by subclasses before a request and cancelled when a reply arrives; null means no timer
     * is pending.
     */
    Timer timeOutTimer = null;
    LETaskCallback callback;

    /**
     * %s takes a 16-bit id in hex; for example "180D" gives 0000180D-0000-1000-8000-00805f9b34fb.
     */
    public static final String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";

    public LETaskCallback getCallback() {
        return callback;
    }

    public LETask(UartService mService) {
        this.mService = mService;
    }

    public void setCallback(LETaskCallback callback) {
        this.callback = callback;
    }

    public void startExecute() {
    }

    /**
     * Writes the value high byte first and returns the next free index. For example, 0x1234
     * written at index 0 sets bytes 0x12 and 0x34 and returns 2.
     */
    protected int writeShortToByteArray(byte[] array, int startIndex, short val) {
        array[startIndex++] = (byte)((val >> 8) & 0xFF);
        array[startIndex++] = (byte)(val & 0xFF);
        return startIndex;
    }

    protected int writeIntToByteArray(byte[] array, int startIndex, int val) {
        array[startIndex++] = (byte)((val >> 24) & 0xFF);
        array[startIndex++] = (byte)((val >> 16) & 0xFF);
        array[startIndex++] = (byte)((val >> 8) & 0xFF);
        array[startIndex++] = (byte)(val & 0xFF);
        return startIndex;
    }

    protected int writeLongToByteArray(byte[] array, int startIndex, long val) {
        array[startIndex++] = (byte)((val >> 56) & 0xFF);
        array[startIndex++] = (byte)((val >> 48) & 0xFF);
        array[startIndex++] = (byte)((val >> 40) & 0xFF);
        array[startIndex++] = (byte)((val >> 32) & 0xFF);
        array[startIndex++] = (byte)((val >> 24) & 0xFF);
        array[startIndex++] = (byte)((val >> 16) & 0xFF);
        array[startIndex++] = (byte)((val >> 8) & 0xFF);
        array[startIndex++] = (byte)(val & 0xFF);
        return startIndex;
    }

    /**
     * Reads the first two bytes big-endian. It returns -1 for fewer than two bytes, which cannot
     * be told apart from the bytes FF FF.
     */
    protected short byteArrayToShort(byte[] array) {
        if (array.length >= 2) {
            int value = array[0] & 0xFF;
            value = value << 8;
            value |= (array[1] & 0xFF);
            return (short) value;
        }
        return -1;
    }

    public void dataAvailable(byte[] val){}


    /**
     * Common type for the results passed to LETaskCallback.dataResponse.
     */
    public abstract class GetDataResponse {}

    public boolean isCompletedSuccessfully() {
        return false;
    }
}
