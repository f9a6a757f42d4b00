/*
 * Asks the server whether the device firmware needs an update, downloads the image into app
 * storage, checks its CRC32 and hands the file path, or null, to a callback. onPreExecute shows a
 * progress dialog whose cancel button starts disabled, and doInBackground needs a session id,
 * posts the device's firmware version, parses the JSON reply and calls downloadFile. During the
 * download, publishProgress turns each chunk into percentage text in the dialog, and a timer
 * enables the cancel button after ten seconds with no completed read. onPostExecute toasts the
 * status message, dismisses the dialog on success and runs the callback on a new single-thread
 * executor. The context is cast to Activity and MainActivity, so it must be a MainActivity.
 */
package ru.dravera.hpsp.database.AsyncTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.api.WebKlinikaApi;
import ru.dravera.hpsp.device_connection.le_tasks.GetFirmwareVersion;
import ru.dravera.hpsp.model.FirmwareResponse;

public class GetFirmwareDataTask extends AsyncTask<Object, Integer, String> {

    private static final String TAG = "GetFirmwareDataTask";

    private final Context context;
    private final GetFirmwareVersion.GetDataResponse response;
    private final GetFirmwareFilePathCallback callback;
    /**
     * Taken from MainActivity when it holds one, otherwise created in onPreExecute; the background
     * thread reaches it through runOnUiThread.
     */
    private ProgressDialog dialog = null;
    /**
     * Status text picked in doInBackground and shown as a toast in onPostExecute.
     */
    private String message;

    /**
     * Non-null only while a timeout is pending; startTimer sets it and stopTimer cancels and
     * clears it.
     */
    private Timer timeOutTimer = null;
    private static final long TIMEOUT_TIME = 1000 * 10;

    public GetFirmwareDataTask(Context context, GetFirmwareVersion.GetDataResponse response, GetFirmwareFilePathCallback callback) {
        this.context = context;
        this.response = response;
        this.callback = callback;
    }

