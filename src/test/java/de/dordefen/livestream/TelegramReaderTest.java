/*
 * Feeds TelegramReader records over a loopback socket and from a byte array, and checks the
 * messages it posts to a Handler on the main looper. Each complete record must arrive as one
 * telegram message holding exactly its bytes. This holds even when the record is written in pieces
 * with pauses longer than the socket's read timeout. End of stream and a malformed record must
 * each produce one error message, after which the reader thread must end.
 */
package de.dordefen.livestream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import host.LivestreamHost;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelegramReaderTest {
    private final List<Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper may recycle msg once handleMessage returns, so a copy is kept for the
            // assertions.
            received.add(Message.obtain(msg));
        }
    };

    @Test
    public void recordsAreFramedFromPiecesAndTheReaderEndsWithItsError() throws Exception {
        byte[] status = AsaParserTest.statusRecord('U', 'L', ' ', "<livestream version=\"1.2\"/>");
        byte[] blob = AsaParserTest.blobRecord('E', "LIVESTREAM".getBytes());
        // Port 0 picks a free port; a backlog of 1 is enough for the single client below.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
        socket.setSoTimeout(50);   // the reader times out in each pause between the pieces
        OutputStream out = server.accept().getOutputStream();
        // The reader gets the client side's stream, and the accepted server side is the writer.
        TelegramReader reader = new TelegramReader(socket.getInputStream(), handler);
        reader.start();
        // the S record in pieces: part of the head, the rest of the head and part of the fixed part,
        // the rest of it and part of the payload, the rest
        for (int[] piece : new int[][]{{0, 25}, {25, 100}, {100, 210}, {210, status.length}}) {
            out.write(status, piece[0], piece[1] - piece[0]);
            out.flush();
            Thread.sleep(100);
        }
        out.write(blob);
        out.flush();
        // The first message must already hold the whole status record, so no piece is posted on
        // its own.
        assertTrue(LivestreamHost.waitFor(() -> received.size() == 2, 5000));
        assertTelegram(status, received.get(0));
        assertTelegram(blob, received.get(1));

        // end of stream: the NetMan is gone
        out.close();
        // Closing the writer ends the client's stream, which the reader must report with this
        // error text.
        assertError("NetMan nicht erreichbar", reader);
        socket.close();
        server.close();

        // a length that is no number
        byte[] broken = status.clone();
        Arrays.fill(broken, 197, 201, (byte) ' ');
        // A byte array needs no socket, so the reader meets the broken record at once.
        reader = new TelegramReader(new ByteArrayInputStream(broken), handler);
        reader.start();
        assertError("NetMan Protokollfehler", reader);
    }

    private static void assertTelegram(byte[] record, Message message) {
        // A telegram message carries the event ordinal in what and the raw record under the key
        // "telegram".
        assertEquals(StreamStateMachine.Event.telegram.ordinal(), message.what);
        assertArrayEquals(record, message.getData().getByteArray("telegram"));
    }

    private void assertError(String error, TelegramReader reader) throws InterruptedException {
        // Earlier telegram messages are cleared so that only the one expected error is counted.
        received.clear();
        assertTrue(LivestreamHost.waitFor(() -> received.size() == 1, 5000));
        assertEquals(StreamStateMachine.Event.error.ordinal(), received.get(0).what);
        assertEquals(error, received.get(0).getData().getString("error"));
        // The reader must stop by itself after posting its error; join waits at most two seconds.
        reader.join(2000);
        assertFalse(reader.isAlive());
    }
}
