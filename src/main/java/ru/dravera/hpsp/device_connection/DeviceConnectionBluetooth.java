/*
 * Sends the program contents and all stored alarms to a classic Bluetooth device. The contents
 * come from getContentsToWrite() and the alarms from the database handler. Both are packed into
 * one TransferData and sent by a background task that shows a progress dialog. The sync object
 * comes from getBluetoothSync, so subclasses can change the protocol while keeping the gathering
 * and dialog logic.
 */
package ru.dravera.hpsp.device_connection;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.List;
import java.util.UUID;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.bluetooth.BaseBluetoothSync;
import ru.dravera.hpsp.bluetooth.BluetoothSync;
import ru.dravera.hpsp.bluetooth.TransferData;
import ru.dravera.hpsp.model.Alarm;
import ru.dravera.hpsp.model.ProgramContent;

public class DeviceConnectionBluetooth extends DeviceConnectionBluetoothBase {
    public DeviceConnectionBluetooth() {
        this.setDeviceConnectionType(DeviceConnectionType.bluetooth);
    }

    protected void startWriteCourses()	{
        List<ProgramContent> listContent = getContentsToWrite();
        List<Alarm> listAlarm = this.getDatabaseHandler().getAllAlarm();

        // The service UUID comes from a string resource; the factory method below decides which
        // sync class uses it.
        BaseBluetoothSync bluetoothSync = this.getBluetoothSync(UUID.fromString(this.getContext().getString(R.string.sps_uuid)));
        BluetoothSyncTask bluetoothTask = new BluetoothSyncTask(this.getContext(), bluetoothSync);
        bluetoothTask.execute(new TransferData(listContent, listAlarm));
    }

    protected BaseBluetoothSync getBluetoothSync(UUID uuid){
        return new BluetoothSync(this.getBtDevice(), uuid);
    }

    /**
     * Shows a non-cancelable progress dialog whose OK button stays disabled until the transfer
     * ends, so the user cannot dismiss it mid-send.
     */
    private class BluetoothSyncTask extends AsyncTask<TransferData, Void, Integer> {
        private final String LOG_TAG = BluetoothSyncTask.class.getName();
        private final ProgressDialog dialog;
        private final BaseBluetoothSync bluetoothSync;

        BluetoothSyncTask(Context context, BaseBluetoothSync bluetoothSync) {
            this.bluetoothSync = bluetoothSync;
            dialog = new ProgressDialog(context);
            this.dialog.setTitle(getContext().getString(R.string.data_transfer_to_device));
            this.dialog.setIndeterminate(true);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getContext().getString(R.string.connecting_to_device));
            this.dialog.show();
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        /**
         * Sums the bytes reported by sendData for each item; a total of 0 is read as failure in
         * onPostExecute.
         */
        @Override
        protected Integer doInBackground(TransferData... listData) {
            int bytesSent = 0;
            for (TransferData data : listData) {
                bytesSent += this.bluetoothSync.sendData(data);
            }
            return bytesSent;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Clearing the indeterminate drawable stops the spinner before the result message is
            // shown and OK is enabled.
            this.dialog.setIndeterminateDrawable(null);
            this.dialog.setMessage(getContext().getString(result == 0 ? R.string.data_transfer_failed : R.string.data_transfer_succeeded));
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }
}
