package ru.dravera.hpsp.device_connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import ru.dravera.hpsp.bluetooth.UartService;
import ru.dravera.hpsp.database.AsyncTasks.GetFirmwareDataTask;
import ru.dravera.hpsp.device_connection.le_tasks.GetFirmwareVersion;
import ru.dravera.hpsp.device_connection.le_tasks.GetHeartrateDataTask;
import ru.dravera.hpsp.device_connection.le_tasks.LETask;
import ru.dravera.hpsp.device_connection.le_tasks.LETaskCallback;
import ru.dravera.hpsp.device_connection.le_tasks.NewUploadFirmwareTask;
import ru.dravera.hpsp.device_connection.le_tasks.UploadCoursesTask;
import ru.dravera.hpsp.model.ProgramContent;

/**
 * Talks to the BLE wristband through UartService: writes courses, reads the pulse and oximetry
 * records, and uploads firmware. Each operation binds the service, connects to the picked device,
 * runs its LETask and disconnects; the listener hears of it under the base class's tokens.
 */
public class DeviceConnectionBluetoothLE extends DeviceConnectionBluetoothBase {
    private static final String LOG_TAG = "DeviceConnectionBLE";

    public interface GetDataCallback {
        void callback(LETask.GetDataResponse response);
    }

    public interface GetFirmwareCallback {
        void callback(LETask.GetDataResponse response, GetFirmwareDataTask.GetFirmwareFilePathCallback filePathCallback);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * startExecute of the tasks may block (retries, the firmware upload), so it runs here. One
     * thread for all connections, as MainActivity makes a new one at each type change.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Operation currentOperation = null;

    public DeviceConnectionBluetoothLE() {
        this.setDeviceConnectionType(DeviceConnectionType.bluetooth_le);
    }

    /**
     * Picks the program contents as DeviceConnectionBluetooth does and uploads them with
     * UploadCoursesTask.
     */
    protected void startWriteCourses() {
        final List<ProgramContent> contents = getContentsToWrite();
        new Operation(WRITE_COURSES) {
            @Override
            LETask createTask(UartService service) {
                UploadCoursesTask task = new UploadCoursesTask(service);
                task.setProgramContents(contents);
                return task;
            }
        }.start();
    }

    /**
     * Reads the stored records with GetHeartrateDataTask. The callback gets the response, or null
     * when nothing valid was read, on the main thread.
     */
    public void getData(GetDataCallback callback) {
        new Operation(GET_DATA) {
            private boolean delivered = false;

            @Override
            LETask createTask(UartService service) {
                return new GetHeartrateDataTask(service);
            }

            @Override
            void onResponse(LETask.GetDataResponse response) {
                deliver(response);
            }

            @Override
            void onFinished(boolean success) {
                deliver(null);
            }

            private void deliver(LETask.GetDataResponse response) {
                if (!delivered) {
                    delivered = true;
                    callback.callback(response);
                }
            }
        }.start();
    }

    /**
     * Reads the firmware version with GetFirmwareVersion and hands it to the callback on the main
     * thread, with a path callback that uploads the downloaded file over the same connection. A
     * failed read gives the callback a null response.
     */
    public void getFirmware(GetFirmwareCallback callback) {
        new Operation(GET_FIRMWARE_VERSION) {
            private boolean delivered = false;

            @Override
            LETask createTask(UartService service) {
                return new GetFirmwareVersion(service);
            }

            @Override
            void onResponse(LETask.GetDataResponse response) {
                if (response == null || delivered) {
                    return;
                }
                delivered = true;
                // The connection stays for the upload, which goes faster with the largest MTU the
                // device allows.
                int maxMTU = ((GetFirmwareVersion.GetDataResponse) response).getMaxMTU();
                if (maxMTU > service.getMtu())
                    service.requestMtu(maxMTU);
                callback.callback(response, filePath -> upload(this, filePath));
            }

            @Override
            void onFinished(boolean success) {
                if (!delivered) {
                    delivered = true;
                    callback.callback(null, null);
                }
            }
        }.start();
    }

