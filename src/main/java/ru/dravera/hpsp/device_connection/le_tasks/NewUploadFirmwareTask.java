/*
 * Uploads a firmware image as numbered, CRC-protected packages written to RX_CHAR_UUID, working on
 * the caller's thread. The first package is a header with the total size and the firmware
 * checksum. It is followed by data packages sized to the MTU and then an end package. startExecute
 * sends one package per loop pass through sendCurrentPackage and reports progress as a percentage.
 * Each write is retried every RETRY_TIME ms until it succeeds or a per-package timer sets
 * isProcessComplete. The stream's available() supplies the remaining size, so progress and end
 * detection depend on it.
 */
package ru.dravera.hpsp.device_connection.le_tasks;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.CRC32;

import ru.dravera.hpsp.bluetooth.UartService;

public class NewUploadFirmwareTask extends LETask {

    private static final String LOG_TAG = "UploadFirmwareTask";

    private static final byte ESP_UPDATE_NO_ERRORS = 0x00;
    private static final byte ESP_UPDATE_ERROR_INVALID_PACKAGE_CHECKSUM = 0x01;
    private static final byte ESP_UPDATE_ERROR_INVALID_PACKAGE_NUMBER = 0x02;
    private static final byte ESP_UPDATE_ERROR_CANT_BEGIN_OTA_UPDATE = 0x03;
    private static final byte ESP_UPDATE_ERROR_CANT_WRITE_OTA = 0x04;
    private static final byte ESP_UPDATE_ERROR_CANT_END_WRITING_OTA = 0x05;
    private static final byte ESP_UPDATE_ERROR_INVALID_ARGUMENTS_TO_READ_PARTITION = 0x06;
    private static final byte ESP_UPDATE_ERROR_INVALID_SIZE_TO_READ_PARTITION = 0x07;
    private static final byte ESP_UPDATE_ERROR_CANT_SET_OTA_UPDATE_BOOT_PARTITION = 0x08;
    private static final byte ESP_UPDATE_ERROR_INVALID_CHECKSUM = 0x09;


