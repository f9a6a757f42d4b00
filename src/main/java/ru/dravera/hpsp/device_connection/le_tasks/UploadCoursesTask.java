/*
 * Uploads a list of program contents (frequency and duration pairs) to a device over a BLE
 * UART-style service, one numbered packet at a time, and waits for the device to echo each
 * packet's number before sending the next. startExecute calls stackingData to split the contents
 * into packets in sendingData, enables notifications and sends packet 0 through sendCurrentPacket.
 * Each response goes to dataAvailable, which advances sendingDataIndex and sends the next packet.
 * sendCurrentPacket arms a timeout timer that dataAvailable cancels. A timeout, a bad response, a
 * failed write or the last acknowledgement ends the task through callback.processCompleted.
 */
package ru.dravera.hpsp.device_connection.le_tasks;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ru.dravera.hpsp.bluetooth.UartService;
import ru.dravera.hpsp.model.ProgramContent;

public class UploadCoursesTask extends LETask {
    private final static String LOG_TAG = "UploadCoursesTask";

    /**
     * Milliseconds passed to Thread.sleep between failed write attempts in sendCurrentPacket.
     */
    private final static int RESENDING_DELAY = 500;                     // Таймаут повторной отправки
    /**
     * Packets are written to the RX characteristic, and acknowledgements arrive as notifications
     * on the TX characteristic.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Keys run from 0 with no gaps, so size() is one past the last packet number and
     * sendingDataIndex stays between 0 and size().
     */
    private Map<Integer, byte[]> sendingData = new HashMap<>();         // Массив пакетов для отправки
    private int sendingDataIndex = 0;                                   // Номер отправляемого пакета

    private List<ProgramContent> programContents;                       // Данные для отправки

    public UploadCoursesTask(UartService service) {
        super(service);
    }

    @Override
    public boolean isCompletedSuccessfully() {
        // The index reaches size() only after dataAvailable accepts the last acknowledgement. An
        // empty content list gives 0 == 0 and so also counts as success.
        return (getSendingDataIndex() == getSendingData().size());
    }

    public Map<Integer, byte[]> getSendingData() {
        return sendingData;
    }

    public int getSendingDataIndex() {
        return sendingDataIndex;
    }

    @Override
    public void startExecute() {
        if (callback != null)
            callback.processStarted(this);
        stackingData();
        // An empty list gives no packets and so no progress to report.
        if (callback != null && !sendingData.isEmpty())
            callback.uploadProgress(this, sendingDataIndex *100 / sendingData.size());
        // Notifications are enabled and given 100 ms before the first write, so the
        // acknowledgement of packet 0 can be received.
        mService.enableTXNotification(UART_SERVICE_UUID, TX_CHAR_UUID);
        SystemClock.sleep(100);
        // False when there are no packets or the write failed, so the task ends at once.
        boolean executing = sendCurrentPacket();
        if (!executing) {
            if (callback != null)
                callback.processCompleted(this);
        }
    }

    @Override
    public void dataAvailable(byte[] data) {
        // The timer is cancelled first so the timeout cannot also report completion for a packet
        // that has been answered.
        if (this.timeOutTimer != null) {
            this.timeOutTimer.cancel();
            this.timeOutTimer = null;
        } else
            Log.w(LOG_TAG, "timeout timer is null");

        try
        {
            // The response must carry the number of the packet just sent. A null or other number
            // ends the task with the index below size(), so isCompletedSuccessfully returns false.
            if (data == null || sendingDataIndex != byteArrayToShort(data)) {
                if (data == null)
                    Log.w(LOG_TAG, "Response is null");
                else
                    Log.w(LOG_TAG, String.format("Response not valid (%d)", byteArrayToShort(data)));
                if (callback != null)
                    callback.processCompleted(this);
            } else {
                Log.i(LOG_TAG, String.format("Response - %d", byteArrayToShort(data)));
                sendingDataIndex++;
                boolean executing = sendCurrentPacket();
                // Example: after the 3rd of 4 packets is acknowledged, the index is 3 and 3*100/4
                // reports 75. After the last acknowledgement sendCurrentPacket returns false and
                // the task completes at 100.
                if (callback != null)
                    callback.uploadProgress(this, sendingDataIndex *100 / sendingData.size());
                if (!executing) {
                    if (callback != null)
                        callback.processCompleted(this);
                }
            }
        } catch (Exception ex) {
            // An exception is only logged and reports no completion.
            Log.e(LOG_TAG, ex.toString());
        }
    }

