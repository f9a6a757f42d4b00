/*
 * Sends program contents to a device over an RFCOMM socket as numbered binary blocks, waiting for
 * a reply after each block before the next one goes out. Each block holds a big-endian short block
 * number and up to five records, each an int frequency and a short duration. A record of -1 and -1
 * marks the end: it goes inside the last block if that block has room, or in a block of its own.
 * The result is the number of bytes written, or 0 after any failure.
 */
package ru.dravera.hpsp.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.UUID;

import ru.dravera.hpsp.model.ProgramContent;

public class BluetoothDSSync extends BaseBluetoothSync {
    private final String LOG_TAG = BluetoothDSSync.class.getName();

    public BluetoothDSSync(BluetoothDevice btDevice, UUID uuid) {
        super(btDevice, uuid);
    }

    @Override
    public int sendData(TransferData data) {
        BluetoothSocket sock = null;
        OutputStream out = null;
        InputStream in = null;
        int bytesSent = 0;

        try {
            Log.d(LOG_TAG, "Starting BT programs transfer");
            sock = btDevice.createRfcommSocketToServiceRecord(uuid);
            sock.connect();
            out = sock.getOutputStream();
            in = sock.getInputStream();

            // блок: номер (short) + до 5 записей (частота int, длительность short)
            ByteBuffer buf = ByteBuffer.allocate(32);
            // With seven contents, block 0 carries five records (32 bytes) and block 1 carries two
            // records plus the end record (20 bytes), 52 bytes in all. With five contents, block 0
            // takes 32 bytes and an 8-byte end block follows, 40 in all. An empty list sends
            // nothing and returns 0.
            Iterator<ProgramContent> iterator = data.getProgramContents().iterator();
            int i = 0;
            short block_num = 0;
            while (iterator.hasNext()) {
                buf.putShort(block_num);
                block_num++;
                // The counter reaches 0 again only in the 65,536th block, after it wraps. That
                // block then starts with a zero record, which leaves room for four contents.
                if(block_num == 0) {
                    buf.putInt(0).putShort((short) 0);
                    i = 1;
                }
                for(; i < 5 && iterator.hasNext(); ++i) {
                    ProgramContent content = iterator.next();
                    buf.putInt(content.getFrequency())
                            .putShort((short) content.getDuration());
                }
                if (!iterator.hasNext() && i < 5) {
                    buf.putInt(-1).putShort((short) -1);
                }
                // rewind only resets the position, so each block overwrites the bytes of the
                // previous one, and just position() bytes are written.
                out.write(buf.array(), buf.arrayOffset(), buf.position());
                bytesSent += buf.position();
                buf.rewind();
                // ожидание подтверждения от устройства
                byte[] response = new byte[4];
                int ri = 0;
                // Looks for a reply every 500 ms and throws on the 11th empty look, about 5.5 s in
                // total, so a silent device does not block the read. Any bytes received count as
                // the reply; their content is not checked.
                while(in.available() <= 0) {
                    Thread.sleep(500);
                    if(++ri > 10) {
                        throw new Exception("no feedback");
                    }
                }
                in.read(response);
                // This end block is written after the reply to a full last block, and no reply is
                // awaited for it.
                if (!iterator.hasNext() && i >= 5) {
                    // отдельный блок-терминатор, если последний блок заполнен полностью
                    buf.putShort(block_num).putInt(-1).putShort((short) -1);
                    out.write(buf.array(), buf.arrayOffset(), buf.position());
                    bytesSent += buf.position();
                    buf.rewind();
                    block_num++;
                }
                // i counts the records in the current block, so it must restart at 0 for each new
                // block.
                i = 0;
            }
            out.flush();
            Log.d("Bluetooth", bytesSent + " bytes sent to " + btDevice.getName() + " " + btDevice.getAddress());
        } catch (IOException e) {
            e.printStackTrace();
            bytesSent = 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
            bytesSent = 0;
        } catch (Exception e) {
            e.printStackTrace();
            bytesSent = 0;
        } finally {
            // The streams are closed before the socket, each in its own try so that one failed
            // close does not skip the rest.
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed to close in stream", e);
                }
            }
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
        // After a failure this is 0, as the caller reads 0 as a failed transfer.
        return bytesSent;
    }

    /**
     * Reads the first two bytes as a big-endian short, so {0x01, 0x02} gives 258; an array shorter
     * than two bytes gives -1.
     */
    protected short byteArrayToShort(byte[] bytes) {
        if(bytes.length >= 2) {
            return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF) );
        } else {
            return (short)-1;
        }
    }
}
