package ru.telnevia.ads.udp;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the ad and statistics library's UDP receiver (that library and its server are not
 * here): listens on {@link #PORT} and hands every datagram that contains the word to the
 * receiver (RESULT_MESSAGE with "message" and "address"), at most UdpService's limit of them;
 * it ends after TIMEOUT_MILLIS without a datagram, with RESULT_DONE, or with RESULT_ERROR and
 * "error" when the socket fails. The service runs it on its worker thread and stops after it.
 */
public final class UdpReceiverTask {
    public static final int PORT = 47474;
    public static final int RESULT_MESSAGE = 1;
    public static final int RESULT_DONE = 0;
    public static final int RESULT_ERROR = -1;
    private static final int TIMEOUT_MILLIS = 2000;

    private final String word;
    private final ResultReceiver receiver;

    public UdpReceiverTask(String word, ResultReceiver receiver, UdpService service) {
        this.word = word;
        this.receiver = receiver;
    }

    public void run() {
        try (DatagramSocket socket = new DatagramSocket(PORT)) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            byte[] buffer = new byte[1500];
            int count = 0;
            while (count < UdpService.getLimit()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (message.contains(word)) {
                    count++;
                    Bundle result = new Bundle();
                    result.putString("message", message);
                    result.putString("address", packet.getAddress().getHostAddress());
                    receiver.send(RESULT_MESSAGE, result);
                }
            }
            receiver.send(RESULT_DONE, null);
        } catch (IOException e) {
            Bundle result = new Bundle();
            result.putString("error", e.toString());
            receiver.send(RESULT_ERROR, result);
        }
    }
}