    /**
     * Runs on the worker thread of GetFirmwareDataTask. A null path (no update, or a failed
     * download) ends the operation.
     */
    private void upload(Operation operation, String filePath) {
        int checkSum = 0;
        boolean readable = filePath != null;
        if (readable) {
            try {
                checkSum = crc32(filePath);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Firmware file not readable", e);
                readable = false;
            }
        }
        final boolean start = readable;
        final int fileCheckSum = checkSum;
        mainHandler.post(() -> {
            if (operation.finished)
                return;
            operation.token = UPLOAD_FIRMWARE;
            if (!start) {
                operation.finish(false);
                return;
            }
            if (listener != null)
                listener.startTask(UPLOAD_FIRMWARE);
            executor.execute(() -> {
                try (InputStream stream = new FileInputStream(filePath)) {
                    operation.execute(new NewUploadFirmwareTask(operation.service, stream, fileCheckSum));
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Firmware file not readable", e);
                    mainHandler.post(() -> operation.finish(false));
                }
            });
        });
    }

    private static int crc32(String filePath) throws IOException {
        CRC32 crc32 = new CRC32();
        try (InputStream stream = new FileInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                crc32.update(buffer, 0, count);
            }
        }
        return (int) crc32.getValue();
    }

    /**
     * One operation on the wristband: bind, connect, run a task, end. State changes happen on the
     * main thread; the task callbacks may come from any thread and are posted there.
     */
    private abstract class Operation implements ServiceConnection, UartService.ConnectionListener, LETaskCallback {
        String token;
        UartService service = null;
        boolean finished = false;
        private boolean bound = false;

        Operation(String token) {
            this.token = token;
        }

        abstract LETask createTask(UartService service);

        void onResponse(LETask.GetDataResponse response) {
        }

        void onFinished(boolean success) {
        }

        void start() {
            // One operation at a time: a newer one ends the one still running.
            if (currentOperation != null)
                currentOperation.finish(false);
            currentOperation = this;
            if (listener != null)
                listener.startTask(token);
            Context context = getContext();
            bound = context.bindService(new Intent(context, UartService.class), this, Context.BIND_AUTO_CREATE);
            if (!bound)
                finish(false);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (finished)
                return;
            if (!(binder instanceof UartService.LocalBinder)) {
                finish(false);
                return;
            }
            service = ((UartService.LocalBinder) binder).getService();
            if (!service.connect(getBtDevice(), this))
                finish(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            finish(false);
        }

        @Override
        public void onReady() {
            if (finished)
                return;
            LETask task = createTask(service);
            executor.execute(() -> execute(task));
        }

        @Override
        public void onDisconnected() {
            finish(false);
        }

        /**
         * Runs the task on the calling worker thread.
         */
        void execute(LETask task) {
            task.setCallback(this);
            service.setTask(task);
            try {
                task.startExecute();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Task failed", e);
                mainHandler.post(() -> finish(false));
            }
        }

        @Override
        public void processStarted(LETask task) {
        }

        @Override
        public void uploadProgress(LETask task, int value) {
            mainHandler.post(() -> {
                if (!finished && listener != null)
                    listener.progressTask(token, value);
            });
        }

        @Override
        public void dataResponse(LETask task, LETask.GetDataResponse response) {
            mainHandler.post(() -> {
                if (!finished)
                    onResponse(response);
            });
        }

        @Override
        public void processCompleted(LETask task) {
            // Some tasks report completion twice (a late timeout); the first one counts.
            final boolean success = task.isCompletedSuccessfully();
            mainHandler.post(() -> finish(success));
        }

        void finish(boolean success) {
            if (finished)
                return;
            finished = true;
            if (currentOperation == this) {
                currentOperation = null;
                if (service != null)
                    service.close();
            }
            if (bound) {
                bound = false;
                getContext().unbindService(this);
            }
            if (listener != null) {
                if (success)
                    listener.doneTask(token);
                else
                    listener.errorTask(token);
            }
            onFinished(success);
        }
    }
}