    /**
     * Pause in milliseconds between failed write attempts.
     */
    private static final int RETRY_TIME = 25;
    private static final int RETRY_SEND_COUNT = 50;
    /**
     * Hides LETask's 5000 ms; each package may take up to 10 seconds to write.
     */
    private static final int TIMEOUT_TIME = 10000;

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6E400021-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_CHAR_UUID      = UUID.fromString("6E400022-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_CHAR_UUID      = UUID.fromString("6E400023-B5A3-F393-E0A9-E50E24DCCA9E");


    private InputStream firmwareFileStream;
    /**
     * Sent in the header package; it stays -1 until a value is set.
     */
    private int firmwareCheckSum = -1;
    /**
     * availableData is the size captured at the header and is the base for progress.
     * currentAvailableData is the remaining byte count from available(). sendingDataIndex is the
     * package number, where 0 is the header.
     */
    private int availableData = 0, currentAvailableData = 0, sendingDataIndex = 0;

    /**
     * Volatile, as the timer thread sets isProcessComplete while the write loop reads it.
     */
    private volatile boolean isCompleteSuccessfully = false, isProcessComplete = false;

    public NewUploadFirmwareTask(UartService mService) {
        super(mService);
    }

    public NewUploadFirmwareTask(UartService mService, InputStream firmwareFileStream, int firmwareCheckSum) {
        super(mService);
        this.firmwareFileStream = firmwareFileStream;
        this.firmwareCheckSum = firmwareCheckSum;
    }

    @Override
    public void dataAvailable(byte[] val) {
    }
    public void setFileStream(InputStream firmwareFileStream) {
        this.firmwareFileStream = firmwareFileStream;
    }
    public void setFileCheckSum(int firmwareCheckSum) {
        this.firmwareCheckSum = firmwareCheckSum;
    }
    @Override
    public void startExecute() {
        if (callback != null) callback.processStarted(this);

        // A null stream skips the loop, so only completion is reported; otherwise the loop ends
        // only through a break.
        while (firmwareFileStream != null) {
            try {
                // On an IOException, currentAvailableData keeps its previous value.
                currentAvailableData = firmwareFileStream.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (currentAvailableData >= 0 || sendingDataIndex >= 0) {
                if (!sendCurrentPackage()) break; // error during sending data packet
            }

            // Ends after the end package. For example, 1000 bytes at MTU 247 send header 0, data
            // packages 1 to 5 (four of 236 bytes and one of 56), then end package 6.
            if (currentAvailableData <= 0 && sendingDataIndex != 0) {
                isCompleteSuccessfully = true;
                break;// all data has been sent
            }


            if (callback != null && availableData != 0) {
                // Uses the remaining size read before this package was sent. For example, 528 of
                // 1000 bytes left gives 100 - 52800/1000 = 48.
                callback.uploadProgress(this, 100 - (100 * currentAvailableData/availableData));
            }
        }

        // A timeout has reported completion from the timer thread already.
        if (callback != null && !isProcessComplete) callback.processCompleted(this);
    }

    @Override
    public boolean isCompletedSuccessfully() {
        return isCompleteSuccessfully;
    }

    /**
     * Returns true once a package has been written and the index advanced. It returns false when
     * nothing is left before a header was sent, when a write fails or times out, or when an
     * exception occurs.
     */
    boolean sendCurrentPackage() {
        try {
            byte[] buffer = null;
            if (currentAvailableData > 0 && sendingDataIndex == 0) {
                // Header package: index, total size, firmware checksum, CRC
                availableData = currentAvailableData;
                // The 16-byte layout is index, size, checksum and then a CRC computed over bytes 4
                // to 11, so the index is not covered.
                buffer = stackHeadPackage(new byte[16], 0, sendingDataIndex, currentAvailableData, firmwareCheckSum);
            } else if (currentAvailableData > 0) {
                // Data package: index, firmware bytes, CRC
                int packageSize = Math.min(currentAvailableData + 8, mService.getMtu() - 3);
                // The 8 reserved bytes are the 4-byte index and the 4-byte CRC, and the 3 bytes
                // taken from the MTU are the ATT header. For example, MTU 247 gives a 244-byte
                // package carrying 236 firmware bytes.
                buffer = new byte[packageSize];
                int offset = writeIntToByteArray(buffer, 0, sendingDataIndex);
                // A read may give fewer bytes than asked; readFully reads on until all are there.
                new DataInputStream(firmwareFileStream).readFully(buffer, offset, packageSize - 8);
                // The CRC covers only the firmware bytes, starting after the 4-byte index.
                addHash(buffer, offset, packageSize - 8);
            } else if (sendingDataIndex != 0) {
                // Final package marks the end of the upload
                buffer = stackHeadPackage(new byte[16], 0, sendingDataIndex, -1, -1);
            } else {
                // Nothing is left and no header was sent, so the upload stops without success.
                return false;
            }
            if (buffer != null) {
                // If writes keep failing for TIMEOUT_TIME, the timer sets isProcessComplete, which
                // ends the retry loop and reports completion from the timer thread.
                startTimer();
                boolean sendSuccessfully = false;
                while (!sendSuccessfully && !isProcessComplete) {
                    sendSuccessfully = mService.writeCharacteristic(UART_SERVICE_UUID, RX_CHAR_UUID, buffer);
                    if (!sendSuccessfully) Thread.sleep(RETRY_TIME);
                }

                stopTimer();

                if (!sendSuccessfully || isProcessComplete) {
                    return false;
                }
            }
            // The index advances only after a successful write, so a failed package never moves
            // the sequence forward.
            sendingDataIndex++;
            return true;

        } catch (IOException e) {
            // readFully throws EOFException, an IOException, when the stream ends before the
            // package is filled. Any caught exception ends the upload without success.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes three big-endian ints followed by the CRC of the last two, so the buffer must hold 16
     * bytes from index.
     */
    byte[] stackHeadPackage(byte[] buffer, int index, int sendingDataIndex, int availableData, int firmwareCheckSum) {
        index = writeIntToByteArray(buffer, index, sendingDataIndex);
        index = writeIntToByteArray(buffer, index, availableData);
        index = writeIntToByteArray(buffer, index, firmwareCheckSum);
        addHash(buffer, 4, index - 4);
        return buffer;
    }

    void stopTimer() {
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
            timeOutTimer = null;
        }
    }

    void startTimer() {
        // A new timer is created for each package, and stopTimer cancels it once the write loop
        // ends.
        timeOutTimer = new Timer(true);
        NewUploadFirmwareTask task = this;
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Timeout");
                isProcessComplete = true;
                if (callback != null) callback.processCompleted(task);
            }
        };
        timeOutTimer.schedule(timeoutTask, TIMEOUT_TIME);
    }

    /**
     * Writes the CRC32 of data[index, index+count) big-endian into the next 4 bytes, which the
     * caller must reserve. The int cast keeps all 32 CRC bits.
     */
    void addHash(byte[] data, int index, int count) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, index, count);
        writeIntToByteArray(data, index + count, (int) crc32.getValue());
    }
}