    /**
     * Returns true only when a packet was written and a response timeout is armed. It returns
     * false when no packet is left or the write still fails after retries.
     */
    private boolean sendCurrentPacket() {
        if (this.timeOutTimer != null) {
            this.timeOutTimer.cancel();
            this.timeOutTimer = null;
        }

        if (sendingData.size() > sendingDataIndex) {
            byte[] dataToSend = sendingData.get(sendingDataIndex);
            Log.i(LOG_TAG, String.format("Sending packet number %d", sendingDataIndex));
            boolean sendingStatus = false;
            int sendingAttempts = 0;
            while (!sendingStatus) {
                sendingStatus = mService.writeCharacteristic(UART_SERVICE_UUID, RX_CHAR_UUID, dataToSend);
                if (!sendingStatus) {
                    sendingAttempts++;
                    // Counting the first try, at most 4 writes are made with 3 pauses of
                    // RESENDING_DELAY, 1.5 s in all, before giving up.
                    if (sendingAttempts > 3) // мы сделали более 3 попыток
                        break;
                    // задержка перед следующей попыткой
                    try {
                        Thread.sleep(RESENDING_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (sendingStatus) {
                // Inside the anonymous TimerTask, "this" would be the TimerTask, so the task
                // itself is captured here.
                final LETask task = this;
                // The daemon timer thread runs the timeout callback off the caller's thread.
                this.timeOutTimer = new Timer(true);
                TimerTask timeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        // таймаут мы считаем равным 5 секунд
                        Log.i(LOG_TAG, "Timeout");
                        if (callback != null)
                            callback.processCompleted(task);
                    }
                };
                timeOutTimer.schedule(timeoutTask, TIMEOUT_TIME);           // таймаут ожидания ответа - 5 секунд
            } else {
                Log.i(LOG_TAG, String.format("Error sending packet number %d", sendingDataIndex));
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public void setProgramContents(List<ProgramContent> programContents) {
        // Must be set before startExecute, because stackingData iterates this list.
        this.programContents = programContents;
    }

    /**
     * Составление пакетов рассылки данных
     */
    public void stackingData() {
        // Clearing and resetting the index lets the packets be rebuilt for a new upload.
        sendingData.clear();
        sendingDataIndex = 0;

        // 3 bytes of the MTU are taken by the ATT header, leaving the payload of one write.
        int sendingMtu = mService.getMtu() - 3;                        // вычисляем MTU (максимальная длина пакета notify / indicate)
        final int indexLength = 2;                                     // первые два байта отведены под номер пакета
        final int paramAmountPerMessage = 6;                           // на пакет данных расчитано 6 байт
        sendingMtu -= indexLength;                                     // оставляем место под номер пакета
        int paramAmountPerSending = sendingMtu / paramAmountPerMessage;// макс. количество ProgramContent для отправки в одном пакете
        // Example: MTU 23 gives 20 payload bytes, 18 after the packet number, so 3 six-byte
        // records per packet and a 20-byte buffer.
        int sendingDataSize = indexLength + (paramAmountPerSending * paramAmountPerMessage);   // размер массива данных для отправки

        short packageNumber = 0;
        int packageIndex = -1;
        Iterator<ProgramContent> it = programContents.iterator();
        while (it.hasNext()) {
            byte[] packageForSend = new byte[sendingDataSize];         // массив данных для отправки
            packageIndex = 0;
            // Each write helper's return value is taken as the offset for the next field.
            packageIndex = writeShortToByteArray(packageForSend, packageIndex, packageNumber);
            if (packageNumber == 0) {                                  // настроечный пакет с количеством данных к пересылке
                // Packet 0 gives its first record slot to an all-zero settings record.
                packageIndex = writeIntToByteArray(packageForSend, packageIndex, 0);
                packageIndex = writeShortToByteArray(packageForSend, packageIndex, (short)0);
            }
            int i;
            // On packet 0 the count starts at 1 because the settings record already fills one
            // slot.
            for(i = (packageNumber == 0 ? 1 : 0); i < paramAmountPerSending && it.hasNext(); i++) {
                ProgramContent data = it.next();
                packageIndex = writeIntToByteArray(packageForSend, packageIndex, data.getFrequency());
                // Each record is an int frequency and a short duration. The cast keeps only the
                // low 16 bits of the duration.
                packageIndex = writeShortToByteArray(packageForSend, packageIndex, (short)data.getDuration());
            }

            // The end marker, an int -1 and a short -1, goes into the last packet only if a record
            // slot is free. Example with 3 slots and 4 contents: packet 0 holds settings, 1 and 2;
            // packet 1 holds 3, 4 and the marker.
            if (!it.hasNext() && i < paramAmountPerSending) {          // последняя часть, конец передаваемых данных
                packageIndex = writeIntToByteArray(packageForSend, packageIndex, -1); // заполняем байты непереданных данных
                packageIndex = writeShortToByteArray(packageForSend, packageIndex, (short)-1);
            }
            // A partly filled last packet is trimmed so that only its written bytes are sent.
            if (packageIndex < sendingDataSize) {                  // если достигнут конец данных
                // копируем из исходного массива до packageIndex
                byte[] arrayCopy = new byte[packageIndex];
                System.arraycopy(packageForSend,0,arrayCopy,0,packageIndex);
                packageForSend = arrayCopy;
            }
            // The post-increment stores this packet under its own number and numbers the next
            // packet one higher.
            sendingData.put((int)packageNumber++, packageForSend);

            // When the contents end exactly at a full packet, the marker gets its own 8-byte
            // packet. For example, with 3 slots, 5 contents give packet 0 (settings, 1, 2), packet
            // 1 (3, 4, 5) and packet 2 (marker).
            if (!it.hasNext() && i >= paramAmountPerSending) {         // последняя часть, конец передаваемых данных и массив заполнен - добавляем в конец еще пакет
                packageForSend = new byte[indexLength + paramAmountPerMessage];
                packageIndex = 0;
                packageIndex = writeShortToByteArray(packageForSend, packageIndex, packageNumber);
                packageIndex = writeIntToByteArray(packageForSend, packageIndex, -1); // заполняем байты непереданных данных
                packageIndex = writeShortToByteArray(packageForSend, packageIndex, (short)-1);
                sendingData.put((int)packageNumber++, packageForSend);
            }
        }
    }
}
