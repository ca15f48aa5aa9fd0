package de.dordefen.livestream;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Reader thread that reads one record per loop pass from the stream (a record cut by a read
 * timeout is finished in the next pass) and posts a copy to the handler. It stops on end of
 * stream, an unknown record type, an unreadable length field or an IO error.
 */
public class TelegramReader extends Thread {
    private final String logTag = "ASAReader";

    public volatile boolean running = true; //!< property set to false when an error occurs.
    /**
     * This only silences the error messages. The reader still stops under the same conditions.
     */
    public volatile boolean suppressErrors = false;  //!< set this to true to suppress error generation

    private InputStream inputStream;            //!< stream to read incoming NetMan status records
    private Handler handler;                    //!< handler for telegrams read
    /**
     * Sets the what of every record message. Error messages always use Event.error, whatever this
     * is.
     */
    private final StreamStateMachine.Event messageType; //!< type of message to send to the handler

    /**
     *  constructor that initializes the message type to StreamStateMachine.Event.telegram
     * @param istream   wire stream for reading NetMan status records
     * @param h     handler to send telegram messages
     */
    public TelegramReader(InputStream istream, Handler h) {
        suppressErrors = false;
        inputStream = istream;
        handler = h;
        messageType = StreamStateMachine.Event.telegram;
    }

    /**
     * constructor with type of message to send
     * @param istream   wire stream for reading NetMan status records
     * @param h     handler to send telegram messages
     * @param type  StreamStateMachine.Event type to mark incoming messages
     */
    public TelegramReader(InputStream istream, Handler h, StreamStateMachine.Event type) {
        suppressErrors = false;
        inputStream = istream;
        handler = h;
        messageType = type;
    }

    /**
     * function to generate telegram event messages.
     * @param t byte array received
     */
    private void sendTelegram(byte [] t) {
        // The receiving handler must read the record under the key "telegram".
        Message m = handler.obtainMessage();
        m.what = messageType.ordinal();
        Bundle data = new Bundle();
        data.putByteArray("telegram", t);
        m.setData(data);
        handler.sendMessage(m);
    }

    /**
     * function to generate error event messages
     * @param e     error string
     */
    private void sendError(String e) {
        // The receiving handler must read the text under the key "error".
        Message m = handler.obtainMessage();
        m.what = StreamStateMachine.Event.error.ordinal();
        Bundle data = new Bundle();
        data.putString("error", e);
        m.setData(data);
        handler.sendMessage(m);
    }

