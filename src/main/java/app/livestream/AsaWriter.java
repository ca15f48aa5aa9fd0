package app.livestream;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the app's records to the NetMan: every message is an S record of 201 bytes (the 40-byte
 * head, operation, reference, destination id, payload length) followed by its payload. Write errors
 * are logged, not thrown; the reader of the same socket reports a lost connection.
 */
public class AsaWriter {
    private final static String TAG = "ASAWriter";
    private final static AtomicInteger connectionCount = new AtomicInteger();

    /** The 15-character id this connection sends under; user messages name it as their target. */
    public final String ownId;
    private final Socket socket;

    public AsaWriter(Socket socket) {
        this(socket, String.format("LIVE%05d%05d0", socket.getLocalPort() % 100000, connectionCount.incrementAndGet() % 100000));
    }

    public AsaWriter(Socket socket, String id) {
        this.socket = socket;
        this.ownId = id;
    }

    /** C: deliver livestream messages to this connection, D: stop delivering them. */
    public void sendCode(char code) {
        send(code, ' ', "", "");
    }

    /** R: asks for the next record the NetMan holds for this connection. */
    public void sendStatusRequest() {
        send('R', ' ', "", "");
    }

    /** T: a text to the NetMan; the empty text asks for the DLOC list. */
    public void sendText(String text) {
        send('T', ' ', "", text);
    }

    /** U L: a livestream message that the NetMan hands to the device with the given id. */
    public void sendUserMessage(String target, String xml) {
        send('U', 'L', target, xml);
    }

    private void send(char operation, char reference, String destination, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.ISO_8859_1);
        byte[] record = new byte[201 + data.length];
        Arrays.fill(record, 0, 201, (byte) ' ');
        record[0] = 'S';
        put(record, 1, 15, ownId);
        put(record, 26, 14, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        record[40] = (byte) operation;
        record[41] = (byte) reference;
        put(record, 42, 15, destination);
        put(record, 197, 4, String.format("%04d", data.length));
        System.arraycopy(data, 0, record, 201, data.length);
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (this) {
                out.write(record);
                out.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "unable to send " + operation + " record: " + e.getMessage());
        }
    }

    private static void put(byte[] record, int offset, int length, String text) {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, record, offset, Math.min(length, bytes.length));
    }
}
