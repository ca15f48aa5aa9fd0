/*
 * Runs a livestream client as a state machine on its own handler thread: it finds a network
 * manager, connects to it over TCP, fetches and shows a station list, streams live status records,
 * and runs a multi-phase protocol pretest plus a later test-data phase. Every input arrives as a
 * Message whose what is a StreamStateMachine.Event ordinal. This includes discovery results,
 * telegrams from the reader threads and requests from the UI side. ControllerHandler applies each
 * event to stateMachine and then acts on the state it reached. Actions often queue a follow-up
 * event on the same handler, such as epsilon, error, live_data, next_pretest or a delayed timeout,
 * and it runs only after the current message returns, so one input can walk through several states
 * in order. Results and status texts go to the UI handler as messages with numeric what codes and
 * Bundle payloads, and the thread must be started before getHandler returns non-null.
 */
package de.dordefen.livestream;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.livestream.AsaWriter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Extends HandlerThread, so start() must run before any event can be posted: the handler that
 * receives every event is only created in onLooperPrepared on this thread.
 */
public class Controller extends HandlerThread {
    /**
     * Static, so all Controller instances share whichever handler onLooperPrepared created last;
     * it stays null until a started instance has prepared its looper.
     */
    private static Handler handler;
    private final WifiManager wifiManager;
    private final String logTag = "ASAController";
    private Context context;
    private Handler uiHandler;
    /**
     * Replaced by the Bundle of each incoming message at the start of handleMessage, so keys such
     * as telegram, address, dloc and error are read from the message that caused the current
     * state; the send*ToService methods also put their payloads into it.
     */
    Bundle data;
    public boolean initialised;
    private String netmanAddress;
    private String netmanVersion;
    private AsaWriter writer;
    private AsaWriter writer2;
    private TelegramReader reader;
    private TelegramReader reader2;
    private Socket socket;
    private Socket socket2;
    private AsaParser telegramDecoder;
    private StreamStateMachine stateMachine;
    /**
     * Station telegrams taken from the finished list blob in PARSE_DLOC_LIST; null until a
     * complete list has arrived, and SELECT both sends it to the UI and uses it for stop commands.
     */
    ArrayList dlocList;
    /**
     * The station named by the latest start message; pretest and phase-3 commands are addressed to
     * its targetId.
     */
    Telegram dloc;
    /**
     * The station a start command was last sent to; STOP, TERM and the negative-error restart in
     * PARSE_LIVE_DATA address it rather than dloc.
     */
    Telegram activeDloc;
    /**
     * Set once the stop command has gone to every listed station; only the constructor and SELECT
     * assign it, so those stops go out at most once per Controller.
     */
    private boolean listSent;
    /**
     * Each entry is used as a regular expression that must match a station's whole targetId; a
     * match makes start_streaming use rate 5.
     */
    private final String[] supportedDevices = {"BB-ALS-BOX"};
    /**
     * Replaced by a new report in start_testing; its phase field chooses the rate in send_start
     * and the scoring step in settle_stopp_2.
     */
    private TestReport pretestData;
    /**
     * Local receive time minus record timestamp, in milliseconds, for the first live telegram
     * after a start; reset to 0 on every start.
     */
    private long timeOffset;
    /**
     * True until the first live telegram after a start has stored its delay in timeOffset.
     */
    private boolean firstTelegram;
    /**
     * Samples from the primary connection counted during the unicast and broadcast phases.
     */
    private int recordCount;
    /**
     * Samples from the second connection; reset together with recordCount just before that
     * connection is opened.
     */
    private int packetCount;
    /**
     * Samples that still arrive in settle_stopp_2 after a stop command; reset by each send_start,
     * so it covers one phase only.
     */
    private int settleCount;


    /**
     * Only prepares state: no socket is opened here, and the connection is made later in
     * create_writer with the address from the incoming message.
     */
    public Controller(Handler uiHandler, WifiManager wm, Context context) {
        super("Controller");
        this.initialised = false;
        this.writer = null;
        this.reader = null;
        this.socket = null;
        // One decoder is shared by every state; its rate and last parsed telegram carry over
        // between messages.
        this.telegramDecoder = new AsaParser();
        this.stateMachine = new StreamStateMachine();
        this.data = new Bundle();
        this.dlocList = null;
        this.dloc = null;
        this.activeDloc = null;
        this.listSent = false;
        this.writer2 = null;
        this.reader2 = null;
        this.socket2 = null;
        this.settleCount = 0;
        Log.d("ASAController", "creating new controller");
        wifiManager = wm;
        this.uiHandler = uiHandler;
        this.context = context;
        this.firstTelegram = true;
        this.timeOffset = 0;
        this.pretestData = new TestReport();

    }

    /**
     * Stops the reader before the socket is closed: running is cleared and join waits for the
     * reader thread to end, then writer and reader are dropped and the socket is closed if it is
     * still open and connected. An interrupted join is only logged, and the fields are cleared
     * anyway, so a later initialiseWriter starts from null.
     */
    private void closeFirstWriter() {
        Log.d("ASASERV", "Controller closeWriter");
        if (this.reader != null) {
            this.reader.running = false;
            try {
                this.reader.join();
            } catch (InterruptedException e) {
                Log.e(this.logTag, "unable to join reader thread: " + e.getMessage());
                e.printStackTrace();
            }
        }
        this.writer = null;
        this.reader = null;
        if (this.socket != null && !this.socket.isClosed() && this.socket.isConnected()) {
            try {
                this.socket.close();
            } catch (IOException e) {
                Log.e(this.logTag, "unable to close socket: " + e.getMessage());
            }
        }

        this.socket = null;
    }

