/*
 * Checks that UdpService hands the word and the ResultReceiver to its receiving task. A background
 * thread sends a datagram containing the word to the task's port on loopback until the first
 * result arrives. The test then expects a message result carrying the datagram text first and a
 * done result last.
 */
package ru.telnevia.ads;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.telnevia.ads.udp.UdpReceiverTask;
import ru.telnevia.ads.udp.UdpService;

@RunWith(RobolectricTestRunner.class)
public class UdpServiceTest {
    @Test
    public void handsWordAndReceiverToItsTask() throws Exception {
        // A ResultReceiver built with a null handler calls onReceiveResult on the thread that
        // sends the result, while the sender thread reads codes; the copy-on-write lists keep
        // those reads safe.
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                messages.add(resultData == null ? null : resultData.getString("message"));
            }
        };
        // UDP drops packets sent before anything is listening, so the datagram is resent every 100
        // ms until a result shows the task has received one.
        Thread sender = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                byte[] data = "device ads-word here".getBytes(StandardCharsets.UTF_8);
                while (codes.isEmpty()) {
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), UdpReceiverTask.PORT));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sender.start();
        UdpService service = Robolectric.buildService(UdpService.class).create().get();

        // onHandleIntent is called directly on the test thread instead of through a started
        // intent.
        service.onHandleIntent(new Intent().putExtra("WORD", "ads-word").putExtra("RECEIVER", receiver));
        // The sender stops once the first result has arrived, so this join ends after that.
        sender.join();

        assertEquals(UdpReceiverTask.RESULT_MESSAGE, (int) codes.get(0));
        assertEquals("device ads-word here", messages.get(0));
        // Only the last code has to be RESULT_DONE; any codes in between are not checked.
        assertEquals(UdpReceiverTask.RESULT_DONE, (int) codes.get(codes.size() - 1));
    }
}