    /**
     * Runs on the background thread and returns the path of firmware.bin only when an update is
     * needed, a URL and a checksum were given and the CRC32 of the bytes matches; otherwise it
     * returns null.
     */
    private String downloadFile(FirmwareResponse firmwareResponse) {
        if (firmwareResponse != null && firmwareResponse.isUpdateNeeded() && firmwareResponse.getUrl() != null && firmwareResponse.getCheckSum() != null) {

            // Every download writes to the same file name in the app's private files directory,
            // replacing the previous contents.
            File outputFile = new File(context.getFilesDir(), "firmware.bin");
            InputStream input = null;
            OutputStream output = null;

            try {
                startTimer();
                URL url = new URL(firmwareResponse.getUrl());
                // This connection supplies only the content length; the body is read through a
                // separate url.openStream() call.
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(outputFile);

                // 256 KiB buffer; each read fills up to this many bytes and count says how many
                // are valid.
                byte[] data = new byte[262144];
                int total = 0;
                int count;
                CRC32 crc32 = new CRC32();
                // The timer runs while read blocks and restarts after each chunk, so a stalled
                // download still enables the cancel button.
                while ((count = input.read(data)) != -1) {
                    stopTimer();
                    // calculate check sum
                    crc32.update(data, 0, count);
                    total += count;
                    // publishing the progress, when the server gave a length....
                    if (fileLength > 0) {
                        // Integer percentage, e.g. 524288 of 2097152 bytes gives 52428800 /
                        // 2097152 = 25.
                        publishProgress(total * 100 / fileLength);
                        Log.d(TAG, "Publishing - " + total * 100 / fileLength);
                    }
                    //writing data to file
                    output.write(data, 0, count);
                    startTimer();
                }
                stopTimer();
                // Long.toHexString gives lowercase hex with no leading zeros, e.g. 0x0A1B2C3D
                // becomes a1b2c3d, so equals succeeds only when the server's checksum has that
                // exact form.
                String fileCRC32 = Long.toHexString(crc32.getValue());

                // check check sum
                if (!fileCRC32.equals(firmwareResponse.getCheckSum())) {
                    return null;
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (IOException e) {
                stopTimer();
                e.printStackTrace();
                ((Activity) context).runOnUiThread(() -> {
                    dialog.setMessage(context.getString(R.string.connect_failed));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                });
                return null;
            } finally {
                // Closes what a checksum mismatch or an IO error left open.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            return outputFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The cast needs a MainActivity context; its dialog is reused when set.
        dialog = ((MainActivity) context).dialog;

        if (dialog == null) {
            dialog = new ProgressDialog(context);
        }
        dialog.setTitle(context.getString(R.string.download_firmware_from_server));
        dialog.setMessage(context.getString(R.string.downloading_progress, 0));
        // cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute,
        // so the file-path callback is not called; the isCancelled check keeps a second press from
        // repeating this.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.cancel), (dialog, which) -> {
            if (!isCancelled()) {
                onCancelled();
                cancel(true);
            }
            dialog.dismiss();
        });
        // Progress appears only as message text, so the dialog stays indeterminate.
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The dialog's buttons exist only after show(), so this lookup must follow dialog.show().
        Button btnCancel = dialog.getButton(ProgressDialog.BUTTON_POSITIVE);
        btnCancel.setEnabled(false);   /* Disabled until the download fails or times out */
    }

    @Override
    protected String doInBackground(Object... objects) {
        // With no session id no request is sent, and the toast asks for authorization.
        WebKlinikaApi api = new WebKlinikaApi(context);
        if (api.getSid() == null) {
            this.message = context.getResources().getString(R.string.authorization_required);
            return null;
        }

        // Sends the firmware version that the device reported.
        WebKlinikaApi.FirmwareRequest firmwareRequest = api.new FirmwareRequest(response.getFirmware());
        String updateNeededJson = null;

        try {
            updateNeededJson = firmwareRequest.postRequest(api);
            this.message = context.getResources().getString(R.string.bt_data_sended);
        } catch (Exception e) {
            e.printStackTrace();
            this.message = context.getResources().getString(R.string.send_bt_data_error);
        }

        // A failed request leaves updateNeededJson null, so the download is skipped.
        if (updateNeededJson != null) {
            FirmwareResponse firmwareResponse = new Gson().fromJson(updateNeededJson, FirmwareResponse.class);
            return downloadFile(firmwareResponse);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String filePath) {
        super.onPostExecute(filePath);
        // Null covers every failure path: no session, failed request, no update needed, missing
        // fields, IO error or checksum mismatch.
        if (filePath == null) {
            dialog.setMessage(context.getString(R.string.app_update_failure));
            dialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(true);
        }

        String finalMessage = message;
        ((Activity) context).runOnUiThread(() -> {
            if (finalMessage != null) {
                Toast.makeText(context, finalMessage, Toast.LENGTH_LONG).show();
            }
        });
        // A failure keeps the dialog with its message and the enabled cancel button.
        if (filePath != null) {
            dialog.dismiss();
        }

        // The callback runs on a new background thread, not the UI thread, and gets null on any
        // failure.
        Executors.newSingleThreadExecutor().execute(() -> callback.callback(filePath));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        ((Activity) context).runOnUiThread(() -> {
            // values[0] is the percentage from downloadFile.
            dialog.setMessage(context.getString(R.string.downloading_progress, values[0]));
        });
    }

    void stopTimer() {
        if (this.timeOutTimer != null) {
            timeOutTimer.cancel();
            timeOutTimer = null;
        }
    }

    void startTimer() {
        // Daemon timer thread, so a pending timeout does not keep the process alive.
        this.timeOutTimer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                Log.i(TAG, "Timeout");
                // dialog is null if the timer fires before onPreExecute has assigned it.
                if(dialog != null){
                    ((Activity) context).runOnUiThread(() -> {
                        dialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(true);
                    });
                }
            }
        };
        timeOutTimer.schedule(timerTask, TIMEOUT_TIME);
    }

    public interface GetFirmwareFilePathCallback {
        void callback(String filePath);
    }
}
