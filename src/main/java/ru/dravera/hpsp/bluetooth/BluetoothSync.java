/*
 * Sends program contents and alarms to a device over an RFCOMM socket as one ASCII text. The text
 * holds frequency and duration pairs, then a colon, then the time until each enabled alarm, then a
 * full stop. Each content and each alarm is built in a small buffer and written as soon as it is
 * complete. The result is the number of bytes written, or 0 after an I/O failure.
 */
package ru.dravera.hpsp.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;

import ru.dravera.hpsp.model.Alarm;
import ru.dravera.hpsp.model.ProgramContent;

public class BluetoothSync extends BaseBluetoothSync {
    private final static String LOG_TAG = BluetoothSync.class.getName();

    public BluetoothSync(BluetoothDevice btDevice, UUID uuid) {
        super(btDevice, uuid);
    }

    @Override
    public int sendData(TransferData data) {
        BluetoothSocket sock = null;
        OutputStream out = null;
        int bytesSent = 0;
        try {

            sock = btDevice.createRfcommSocketToServiceRecord(uuid);
            sock.connect();

            // This is local midnight today in the default time zone; the difference below is the
            // milliseconds elapsed since then, the base for every alarm delay.
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            long timeFromMidnightInMilliSeconds = System.currentTimeMillis() - midnight.getTimeInMillis();

            out = sock.getOutputStream();

            Charset charset = Charset.forName("US-ASCII");

            // формат F1 T1;...;Fn Tn:A1,...,Am.
            // Fn Tn - Frequency and duration
            // Am - milliseconds from now until an enabled alarm next goes off

            ByteBuffer buf = ByteBuffer.allocate(11 + 11);

            // Two contents of 100/30 and 200/60, with enabled alarms giving 84,600,000 and
            // 1,800,000, produce 100 30;200 60:84600000,1800000. which is 31 bytes.
            for (Iterator<ProgramContent> iterator = data.programContents.iterator(); iterator.hasNext();) {
                ProgramContent content = iterator.next();
                buf.put(String.valueOf(content.getFrequency()).getBytes(charset))
                   .put((byte) ' ')
                   .put(String.valueOf(content.getDuration()).getBytes(charset));
                if (iterator.hasNext()) {
                    buf.put((byte) ';');
                }
                out.write(buf.array(), buf.arrayOffset(), buf.position());
                bytesSent += buf.position();
                buf.rewind();
            }
            // The colon and the full stop are always sent, so empty lists give the two-byte
            // message :. and a return of 2.
            out.write((byte) ':');
            bytesSent += 1;
            int alarmsSent = 0;
            for (Iterator<Alarm> iterator = data.alarms.iterator(); iterator.hasNext();) {
                Alarm alarm = iterator.next();
                // Disabled alarms are skipped entirely and leave no gap between commas.
                if (alarm.getStatus() == true) {
                    // With the current offset at 5,400,000: an alarm value of 3,600,000 (passed
                    // today, so tomorrow) becomes 84,600,000, and 7,200,000 becomes 1,800,000.
                    // The time of day is taken in the default time zone, as the offset is.
                    long msSinceMidnight = alarm.getTime().getTime() + TimeZone.getDefault().getOffset(alarm.getTime().getTime());
                    // An alarm exactly at the current time of day goes to the else branch and
                    // gives 0, not a full day.
                    if( timeFromMidnightInMilliSeconds >  msSinceMidnight )
                        msSinceMidnight = msSinceMidnight + (60 * 60 * 24 * 1000L) - timeFromMidnightInMilliSeconds;
                    else
                        msSinceMidnight = msSinceMidnight - timeFromMidnightInMilliSeconds;
                    String formatted = String.valueOf(msSinceMidnight);
                    // Commas go only between the alarms sent.
                    if(alarmsSent++ > 0) {
                        buf.put((byte)',');
                    }
                    buf.put(formatted.getBytes( charset ));
                    out.write(buf.array(), buf.arrayOffset(), buf.position());
                    bytesSent += buf.position();
                    buf.rewind();
                }

            }
            out.write((byte)'.');
            bytesSent += 1;
            out.flush();
            Log.d("Bluetooth", bytesSent + " bytes sent to " + btDevice.getName() + " " + btDevice.getAddress());
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed sending data to " + btDevice.getName(), e);
            bytesSent = 0;
        } finally {
            // The stream is closed before the socket, each in its own try so that one failed close
            // does not skip the other.
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed to close out stream", e);
                }
            }
            if (sock != null) {
                try {
                    sock.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed closing socket", e);
                }
            }
        }
        return bytesSent;
    }
}