    /**
     * Same teardown as closeFirstWriter, for the second connection used only in the unicast and
     * broadcast pretest phases.
     */
    private void closeSecondWriter() {
        Log.d("ASASERV", "Controller closeWriter");
        if (this.reader2 != null) {
            this.reader2.running = false;
            try {
                this.reader2.join();
            } catch (InterruptedException e) {
                Log.e(this.logTag, "unable to join reader thread: " + e.getMessage());
                e.printStackTrace();
            }
        }
        this.writer2 = null;
        this.reader2 = null;
        if (this.socket2 != null && !this.socket2.isClosed() && this.socket2.isConnected()) {
            try {
                this.socket2.close();
            } catch (IOException e) {
                Log.e(this.logTag, "unable to close socket: " + e.getMessage());
            }
        }

        this.socket2 = null;
    }

    /**
     * Opens the primary TCP connection to ip on port 23232, replacing any earlier socket, and
     * starts a TelegramReader that posts received telegrams to this controller's handler. Reads on
     * the socket time out after 5000 ms, while connect is called without a timeout of its own, so
     * it blocks until it succeeds or fails. An IOException from connect or getInputStream goes to
     * the caller; in create_writer that leads to an error text and an error event.
     */
    private void initialiseWriter(String ip) throws IOException {
        InetSocketAddress sockaddr;
        sockaddr = new InetSocketAddress(ip, 23232);

        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
                Log.e(this.logTag, "unable to close socket: " + e.getMessage());
            }
        }
        // A fresh Socket is needed each time because a closed socket cannot be connected again.
        this.socket = new Socket();
        Log.d("ASASERV", "Controller InitialiseWriter");
        try {
            // A failure here is only logged; the connect below is still attempted.
            this.socket.setSoTimeout(5000);
        } catch (SocketException e) {
            Log.e(this.logTag, "error setting socket timeout: " + e.getMessage());
            e.printStackTrace();
        }
        this.socket.connect(sockaddr);
        this.writer = new AsaWriter(this.socket);
        // An older reader is only flagged and interrupted, not joined, before the new one starts
        // posting to the same handler.
        if (this.reader != null) {
            this.reader.running = false;
            this.reader.interrupt();
        }
        // getHandler must already be non-null; this method only runs from handleMessage, where the
        // looper is prepared.
        this.reader = new TelegramReader(socket.getInputStream(), getHandler());
        reader.start();

    }

    /**
     * Opens a second connection to the same address and port for the unicast and broadcast pretest
     * phases. It needs the primary writer to exist, since the second identity is derived from
     * writer.ownId.
     */
    private void initialiseWriter2(String ip) throws IOException {
        InetSocketAddress sockaddr;
        sockaddr = new InetSocketAddress(ip, 23232);

        if (this.socket2 != null) {
            try {
                this.socket2.close();
            } catch (Exception e) {
                Log.e(this.logTag, "unable to close socket: " + e.getMessage());
            }
        }
        this.socket2 = new Socket();
        Log.d("ASASERV", "Controller InitialiseWriter");
        try {
            this.socket2.setSoTimeout(5000);
        } catch (SocketException e) {
            Log.e(this.logTag, "error setting socket timeout: " + e.getMessage());
            e.printStackTrace();
        }
        this.socket2.connect(sockaddr);
        // the second connection uses the first writer's id with its last byte incremented
        String source = this.writer.ownId;
        // ISO-8859-1 maps each char below 256 to one byte and back, so only the last character
        // changes; for example, an id ending in '1' becomes one ending in '2'. Byte arithmetic
        // wraps, so a last byte of 0xFF becomes 0x00, and an empty id has no last byte and throws.
        byte[] arr = source.getBytes(StandardCharsets.ISO_8859_1);
        arr[arr.length - 1] += 1;

        source = new String(arr, StandardCharsets.ISO_8859_1);
        this.writer2 = new AsaWriter(this.socket2, source);
        if (this.reader2 != null) {
            this.reader2.running = false;
            this.reader2.interrupt();
        }
        // Its telegrams arrive as telegram2 events, which the pretest states count in packetCount
        // apart from the primary connection.
        this.reader2 = new TelegramReader(socket2.getInputStream(), getHandler(), StreamStateMachine.Event.telegram2);
        reader2.start();

    }


    /**
     * Sends code 'D' on the primary connection; STOP and TERM send it after the station stop
     * message.
     */
    private void writeDCommand() {
        this.writer.sendCode('D');
    }

    /**
     * Counterpart of writeDCommand for the second connection, used when the unicast and broadcast
     * tests end or are aborted.
     */
    private void writeDCommandSecondary() {
        this.writer2.sendCode('D');
    }


    /**
     * Posts event to this controller's own handler after delay milliseconds; what carries the enum
     * ordinal, which handleMessage maps back with Event.values(), so the enum order is the message
     * format.
     */
    private void sendEventDelayed(StreamStateMachine.Event event, long delay) {
        Message sendMessage = this.getHandler().obtainMessage();
        sendMessage.what = event.ordinal();
        this.getHandler().sendMessageDelayed(sendMessage, delay);
    }

    /**
     * Sends message code 1008 to the UI handler with the station list plus the stored address and
     * version. A copy of data is attached, so later puts into data are not seen in the sent
     * Bundle.
     */
    private void sendDlocListToService(ArrayList list) {
        Log.d("ASAController", "Controller sendDlocListToService");
        Message outMessage = uiHandler.obtainMessage();
        outMessage.what = 1008;
        // The list is stored under key dloc; ERROR calls this with an empty list.
        this.data.putParcelableArrayList("dloc", list);
        this.data.putString("NetmanAdress", this.netmanAddress);
        this.data.putString("NetmanVersion", this.netmanVersion);
        outMessage.setData(new Bundle(this.data));
        uiHandler.sendMessage(outMessage);
    }

    /**
     * Sends message code 1011 with a text under key error in a copied Bundle; several states use
     * it for progress texts, and ERROR uses it to forward the error from the incoming message.
     */
    private void sendErrorToService(String errorMsg) {
        Log.d("ASAController", "Controller sendDlocListToService");
        Message outMessage = uiHandler.obtainMessage();
        outMessage.what = 1011;
        this.data.putString("error", errorMsg);
        outMessage.setData(new Bundle(this.data));
        uiHandler.sendMessage(outMessage);
    }

    /**
     * Queues event behind any messages already on this handler, so it is handled only after the
     * current handleMessage returns.
     */
    private void sendEventMessage(StreamStateMachine.Event event) {
        Message sendMessage = this.getHandler().obtainMessage();
        sendMessage.what = event.ordinal();
        this.getHandler().sendMessage(sendMessage);
    }

    /**
     * Sends only a message code with no Bundle; pretest_done uses it with 1017 when test_stopped
     * arrives.
     */
    private void sendEventIdToService(int e) {
        Log.d("ASAController", "Controller sendEventToService");
        Message outMessage = uiHandler.obtainMessage();
        outMessage.what = e;
        uiHandler.sendMessage(outMessage);
    }

    /**
     * Sends message code 1015 with a TestReport under pretestdata; unlike the list and error
     * messages, the controller's data Bundle itself is attached rather than a copy.
     */
    private void sendPretestToService(TestReport record) {
        Message outMessage = uiHandler.obtainMessage();
        outMessage.what = 1015;
        this.data.putParcelable("pretestdata", record);
        outMessage.setData(this.data);
        uiHandler.sendMessage(outMessage);
    }

    /**
     * Message code 1007 carries a StatusRecord under record; the live state calls it on every
     * entry.
     */
    private void sendRecordToService(StatusRecord record) {
        Message outMessage = uiHandler.obtainMessage();
        outMessage.what = 1007;
        this.data.putParcelable("record", record);
        outMessage.setData(this.data);
        uiHandler.sendMessage(outMessage);
    }

    private void writeCCommand() {
        this.writer.sendCode('C');
    }

    private void writeCCommandSecondary() {
        this.writer2.sendCode('C');
    }

    /**
     * Message code 1009 carries one TrackSample under testdata, sent while phase-3 test data is
     * parsed or stopped.
     */
    private void sendTestDataToService(TrackSample sample) {
        Message outMessage = uiHandler.obtainMessage();
        outMessage.what = 1009;
        this.data.putParcelable("testdata", sample);
        outMessage.setData(this.data);
        uiHandler.sendMessage(outMessage);
    }


    /**
     * Sends the stop user message to each station's targetId over the primary writer. The raw list
     * is cast element by element, so every entry must be a Telegram. An empty list sends nothing.
     */
    private void stopDlocStreams(ArrayList list) {
        for (int i = 0; i < list.size(); i++) {
            this.writer.sendUserMessage(((Telegram)list.get(i)).targetId, "<livestream version=\"1.2\"><command value=\"stop\"/></livestream>");
        }
    }


    /**
     * Returns the shared static handler, which is null until onLooperPrepared has run on a started
     * Controller.
     */
    public Handler getHandler() {
        return Controller.handler;
    }

    /**
     * Runs on this thread once its Looper exists, so the handler is bound to this thread and
     * events are handled here one at a time, in queue order.
     */
    @Override
    protected void onLooperPrepared () {
        Controller.handler = new ControllerHandler(this);
    }

    /**
     * Turns each incoming event into a state-machine transition and then does the work for the
     * reached state. It holds the controller only through a WeakReference. stopRequested lives
     * here across messages, so a stop asked for during a pretest phase is acted on at that phase's
     * timeout in settle_stopp_2.
     */
    static class ControllerHandler extends Handler {
        private boolean stopRequested = false;
        private final WeakReference controllerRef;

        ControllerHandler(Controller controller) {
            controllerRef = new WeakReference(controller);
        }

        /**
         * Replaces data with the message's Bundle, maps what to an Event and applies it. If
         * applyEvent throws, the message is dropped after logging and a 100 ms sleep, and no state
         * action runs, so the event is not retried. Otherwise the switch acts on the state
         * reached, and many branches also check which event led there.
         */
        @Override
        public void handleMessage(Message msg) {
            Controller thisController = (Controller) controllerRef.get();
            thisController.data = msg.getData();
            // what must be an Event ordinal, as set by sendEventMessage and sendEventDelayed.
            StreamStateMachine.Event event = StreamStateMachine.Event.values()[msg.what];
            try {
                Log.d(thisController.logTag, thisController.stateMachine.applyEvent(event));
                Log.i(thisController.logTag, "State: " + thisController.stateMachine.getState().name() + "; Event: " + event.name());
            } catch (Exception e) {
                Log.e(thisController.logTag, e.getMessage());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    Log.e(thisController.logTag, e1.getMessage());
                    e1.printStackTrace();
                }
                return;
            }
            switch (thisController.stateMachine.getState()) {
                // Pattern used by most states: an incoming telegram is answered with a new status
                // request on the primary writer, which keeps the poll cycle going.
                case AWAIT_BC:
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }
                    break;
                // Takes the address and version from the incoming message, connects, and queues
                // epsilon. If the connect fails, an error event is queued first and epsilon after
                // it, so the state machine sees error before epsilon.
                case create_writer:
                    thisController.sendErrorToService("Warten auf Liste der Prüfstände");
                    String reply = thisController.data.getString("address");
                    thisController.netmanVersion = thisController.data.getString("NetmanVersion");
                    thisController.netmanAddress = reply;
                    Log.d(thisController.logTag, "got remote address: " + reply);
                    try {
                        thisController.initialiseWriter(reply);
                    } catch (IOException e) {
                        Log.e(thisController.logTag, "could not initialise writer: " + e.getMessage());
                        thisController.sendErrorToService("Keine Verbindung");
                        e.printStackTrace();
                        thisController.sendEventMessage(StreamStateMachine.Event.error);
                    }
                    thisController.sendEventMessage(StreamStateMachine.Event.epsilon);

                    break;
                // Drops any existing primary connection, queues epsilon and starts an
                // AsaDiscoverer with this handler; create_writer later reads the address key from
                // the message it handles.
                case send_broadcast:
                    thisController.sendErrorToService("Suche Netzwerk Manager");
                    thisController.closeFirstWriter();

                    thisController.sendEventMessage(StreamStateMachine.Event.epsilon);
                    AsaDiscoverer discovery = new AsaDiscoverer(thisController.wifiManager, thisController.getHandler(), thisController.context);
                    discovery.start();
                    break;

                // Sends an empty text and a status request on the primary writer; the telegrams
                // that come back are classified in PARSE_DLOC_LIST.
                case REQ_DLOC_LIST:
                    thisController.sendErrorToService("Warten auf Liste der Prüfstände");
                    thisController.writer.sendText("");
                    thisController.writer.sendStatusRequest();
                    break;
                case PARSE_DLOC_LIST:
                    // A message without a telegram key ends the case with no status request.
                    byte[] telegramArray = thisController.data.getByteArray("telegram");
                    if (telegramArray == null) {
                        break;
                    }

                    thisController.telegramDecoder.parse(telegramArray);
                    if (thisController.telegramDecoder.getMessageType() == 'S' && thisController.telegramDecoder.getStatusCode() == 'Q' && thisController.telegramDecoder.getSubType() == 'V' && thisController.telegramDecoder.getFlags() == 'F') {
                        thisController.telegramDecoder.reset();
                    } else if (thisController.telegramDecoder.getMessageType() == 'B' && thisController.telegramDecoder.getBlobCode() == 'E') {
                        // getTelegrams supplies the list that SELECT sends to the UI after the
                        // dloc_list transition.
                        thisController.dlocList = thisController.telegramDecoder.getTelegrams();
                        thisController.sendEventMessage(StreamStateMachine.Event.dloc_list);
                    } else if (thisController.telegramDecoder.getMessageType() == 'B' && thisController.telegramDecoder.getBlobCode() == 'N') {
                        // ignored
                    } else if (thisController.telegramDecoder.getMessageType() != 'S' || (thisController.telegramDecoder.getStatusCode() != 'U' && thisController.telegramDecoder.getStatusCode() != 'I' && thisController.telegramDecoder.getStatusCode() != 'E') || thisController.telegramDecoder.getSubType() != 'L') {
                        Log.e(thisController.logTag, "unknown telegram - header / operation / reference: " + (int) thisController.telegramDecoder.getMessageType() + ":" + (char) thisController.telegramDecoder.getMessageType() + " / " + (int) thisController.telegramDecoder.getStatusCode() + ":" + (char) thisController.telegramDecoder.getStatusCode() + " / " + (int) thisController.telegramDecoder.getSubType() + ":" + (char) thisController.telegramDecoder.getSubType());
                    } else {
                        Log.e(thisController.logTag, "discarding live data");
                    }
                    // Sent after every non-null telegram, whatever it contained.
                    thisController.writer.sendStatusRequest();
                    break;
                // Starts a live stream to the station in the message. A supported device sets rate
                // 5, and any other station keeps the decoder's previous rate, which goes into the
                // resolution attribute. 'C' goes out before the start message, and firstTelegram
                // and timeOffset are reset so the next live telegram sets a new offset.
                case start_streaming:
                    boolean stationFound = false;
                    thisController.dloc = thisController.data.getParcelable("dloc");
                    for (int i = 0; i < thisController.supportedDevices.length && !stationFound; i++) {
                        // matches needs the whole targetId to fit the pattern; a prefix alone is
                        // not enough.
                        if (thisController.dloc.targetId.matches(thisController.supportedDevices[i])) {
                            stationFound = true;
                            thisController.telegramDecoder.setRate(5);
                        }
                    }
                    thisController.writeCCommand();
                    thisController.writer.sendUserMessage(thisController.dloc.targetId, "<livestream version=\"1.2\"><command value=\"start\" target=\"" + thisController.writer.ownId + "\" resolution=\"" + Integer.toString(thisController.telegramDecoder.getRate()) + "\"/></livestream>");
                    // From here on, stop commands go to this station even if dloc changes later.
                    thisController.activeDloc = thisController.dloc;
                    thisController.firstTelegram = true;
                    thisController.timeOffset = 0;
                    thisController.sendEventMessage(StreamStateMachine.Event.epsilon);
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }
                    break;
                // Requests the next telegram before parsing this one. A negative decoder error
                // code restarts the stream with a stop and then a start at the same rate. A zero
                // or positive code queues error. A telegram without errors queues live_data, while
                // blob-start telegrams are logged and dropped.
                case PARSE_LIVE_DATA:
                    byte[] telegramArray2 = thisController.data.getByteArray("telegram");
                    if (telegramArray2 == null) {
                        break;
                    }
                    thisController.writer.sendStatusRequest();
                    int rate;
                    thisController.telegramDecoder.parse(telegramArray2);
                    if (thisController.telegramDecoder.getMessageType() == 'S' && (thisController.telegramDecoder.getStatusCode() == 'U' || thisController.telegramDecoder.getStatusCode() == 'I' || thisController.telegramDecoder.getStatusCode() == 'E') && thisController.telegramDecoder.getSubType() == 'L') {
                        rate = thisController.telegramDecoder.getRate();
                        // The restart path reuses the rate the decoder reported, so the stream
                        // resumes at its current resolution.
                        if (thisController.telegramDecoder.hasError()) {
                            if (thisController.telegramDecoder.getErrorCode() < 0) {
                                thisController.writer.sendUserMessage(thisController.activeDloc.targetId, "<livestream version=\"1.2\"><command value=\"stop\"/></livestream>");
                                thisController.writer.sendUserMessage(thisController.activeDloc.targetId, "<livestream version=\"1.2\"><command value=\"start\" target=\"" + thisController.writer.ownId + "\" resolution=\"" + Integer.toString(rate) + "\"/></livestream>");
                            } else {
                                thisController.sendEventMessage(StreamStateMachine.Event.error);
                            }
                        } else {
                            StatusRecord record = thisController.telegramDecoder.getStatusRecord();
                            // The delay is local wall time minus the record's timestamp in
                            // milliseconds, for example 1000500 − 1000200 = 300. If the record or
                            // its timestamp is null, servTime stays equal to liveTime and the
                            // delay is 0.
                            long liveTime = Calendar.getInstance().getTime().getTime();
                            long servTime = liveTime;
                            try {
                                servTime = record.getTimestamp().getTime();
                            } catch (NullPointerException  e) {
                                Log.e(thisController.logTag, "record or record.timestamp is null\n" + e.getMessage());
                            }
                            long delay = liveTime - servTime;
                            // Only the first live telegram after a start stores its delay; later
                            // delays are computed but not kept.
                            if (thisController.firstTelegram) {
                                thisController.firstTelegram = false;
                                thisController.timeOffset = delay;
                            }
                            // The live state then forwards telegramDecoder.getStatusRecord(), so it
                            // sends whatever the decoder parsed last.
                            thisController.sendEventMessage(StreamStateMachine.Event.live_data);
                        }


                    } else if (thisController.telegramDecoder.getMessageType() == 'S' && thisController.telegramDecoder.getStatusCode() == 'Q' && thisController.telegramDecoder.getSubType() == 'V' && thisController.telegramDecoder.getFlags() == 'F') {
                        Log.i(thisController.logTag, "discarding blob start telegram");
                    } else if (thisController.telegramDecoder.getMessageType() == 'B' && thisController.telegramDecoder.getBlobCode() == 'E') {
                        Log.i(thisController.logTag, "discarding blob start");
                    } else {
                        Log.e(thisController.logTag, "unknown telegram - header / operation / reference: " + (int) thisController.telegramDecoder.getMessageType() + ":" + (char) thisController.telegramDecoder.getMessageType() + " / " + (int) thisController.telegramDecoder.getStatusCode() + ":" + (char) thisController.telegramDecoder.getStatusCode() + " / " + (int) thisController.telegramDecoder.getSubType() + ":" + (char) thisController.telegramDecoder.getSubType());
                    }
                    break;
                // Intermediate live state: it only keeps the poll cycle going and sends nothing to
                // the UI.
                case live0:
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }
                    break;

                // Forwards the decoder's last parsed StatusRecord on every entry into live,
                // including entries caused by a telegram event.
                case live:
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }
                    thisController.sendRecordToService(thisController.telegramDecoder.getStatusRecord());
                    break;
                // The first entry also stops every listed station. Each entry, whatever its event,
                // sends the current list to the UI again.
                case SELECT:
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }
                    if(!thisController.listSent) {
                        thisController.stopDlocStreams(thisController.dlocList);
                        thisController.listSent = true;
                    }
                    thisController.sendDlocListToService(thisController.dlocList);
                    break;
                // Stops the active station if one was started, sends 'D', then queues epsilon.
                case STOP:
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }
                    if (thisController.activeDloc != null) {
                        thisController.writer.sendUserMessage(thisController.activeDloc.targetId, "<livestream version=\"1.2\"><command value=\"stop\"/></livestream>");
                    }
                    thisController.writeDCommand();
                    thisController.sendEventMessage(StreamStateMachine.Event.epsilon);
                    break;
                // Clears the UI's station list with an empty list, then forwards the error text
                // from the incoming message; getString yields null if that message had no error
                // key.
                case ERROR:

                    thisController.sendDlocListToService(new ArrayList<Telegram>());
                    thisController.sendErrorToService(thisController.data.getString("error"));
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }
                    break;
                // epsilon is queued before the teardown, but it is handled only after this
                // message, so closeFirstWriter has already run by then.
                case TERM:
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }

                    thisController.sendEventMessage(StreamStateMachine.Event.epsilon);
                    // The stop and 'D' are only sent when there is a writer and a started station
                    // with an id.
                    if (thisController.writer != null && thisController.activeDloc != null && thisController.activeDloc.targetId != null) {
                        thisController.writer.sendUserMessage(thisController.activeDloc.targetId, "<livestream version=\"1.2\"><command value=\"stop\"/></livestream>");
                        thisController.writeDCommand();
                    }
                    thisController.closeFirstWriter();
                    break;