    /**
     * the main loop of the telegram reader thread
     */
    @Override
    public void run() {
        int ntoread, nread, btotal = 0;
        byte [] buffer = null;
        boolean tnr, eof;
        int srl = 0;            // length of S record payload
        int brl = 0;          // length of B record payload
        String error = "NetMan nicht erreichbar";

        // Only this thread clears running on a fatal condition. A change from outside takes effect
        // only after the current read returns.
        while( running ) {
            try {
                // read and receive all kinds of records; after a read timeout btotal bytes of the
                // record are already in the buffer and this pass goes on with them:
                if( btotal == 0 )
                    buffer = new byte[4096];
                eof = false;
                tnr = btotal >= 40;
                // always read a full 40 byte header:
                ntoread = 40 - btotal;
                // A read may return fewer bytes than asked for, so this loops until all 40 header
                // bytes are in or read returns -1. A return of 0 simply loops again.
                while( !tnr && ! eof ) {
                    nread = inputStream.read(buffer, btotal, ntoread);
                    if( nread >= 0 ) {
                        btotal += nread;
                        ntoread -= nread;
                        if( ntoread <= 0 )
                            tnr = true;
                    } else
                        eof = true;
                }
                if( eof ) {
                    if( !suppressErrors )
                        sendError("NetMan nicht erreichbar");
                    running = false;
                } else {
                    // we have read a full header into the buffer
                    // now find out if we have a known message type:
                    char mt = (char) buffer[0];

                    // read in the remaining part of the record:
                    if( mt == 'S' )
                        ntoread = 201-btotal;
                    else if( mt == 'B' )
                        ntoread = 45-btotal;
                    else if( mt == 'E' )
                        ntoread = 125-btotal;
                    else {
                        if( !suppressErrors )
                            sendError("Protokoll Fehler");
                        // The break leaves the outer loop, so the thread ends after at most one
                        // protocol error message.
                        running = false;
                        break;
                    }

                    // Reads the rest of the fixed part. The fixed parts total 201 bytes for S, 45
                    // for B and 125 for E, so after the 40-byte header 161, 5 or 85 bytes remain.
                    tnr = ntoread <= 0;
                    while( !tnr && ! eof ) {
                        nread = inputStream.read(buffer, btotal, ntoread);
                        if( nread >= 0 ) {
                            btotal += nread;
                            ntoread -= nread;
                            if( ntoread <= 0 )
                                tnr = true;
                        } else
                            eof = true;
                    }

                    if( eof ) {
                        if( !suppressErrors )
                            sendError("NetMan nicht erreichbar");
                        running = false;
                    } else {
                        tnr = false;        // whether a payload remains to be read
                        // An S record holds its payload length as 4 ASCII decimal digits at
                        // offsets 197 to 200, its last fixed bytes. For example "0012" means 12
                        // more bytes, and 0 means no payload.
                        if( mt == 'S' ) {
                            String s = new String(buffer,197,4);
                            try {
                                srl = Integer.parseUnsignedInt(s, 10);
                                if (srl > 0) {
                                    tnr = true;
                                    ntoread = 201 + srl - btotal;
                                }
                            } catch (java.lang.NumberFormatException e) {
                                // Any non-digit, such as a space, ends the reader with this
                                // message instead of the default one. Setting eof also skips the
                                // payload read.
                                error = "NetMan Protokollfehler";
                                eof = true;
                                running = false;
                            }
                        } else if( mt == 'B' ) {
                            // In a B record the length digits sit at offsets 41 to 44, the last
                            // four of its 45 fixed bytes.
                            String s = new String(buffer,41,4);
                            try {
                                brl = Integer.parseUnsignedInt(s, 10);
                                if (brl > 0) {
                                    tnr = true;
                                    ntoread = 45 + brl - btotal;
                                }
                            } catch (java.lang.NumberFormatException e) {
                                error = "NetMan Protokollfehler";
                                eof = true;
                                running = false;
                            }
                        } else if( mt == 'E' ) {
                            // an E record has no payload beyond its fixed 125 bytes
                            ntoread = 0;
                        }
                        // Four digits allow at most 9999 payload bytes, so an S record can reach
                        // 201 + 9999 = 10200 bytes. The buffer is grown to fit before reading.
                        if( tnr && btotal + ntoread > buffer.length )
                            buffer = Arrays.copyOf(buffer, btotal + ntoread);
                        while( tnr && ! eof ) {
                            nread = inputStream.read(buffer, btotal, ntoread);
                            if( nread >= 0 ) {
                                btotal += nread;
                                ntoread -= nread;
                                if( ntoread <= 0 )
                                    tnr = false;
                            } else
                                eof = true;
                        }

                        if( eof ) {
                            if( !suppressErrors )
                                sendError(error);
                            running = false;
                        } else {
                            // complete record read finally
                            byte[] t = new byte[btotal];
                            // Only the btotal bytes actually read are copied, so the handler gets
                            // an array exactly one record long.
                            System.arraycopy(buffer, 0, t, 0, btotal);
                            sendTelegram(t);
                            btotal = 0;
                        }
                    }
                }
            } catch( SocketTimeoutException e ) {
                // A timeout is not fatal. running stays true, and the next pass goes on with the
                // bytes of the record read so far.
                Log.i(logTag, "reader timeout");
            } catch( IOException e ) {
                Log.e(logTag, "IO Exception caught: " + e.getMessage());
                e.printStackTrace();
                // Any other IO error ends the loop after the error message and a one-second pause.
                running = false;
                if( !suppressErrors )
                    sendError("Netzwerkfehler");
                try {
                    Thread.sleep(1000);
                } catch( InterruptedException ie ) {
                    Log.e(logTag,"error calling sleep(): "+ie.getMessage());
                    ie.printStackTrace();
                }
            }
        }
        Log.i(logTag, "terminating");
    }
}
