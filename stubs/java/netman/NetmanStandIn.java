// A stand-in for the workshop network manager (NetMan) and the simulated devices behind it, for runs and tests of
// the app on this machine. It is not the real server: it serves only the records that the app's AsaDiscoverer,
// TelegramReader, AsaParser and AsaWriter use, and listens on 127.0.0.1 only (UDP and TCP port 23232).
// Run alone from the project's root:  java stubs/java/netman/NetmanStandIn.java [dlocFile]
package netman;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns each pipe-separated line of the data file into a 180-byte DLOC record and keeps a Device
 * for each LIVESTREAM line. A UDP thread answers loopback datagrams containing AWN-REQUEST with
 * the version text. Each accepted TCP connection that is not refused gets a reader thread and a
 * writer thread. The reader parses 201-byte S headers: T with an empty payload queues a status
 * record and B records in 400-byte chunks, and U with reference L passes XML to a device. The
 * writer sends one queued record per R, while a device's scheduled ticks queue data for its target
 * or for every connection that sent C.
 */
public class NetmanStandIn implements AutoCloseable {
    private static final int PORT = 23232;
    private static final String HOST = "127.0.0.1";
    private static final String VERSION = "NetMan-Simulator 1.0";
    private static final String NETMAN_ID = "NETMAN-SIM";
    private static final int CHUNK_SIZE = 400;
    private static final int DLOC_RECORD = 180;
    private static final double ENDLESS_HALF = 5.0;     // seconds per axle when the measurement is endless
    private static final long ANSWER_MILLIS = 50;       // a device answers a start after about a network's delay
    private static final Charset ISO = StandardCharsets.ISO_8859_1;
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static final DateTimeFormatter HEAD_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter XML_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final Pattern COMMAND = Pattern.compile("<command\\b([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    private final Path dlocFile;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private byte[] dlocList = new byte[0];
    private volatile boolean refuseTcp;
    private volatile boolean closed;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private ScheduledThreadPoolExecutor clock;
    private final List<Thread> threads = new ArrayList<>();

    public NetmanStandIn(Path dlocFile) {
        this.dlocFile = dlocFile;
    }

    public static void main(String[] args) throws Exception {
        NetmanStandIn netman = new NetmanStandIn(Paths.get(args.length > 0 ? args[0] : "stubs/java/netman/dlocs.txt"));
        netman.start();
        CountDownLatch end = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { netman.close(); end.countDown(); }));
        end.await();
    }

    /** Reads the data file, binds UDP and TCP on 127.0.0.1:23232 and starts the threads. */
    public void start() throws IOException {
        readDlocs();
        clock = new ScheduledThreadPoolExecutor(2, r -> daemon(r, "netman-devices"));
        clock.setRemoveOnCancelPolicy(true);
        try {
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(HOST, PORT));
            tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(HOST, PORT), 50);
        } catch (IOException e) {
            close();
            throw e;
        }
        threads.add(startThread(this::answerDiscovery, "netman-udp"));
        threads.add(startThread(this::acceptConnections, "netman-accept"));
        System.out.println("NetMan: started on " + HOST + ":" + PORT + " (UDP and TCP), " + devices.size()
                + " devices from " + dlocFile);
    }

    /** Stops the devices and closes every socket, so a next instance can bind at once. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        if (clock != null) clock.shutdownNow();
        if (udp != null) udp.close();
        closeQuietly(tcp);
        for (Connection c : connections) c.close();
        for (Thread t : threads) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("NetMan: stopped");
    }

    /** true: UDP still answers, but every new TCP connection is closed right after accepting it. */
    public void setRefuseTcp(boolean refuse) {
        refuseTcp = refuse;
    }

    /** Whether the simulated device with this id is sending data now. */
    public boolean isStreaming(String deviceId) {
        Device d = devices.get(deviceId);
        return d != null && d.isStreaming();
    }

    // ---- data file and DLOC list ----

    private void readDlocs() throws IOException {
        devices.clear();
        List<byte[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(dlocFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = new String[13];
            String[] parts = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = i < parts.length ? parts[i].trim() : "";
            byte[] r = new byte[DLOC_RECORD];
            Arrays.fill(r, (byte) ' ');
            put(r, 0, 10, f[0], ISO);
            put(r, 11, 10, f[1], CP1252);
            put(r, 22, 15, f[2], ISO);
            put(r, 37, 2, f[3], ISO);
            put(r, 43, 15, f[4], ISO);
            put(r, 58, 15, f[5], ISO);
            put(r, 73, 81, f[6], ISO);
            put(r, 154, 6, f[7], ISO);
            put(r, 164, 15, f[8], ISO);
            r[179] = '\n';
            records.add(r);
            if (f[0].equals("LIVESTREAM")) devices.put(f[2], new Device(f));
        }
        dlocList = new byte[records.size() * DLOC_RECORD];
        for (int i = 0; i < records.size(); i++)
            System.arraycopy(records.get(i), 0, dlocList, i * DLOC_RECORD, DLOC_RECORD);
    }

    private List<byte[]> listRecords() {
        List<byte[]> out = new ArrayList<>();
        out.add(statusRecord(NETMAN_ID, "NETMAN", 'Q', 'V', 'F', ""));
        for (int off = 0; off < dlocList.length || off == 0; off += CHUNK_SIZE) {
            int len = Math.min(CHUNK_SIZE, dlocList.length - off);
            boolean last = off + len >= dlocList.length;
            byte[] b = head('B', 45 + len, NETMAN_ID, "NETMAN");
            b[40] = (byte) (last ? 'E' : 'N');
            put(b, 41, 4, String.format("%04d", len), ISO);
            System.arraycopy(dlocList, off, b, 45, len);
            out.add(b);
            if (last) break;
        }
        return out;
    }

    // ---- records ----

    private static byte[] head(char type, int length, String senderId, String dlocName) {
        byte[] r = new byte[length];
        Arrays.fill(r, 0, Math.min(length, 201), (byte) ' ');
        r[0] = (byte) type;
        put(r, 1, 15, senderId, ISO);
        put(r, 16, 10, dlocName, CP1252);
        put(r, 26, 14, LocalDateTime.now().format(HEAD_TIME), ISO);
        return r;
    }

    private static byte[] statusRecord(String senderId, String dlocName, char operation, char reference, char flag,
                                       String payload) {
        byte[] data = payload.getBytes(ISO);
        byte[] r = head('S', 201 + data.length, senderId, dlocName);
        r[40] = (byte) operation;
        r[41] = (byte) reference;
        r[196] = (byte) flag;
        put(r, 197, 4, String.format("%04d", data.length), ISO);
        System.arraycopy(data, 0, r, 201, data.length);
        return r;
    }

    private static void put(byte[] r, int offset, int length, String text, Charset cs) {
        byte[] b = text.getBytes(cs);
        System.arraycopy(b, 0, r, offset, Math.min(length, b.length));
    }

    private static String text(byte[] r, int offset, int length) {
        return new String(r, offset, length, ISO).trim();
    }

    /** Queues a record for the target connection(s): the one(s) with this writer id, or all that sent C. */
    private void deliver(String target, byte[] record) {
        for (Connection c : connections) {
            if (target != null ? target.equals(c.id) : c.registered) c.offer(record);
        }
    }

    // ---- network threads ----

    private void answerDiscovery() {
        byte[] buf = new byte[2048];
        byte[] answer = VERSION.getBytes(ISO);
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String request = new String(p.getData(), 0, p.getLength(), ISO);
                if (request.contains("AWN-REQUEST") && p.getAddress().isLoopbackAddress())
                    udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (closed || udp.isClosed()) return;
            }
        }
    }

    private void acceptConnections() {
        while (!closed) {
            try {
                Socket s = tcp.accept();
                if (refuseTcp) {
                    System.out.println("NetMan: refused connection from " + s.getRemoteSocketAddress());
                    s.close();
                    continue;
                }
                Connection c = new Connection(s);
                connections.add(c);
                if (closed) {
                    c.close();
                    return;
                }
                System.out.println("NetMan: connection from " + s.getRemoteSocketAddress() + " opened");
                startThread(c::readRecords, "netman-read");
                startThread(c::writeRecords, "netman-write");
            } catch (IOException e) {
                if (closed || tcp.isClosed()) return;
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static Thread startThread(Runnable r, String name) {
        Thread t = daemon(r, name);
        t.start();
        return t;
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
            // closing anyway
        }
    }

    /** One TCP connection of the app: its records in, and its FIFO queue of records out, one per status request. */
    private class Connection {
        final Socket socket;
        final ArrayDeque<byte[]> queue = new ArrayDeque<>();
        volatile String id = "";          // the writer id the app sends under ([1..15])
        volatile boolean registered;      // sent C (and no D since)
        int pending;                      // status requests not answered yet
        boolean open = true;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized void offer(byte[] record) {
            if (!open) return;
            queue.add(record);
            notifyAll();
        }

        void readRecords() {
            try {
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                byte[] h = new byte[201];
                while (true) {
                    in.readFully(h);
                    if (h[0] != 'S') break;
                    byte[] payload = new byte[Integer.parseInt(text(h, 197, 4))];
                    in.readFully(payload);
                    handle(h, new String(payload, ISO));
                }
            } catch (IOException | RuntimeException e) {
                // end of stream, reset, a broken record or the stand-in closing: the connection ends
            }
            close();
        }

        private void handle(byte[] h, String payload) {
            id = text(h, 1, 15);
            switch ((char) h[40]) {
                case 'R':
                    synchronized (this) {
                        pending++;
                        notifyAll();
                    }
                    break;
                case 'T':
                    if (payload.isEmpty()) for (byte[] r : listRecords()) offer(r);
                    break;
                case 'C':
                    registered = true;
                    break;
                case 'D':
                    registered = false;
                    break;
                case 'U':
                    Device d = devices.get(text(h, 42, 15));
                    if (h[41] == 'L' && d != null) d.command(payload);
                    break;
                default:
                    break;
            }
        }

        void writeRecords() {
            try {
                OutputStream out = socket.getOutputStream();
                while (true) {
                    byte[] r;
                    synchronized (this) {
                        while (open && (pending == 0 || queue.isEmpty())) wait();
                        if (!open) return;
                        r = queue.poll();
                        pending--;
                    }
                    out.write(r);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                close();
            }
        }

        void close() {
            synchronized (this) {
                if (!open) return;
                open = false;
                queue.clear();
                notifyAll();
            }
            connections.remove(this);
            closeQuietly(socket);
            System.out.println("NetMan: connection from " + socket.getRemoteSocketAddress() + " closed"
                    + (id.isEmpty() ? "" : " (" + id + ")"));
        }
    }

    /** A simulated device behind one DLOC of the livestream service. */
    private class Device {
        final String name, id, version, type;
        final String manufacturer, model, software;
        final int maxRate;
        final double measurement;         // seconds, 0 = endless
        ScheduledFuture<?> stream;
        long run;                         // counts the starts, so a tick of an earlier run does nothing
        String target;                    // null: every connection that sent C
        int rate, sent;
        long startNanos;

        Device(String[] f) {
            name = f[1];
            id = f[2];
            String[] servInfo = f[6].split(";", -1);
            boolean valid = servInfo.length == 6;
            manufacturer = valid ? servInfo[1].trim() : "unknown";
            model = valid ? servInfo[2].trim() : id;
            software = valid ? servInfo[3].trim() : f[10];
            maxRate = parseInt(f[9], 10);
            version = f[10].isEmpty() ? "1.2" : f[10];
            type = f[11].isEmpty() ? "BRAKE" : f[11];
            measurement = Math.max(0, parseInt(f[12], 0));
        }

        synchronized boolean isStreaming() {
            return stream != null;
        }

        void command(String xml) {
            Matcher m = COMMAND.matcher(xml);
            if (!m.find()) return;
            Map<String, String> a = new LinkedHashMap<>();
            Matcher am = ATTRIBUTE.matcher(m.group(1));
            while (am.find()) a.put(am.group(1), am.group(2));
            String value = a.getOrDefault("value", "");
            if (value.equals("start")) start(a.get("target"), parseInt(a.get("resolution"), 1));
            else if (value.equals("stop")) stop("stopped");
        }

        synchronized void start(String to, int resolution) {
            if (stream != null) stream.cancel(false);
            stream = null;
            run++;
            target = to == null || to.isBlank() ? null : to.trim();
            if (resolution > maxRate) {
                System.out.println("NetMan: " + id + " refuses " + resolution + "/s (max " + maxRate + ")");
                String error = "<livestream version=\"" + version + "\"><error value=\"-" + maxRate + "\"/></livestream>";
                clock.schedule(() -> send(error), ANSWER_MILLIS, TimeUnit.MILLISECONDS);
                return;
            }
            rate = Math.max(1, resolution);
            sent = 0;
            startNanos = System.nanoTime();
            long thisRun = run;
            stream = clock.scheduleAtFixedRate(() -> tick(thisRun), ANSWER_MILLIS * 1_000_000L, 1_000_000_000L / rate, TimeUnit.NANOSECONDS);
            System.out.println("NetMan: " + id + " streams " + rate + "/s to "
                    + (target == null ? "all registered" : target));
        }

        synchronized void stop(String why) {
            if (stream == null) return;
            stream.cancel(false);
            stream = null;
            run++;
            System.out.println("NetMan: " + id + " " + why);
        }

        private synchronized void tick(long thisRun) {
            if (thisRun != run || stream == null) return;
            boolean end = measurement > 0 && sent >= measurement * rate;
            double t = (System.nanoTime() - startNanos) / 1e9;
            if (measurement > 0) t = end ? measurement : Math.min(t, measurement - 0.001);
            send(data(t, end ? 0 : sent + 1));
            sent++;
            if (end) stop("measurement ended");
        }

        private void send(String xml) {
            deliver(target, statusRecord(id, name, 'U', 'L', ' ', xml));
        }

        /** One data message at t seconds after the start: force ramps up and down, speed falls, slip rises. */
        private String data(double t, int no) {
            double half = measurement > 0 ? measurement / 2 : ENDLESS_HALF;
            double inCycle = measurement > 0 ? t : t % (2 * half);
            int axle = inCycle < half ? 1 : 2;
            double u = Math.min(1.0, (inCycle - (axle - 1) * half) / half);   // 0..1 through this axle
            double bump = Math.sin(Math.PI * u);
            double load = axle == 1 ? 1.0 : 0.75;
            boolean plate = type.equals("BRAKE_PLATE");
            double speed = plate ? 8.0 * (1 - u) : 5.0 * (1 - 0.35 * u);
            double leftWeight = 620 * load + 12 * bump, rightWeight = 605 * load + 10 * bump;
            double pz = 7.5 * bump;
            StringBuilder x = new StringBuilder();
            x.append("<livestream version=\"").append(version).append("\"><data time=\"")
                    .append(LocalDateTime.now().format(XML_TIME)).append("\" type=\"").append(esc(type))
                    .append("\" axle=\"").append(axle).append("\" no=\"").append(no).append("\">\n");
            x.append(" <equipment manufacturer=\"").append(esc(manufacturer)).append("\" model=\"").append(esc(model))
                    .append("\" version=\"").append(esc(software)).append("\"/>\n");
            x.append(' ');
            wheel(x, "left", 3100 * load * bump, speed, 28 * u * u, leftWeight);
            x.append('\n');
            wheel(x, "right", 2950 * load * bump, Math.max(0, speed - 0.05), 26 * u * u, rightWeight);
            value(x, "axle_weight", leftWeight + rightWeight);
            value(x, "pedalforce", 40 + 460 * bump);
            value(x, "pressure_pm", 8.2 * bump);
            x.append("\n ");
            value(x, "pressure_pz", pz);
            for (int k = 2; k <= 9; k++) value(x, "pressure_pz" + k, pz * (1 - 0.02 * k));
            return x.append("</data></livestream>").toString();
        }

        private void wheel(StringBuilder x, String side, double force, double speed, double slip, double weight) {
            x.append('<').append(side).append('>');
            value(x, "brakeforce", force);
            value(x, "speed", speed);
            value(x, "slip", slip);
            value(x, "wheel_weight", weight);
            x.append("</").append(side).append('>');
        }

        private void value(StringBuilder x, String tag, double v) {
            x.append('<').append(tag).append('>').append(String.format(Locale.ROOT, "%.2f", v))
                    .append("</").append(tag).append('>');
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