// start of pretest section ---------------------------------------------------------------------------------------------------------------------------------------------------------------
                case start_testing:
                    // Begins the pretest at rate 1 with a new report in phase init, bound to the
                    // selected station. It sends 'C' and a status request and reports the initial
                    // state.
                    thisController.dloc = thisController.data.getParcelable("dloc");
                    thisController.telegramDecoder.setRate(1);
                    thisController.pretestData = new TestReport();
                    thisController.pretestData.phase = TestReport.TestPhase.init;
                    thisController.pretestData.servInfo = thisController.dloc;
                    thisController.pretestData.updateFromServInfo();
                    thisController.writeCCommand();
                    thisController.writer.sendStatusRequest();
                    thisController.activeDloc = thisController.dloc;
                    thisController.timeOffset = 0;
                    thisController.sendPretestToService(new TestReport(thisController.pretestData));
                    // A start_test_data event is passed on as start_test_data and any other as
                    // epsilon; stopRequested is cleared for the new run.
                    if (event == StreamStateMachine.Event.start_test_data) {
                        thisController.sendEventMessage(StreamStateMachine.Event.start_test_data);
                    } else {
                        thisController.sendEventMessage(StreamStateMachine.Event.epsilon);
                    }
                    stopRequested = false;
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }
                    break;
                // Picks the decoder rate from the current phase and sends the start command. For
                // example, in testMaxHz with errorPassed false and servInfoValid true the rate is
                // expectedErrorCount, and with servInfoValid false it falls back to 3. Phases not
                // listed, such as init, keep the current rate.
                case send_start:
                    switch (thisController.pretestData.phase) {
                        case test3Hz:
                            thisController.telegramDecoder.setRate(3);
                            break;
                        case test10Hz:
                            thisController.telegramDecoder.setRate(10);
                            break;
                        case testMaxHz:
                            // errorCount is the figure the testOverMaxHz scoring step left in the
                            // report; it is used as the rate only when errorPassed is set.
                            if (thisController.pretestData.errorPassed) {
                                thisController.telegramDecoder.setRate(thisController.pretestData.errorCount);
                            } else {
                                if (thisController.pretestData.servInfoValid) {
                                    thisController.telegramDecoder.setRate(thisController.pretestData.expectedErrorCount);
                                } else {
                                    //fallback gertate
                                    thisController.telegramDecoder.setRate(3);
                                }
                            }
                            break;
                        case testOverMaxHz:
                            // The over-max phase uses 99 without valid station info and 999 with
                            // it; settle_stopp_2 scores this phase with testMaxError.
                            if (thisController.pretestData.servInfoValid == false) {
                                //fallback gertate
                                thisController.telegramDecoder.setRate(99);
                            } else {
                                thisController.telegramDecoder.setRate(999);
                            }
                            break;
                        case testStartStop:
                            thisController.telegramDecoder.setRate(1);
                            break;
                        case testBroadcast:
                            thisController.telegramDecoder.setRate(3);
                            break;
                        case testUnicast:
                            thisController.telegramDecoder.setRate(3);
                            break;

                        default:
                            break;
                    }
                    // settleCount, firstTelegram and timeOffset restart for each phase. In
                    // testBroadcast the start message has no target attribute and the second
                    // connection is polled as well, while every other phase names the primary
                    // writer's own id as target.
                    thisController.settleCount = 0;
                    if (thisController.pretestData.phase == TestReport.TestPhase.testBroadcast) {
                        thisController.writer.sendUserMessage(thisController.dloc.targetId, "<livestream version=\"1.2\"><command value=\"start\" resolution=\"" + Integer.toString(thisController.telegramDecoder.getRate()) + "\"/></livestream>");
                        if (thisController.writer2 != null) {
                            thisController.writer2.sendStatusRequest();
                        }
                    } else {
                        thisController.writer.sendUserMessage(thisController.dloc.targetId, "<livestream version=\"1.2\"><command value=\"start\" target=\"" + thisController.writer.ownId + "\" resolution=\"" + Integer.toString(thisController.telegramDecoder.getRate()) + "\"/></livestream>");
                    }
                    thisController.writer.sendStatusRequest();
                    thisController.firstTelegram = true;
                    thisController.timeOffset = 0;
                    // A stop asked for while starting is only remembered; it is applied at the end
                    // of the phase.
                    if (event == StreamStateMachine.Event.stop_test_data) {
                        stopRequested = true;
                    }
                    // epsilon moves on at once, and delayed_test_timeout arrives 3000 ms later in
                    // whatever state the machine has reached by then.
                    thisController.sendEventMessage(StreamStateMachine.Event.epsilon);
                    thisController.sendEventDelayed(StreamStateMachine.Event.delayed_test_timeout, 3000);
                    break;
                // Primary telegrams only get a status request. Second-connection telegrams are
                // parsed and any sample is counted in packetCount.
                case await_packet1:
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }
                    if (event == StreamStateMachine.Event.telegram2) {
                        byte[] telegramArray3 = thisController.data.getByteArray("telegram");
                        if (telegramArray3 == null) {
                            break;
                        }
                        thisController.writer2.sendStatusRequest();

                        thisController.telegramDecoder.parse(telegramArray3);
                        if (thisController.telegramDecoder.getTrackSample() != null) {
                            thisController.packetCount++;
                        }
                    }
                    if (event == StreamStateMachine.Event.stop_test_data) {
                        stopRequested = true;
                    }
                    break;
                // Sorts each primary sample into the report list for the current phase; in the
                // unicast and broadcast phases samples are only counted in recordCount. Samples
                // from the second connection go to packetCount.
                case parse_pretestpacket:
                    if (event == StreamStateMachine.Event.telegram) {
                        byte[] telegramArray3 = thisController.data.getByteArray("telegram");
                        if (telegramArray3 == null) {
                            break;
                        }
                        thisController.writer.sendStatusRequest();

                        thisController.telegramDecoder.parse(telegramArray3);
                        TrackSample sample = thisController.telegramDecoder.getTrackSample();
                        if (sample != null) {
                            Log.i(thisController.logTag, "New Record no: " + sample.packetNo);
                            switch (thisController.pretestData.phase) {
                                case test3Hz:
                                    thisController.pretestData.test3HzPackets.add(sample);
                                    break;
                                case test10Hz:
                                    thisController.pretestData.test10HzPackets.add(sample);
                                    break;
                                case testMaxHz:
                                    thisController.pretestData.testMaxPackets.add(sample);

                                    break;
                                case testOverMaxHz:
                                    thisController.pretestData.errorPackets.add(sample);
                                    break;
                                case testStartStop:
                                    thisController.pretestData.startStopPackets.add(sample);
                                    break;

                                case testBroadcast:
                                case testUnicast:
                                    thisController.recordCount++;
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    if (event == StreamStateMachine.Event.telegram2) {
                        byte[] telegramArray3 = thisController.data.getByteArray("telegram");
                        if (telegramArray3 == null) {
                            break;
                        }
                        thisController.writer2.sendStatusRequest();
                        thisController.telegramDecoder.parse(telegramArray3);
                        if (thisController.telegramDecoder.getTrackSample() != null) {
                            thisController.packetCount++;
                        }
                    }
                    if (event == StreamStateMachine.Event.stop_test_data) {
                        stopRequested = true;
                    }
                    break;
                // Phase-3 stop state: telegrams are still forwarded to the UI as test data.
                // stop_test_data sends the stop message and queues test_stopped 200 ms later.
                case send_stop_3:
                    switch (event) {
                        case telegram:
                            byte[] telegramArray3 = thisController.data.getByteArray("telegram");
                            if (telegramArray3 == null) {
                                break;
                            }
                            thisController.writer.sendStatusRequest();
                            thisController.telegramDecoder.parse(telegramArray3);
                            Log.i(thisController.logTag, "New Record no: " + thisController.telegramDecoder.getStatusRecord().getPacketNo());
                            TrackSample sample = thisController.telegramDecoder.getTrackSample();
                            if (sample != null) {
                                thisController.sendTestDataToService(sample);
                            }
                            break;
                        case stop_test_data:
                            thisController.writer.sendUserMessage(thisController.dloc.targetId, "<livestream version=\"1.2\"><command value=\"stop\"/></livestream>");
                            thisController.sendEventDelayed(StreamStateMachine.Event.test_stopped, 200);
                            break;
                        default:
                            break;
                    }
                    break;
                // Sets the phase to testStartStop, so the start-stop check is the first scored
                // phase after this state runs, then stops the stream and queues epsilon.
                case send_stopp_1:
                    thisController.pretestData.phase = TestReport.TestPhase.testStartStop;
                    thisController.writer.sendUserMessage(thisController.dloc.targetId, "<livestream version=\"1.2\"><command value=\"stop\"/></livestream>");
                    thisController.sendEventMessage(StreamStateMachine.Event.epsilon);
                    if (event == StreamStateMachine.Event.stop_test_data) {
                        stopRequested = true;
                    }
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                    }
                    break;
                // Telegrams keep filling the phase lists and counters while the stop takes effect.
                // Any other event, including stop_test_data, sends the stop message and schedules
                // delayed_test_timeout in 3000 ms.
                case send_stopp_2:
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                        byte[] telegramArray3 = thisController.data.getByteArray("telegram");
                        if (telegramArray3 == null) {
                            break;
                        }
                        thisController.telegramDecoder.parse(telegramArray3);
                        Log.i(thisController.logTag, "New Record no: " + thisController.telegramDecoder.getStatusRecord().getPacketNo());
                        TrackSample sample = thisController.telegramDecoder.getTrackSample();
                        if (sample != null) {
                            switch (thisController.pretestData.phase) {
                                case test3Hz:
                                    thisController.pretestData.test3HzPackets.add(sample);
                                    break;
                                case test10Hz:
                                    thisController.pretestData.test10HzPackets.add(sample);
                                    break;
                                case testMaxHz:
                                    thisController.pretestData.testMaxPackets.add(sample);

                                    break;
                                case testOverMaxHz:
                                    thisController.pretestData.errorPackets.add(sample);
                                    break;
                                case testStartStop:
                                    thisController.pretestData.startStopPackets.add(sample);
                                    break;
                                case testBroadcast:
                                case testUnicast:
                                    thisController.recordCount++;
                                    break;

                                default:
                                    break;
                            }
                        }
                    } else if (event == StreamStateMachine.Event.telegram2) {
                        byte[] telegramArray3 = thisController.data.getByteArray("telegram");
                        if (telegramArray3 == null) {
                            break;
                        }
                        thisController.writer2.sendStatusRequest();
                        thisController.telegramDecoder.parse(telegramArray3);
                        if (thisController.telegramDecoder.getTrackSample() != null) {
                            thisController.packetCount++;
                        }
                    } else {
                        thisController.writer.sendUserMessage(thisController.dloc.targetId, "<livestream version=\"1.2\"><command value=\"stop\"/></livestream>");
                        thisController.sendEventDelayed(StreamStateMachine.Event.delayed_test_timeout, 3000);
                    }

                    if (event == StreamStateMachine.Event.stop_test_data) {
                        stopRequested = true;
                    }
                    break;
                // Counts samples that still arrive after the stop. On delayed_test_timeout the
                // phase is scored, with settleCount for most phases or recordCount and packetCount
                // for unicast and broadcast, and the next phase is chosen.
                case settle_stopp_2:
                    if (event == StreamStateMachine.Event.telegram) {
                        thisController.writer.sendStatusRequest();
                        byte[] telegramArray3 = thisController.data.getByteArray("telegram");
                        if (telegramArray3 == null) {
                            break;
                        }
                        thisController.telegramDecoder.parse(telegramArray3);
                        Log.i(thisController.logTag, "New Record no: " + thisController.telegramDecoder.getStatusRecord().getPacketNo());
                        TrackSample sample = thisController.telegramDecoder.getTrackSample();
                        if (sample != null) {
                            thisController.settleCount++;
                        }
                    } else if (event == StreamStateMachine.Event.delayed_test_timeout) {
                        // The defaults leave the phase unchanged and queue epsilon for phases not
                        // handled below.
                        StreamStateMachine.Event nextPretest = StreamStateMachine.Event.epsilon;
                        TestReport.TestPhase nextPhase = thisController.pretestData.phase;
                        // Phase order: testStartStop, test3Hz, then test10Hz only when
                        // servInfoValid, testOverMaxHz, testMaxHz, testUnicast, testBroadcast, and
                        // finally pretestDone.
                        switch (thisController.pretestData.phase) {
                            case test3Hz:
                                thisController.pretestData.test3Hz(thisController.settleCount);

                                nextPretest = StreamStateMachine.Event.next_pretest;
                                if (thisController.pretestData.servInfoValid) {
                                    nextPhase = TestReport.TestPhase.test10Hz;
                                } else {
                                    nextPhase = TestReport.TestPhase.testOverMaxHz;
                                }
                                thisController.sendPretestToService(new TestReport(thisController.pretestData));
                                break;
                            case test10Hz:
                                thisController.pretestData.test10Hz(thisController.settleCount);

                                nextPretest = StreamStateMachine.Event.next_pretest;
                                nextPhase = TestReport.TestPhase.testOverMaxHz;
                                thisController.sendPretestToService(new TestReport(thisController.pretestData));
                                break;
                            // The counters are reset and the second connection is opened here, so
                            // the following testUnicast phase runs with both connections. If
                            // opening fails it is only logged, 'C' is not sent on it, and the
                            // unicast phase still follows.
                            case testMaxHz:
                                thisController.pretestData.testMaxHz(thisController.settleCount);

                                nextPretest = StreamStateMachine.Event.next_pretest;
                                nextPhase = TestReport.TestPhase.testUnicast;
                                //init 2nd conection
                                try {
                                    thisController.packetCount = 0;
                                    thisController.recordCount = 0;
                                    thisController.initialiseWriter2(thisController.netmanAddress);
                                    thisController.writeCCommandSecondary();
                                } catch (IOException e) {
                                    Log.e(thisController.logTag, "initialiseWriter2 failedto IP:" + thisController.netmanAddress);

                                }


                                thisController.sendPretestToService(new TestReport(thisController.pretestData));
                                break;
                            case testOverMaxHz:
                                thisController.pretestData.testMaxError(thisController.settleCount);

                                nextPhase = TestReport.TestPhase.testMaxHz;
                                nextPretest = StreamStateMachine.Event.next_pretest;
                                thisController.sendPretestToService(new TestReport(thisController.pretestData));
                                break;
                            case testStartStop:
                                thisController.pretestData.testStartStop(thisController.settleCount);

                                nextPretest = StreamStateMachine.Event.next_pretest;
                                nextPhase = TestReport.TestPhase.test3Hz;
                                thisController.sendPretestToService(new TestReport(thisController.pretestData));
                                break;
                            // Last phase: scores the record and packet counts, silences errors
                            // from the second reader, sends 'D' on it and closes it, then moves to
                            // pretestDone with epsilon instead of next_pretest.
                            case testBroadcast:
                                nextPhase = TestReport.TestPhase.pretestDone;
                                nextPretest = StreamStateMachine.Event.epsilon;
                                thisController.pretestData.testBroadcast(thisController.recordCount, thisController.packetCount);
                                if (thisController.reader2 != null) {
                                    thisController.reader2.suppressErrors = true;
                                }
                                if (thisController.writer2 != null) {
                                    thisController.writeDCommandSecondary();
                                }
                                thisController.closeSecondWriter();
                                thisController.sendPretestToService(new TestReport(thisController.pretestData));
                                break;
                            case testUnicast:
                                nextPhase = TestReport.TestPhase.testBroadcast;
                                nextPretest = StreamStateMachine.Event.next_pretest;
                                thisController.pretestData.testUnicast(thisController.recordCount, thisController.packetCount);
                                thisController.sendPretestToService(new TestReport(thisController.pretestData));
                                break;


                            default:
                                break;
                        }

                        // A stop asked for at any point in the phase takes effect here. The second
                        // connection is closed if open, the report is marked failed with one more
                        // row, and the run jumps to pretestDone.
                        if (stopRequested) {
                            stopRequested = false;
                            if (thisController.writer2 != null) {
                                if (thisController.reader2 != null) {
                                    thisController.reader2.suppressErrors = true;
                                }
                                thisController.writeDCommandSecondary();
                                thisController.closeSecondWriter();
                            }
                            thisController.pretestData.allTestsPassed = false;
                            thisController.pretestData.reportColumns[0].add("Benutzereingabe");
                            thisController.pretestData.reportColumns[1].add("❌ Protokollprüfung wurde abgebrochen");
                            nextPretest = StreamStateMachine.Event.epsilon;
                            nextPhase = TestReport.TestPhase.pretestDone;
                        }
                        // The phase is updated before the event is queued, so whichever state
                        // handles that event already sees the new phase.
                        thisController.pretestData.phase = nextPhase;
                        thisController.sendEventMessage(nextPretest);
                    }
                    break;
                // On epsilon the transmitted values are checked and the final report is sent.
                // test_stopped is passed on as code 1017, and telegrams keep the poll cycle going.
                case pretest_done:
                    switch (event) {
                        case epsilon:
                            thisController.pretestData.checkTransmittedValues();
                            thisController.sendPretestToService(new TestReport(thisController.pretestData));
                            break;

                        case test_stopped:
                            thisController.sendEventIdToService(1017);
                            break;
                        case telegram:
                            thisController.writer.sendStatusRequest();
                            break;
                        default:
                            break;
                    }
                    break;
// end of pretest section ---------------------------------------------------------------------------------------------------------------------------------------------------------------
//start of phase3 section --------------------------------------------------------------------------------------------------------------------------------------------------------------         
                case send_start_3:
                    int testRate;

                    switch (event) {

                        case start_test_data:
                            if (thisController.pretestData.errorCount > 0) {
                                if (thisController.pretestData.errorCount < 10) {
                                    testRate = thisController.pretestData.errorCount;
                                } else {
                                    testRate = 10;
                                }
                            } else if (thisController.pretestData.expectedErrorCount > 0) {
                                if (thisController.pretestData.expectedErrorCount < 10) {
                                    testRate = thisController.pretestData.expectedErrorCount;
                                } else {
                                    testRate = 10;
                                }
                            } else {
                                testRate = 3;
                            }
                            thisController.writer.sendUserMessage(thisController.dloc.targetId, "<livestream version=\"1.2\"><command value=\"start\" target=\"" + thisController.writer.ownId + "\" resolution=\"" + Integer.toString(testRate) + "\"/></livestream>");
                            break;

                        case telegram:
                            thisController.writer.sendStatusRequest();
                            break;
                        default:
                            break;
                    }
                    break;
                // Forwards each sample parsed from a primary telegram to the UI as test data;
                // other events do nothing here.
                case parse_testpacket:
                    switch (event) {
                        case telegram:
                            byte[] telegramArray3 = thisController.data.getByteArray("telegram");
                            if (telegramArray3 == null) {
                                break;
                            }
                            thisController.writer.sendStatusRequest();
                            thisController.telegramDecoder.parse(telegramArray3);
                            Log.i(thisController.logTag, "New Record no: " + thisController.telegramDecoder.getStatusRecord().getPacketNo());
                            TrackSample sample = thisController.telegramDecoder.getTrackSample();
                            if (sample != null) {
                                thisController.sendTestDataToService(sample);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Any state without a case above is only logged; the transition itself has already
                // been applied.
                default:
                    Log.e(thisController.logTag, "Handler received invalid message in State: " + thisController.stateMachine.getState().name() + "; Event: " + event.name());
                    break;
            }
        }
    }
}
