/*
 * Decodes UDP packets that share a fixed header, where byte 0 picks the handling: 'B' packets
 * append their payload to a stream that builds up across calls, and 'S' packets carry an XML
 * document. The XML is read twice, once into a StatusRecord and once into a TrackSample, and the
 * error attribute updates the error state and rate. Results stay in fields that each parse
 * overwrites, so the getters report on the latest packet. getTelegrams scans the built-up bytes
 * for fixed-length records, and reset clears that stream and the error flag.
 */
package de.dordefen.livestream;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses AWN response packets
 */
public class AsaParser {

    private final String tag = "ASAParser";

    /**
     * Both results are set back to null at the start of every parse, so after a 'B' packet or a
     * status packet that fails to parse they read null.
     */
    private StatusRecord statusRecord = null;
    private TrackSample trackSample = null;

    /**
     * Used as the width of the header route name and of the code field inside a blob record.
     */
    final static int ROUTE_NAME_SIZE = 10;
    final static int defaultRate = 20;
    // field offsets within a telegram record of the blob stream
    private final static int recordStart = 0;
    private final static int codeOffset = 11;
    /**
     * Each offset is the one before plus that field's width, so the numbered names equal their
     * values, for example 11 + 10 + 1 = 22 and typeOffset = 22 + 15 = 37.
     */
    private final static int offset22 = codeOffset + ROUTE_NAME_SIZE + 1;
    private final static int typeOffset = offset22 + 15;
    private final static int offset39 = typeOffset + 2;
    private final static int offset41 = offset39 + 2;
    private final static int offset43 = offset41 + 2;
    private final static int offset58 = offset43 + 15;
    private final static int offset73 = offset58 + 15;
    private final static int offset154 = offset73 + 81;
    private final static int offset160 = offset154 + 6;
    private final static int offset162 = offset160 + 2;
    private final static int offset164 = offset162 + 2;
    private final static int lineFeedOffset = offset164 + 15;
    /**
     * lineFeedOffset works out to 179, so a record is 180 bytes with its line feed as the last
     * byte.
     */
    private final static int recordLength = lineFeedOffset + 1;

    /**
     * Holds blob payloads from all 'B' packets since the last reset, in arrival order, because one
     * record may span several packets.
     */
    private ByteArrayOutputStream blobStream = new ByteArrayOutputStream();

    /**
     * These start as 0x20 (ASCII space) until a packet sets them; blobCode changes only on 'B'
     * packets and statusCode, subType and flags only on 'S' packets, so each keeps the value from
     * the last packet of its kind.
     */
    private byte messageType = 0x20;
    private byte subType = 0x20;
    private byte statusCode = 0x20;
    private byte blobCode = 0x20;
    private byte flags = 0x20;
    /**
     * Set by parseStatus from the XML error attribute and cleared by reset; errorCode is not
     * cleared by reset.
     */
    private boolean hasError = false;
    private int errorCode = 0;

    /**
     * Packet rate, which parseStatus can change from the error attribute.
     */
    private int rate = defaultRate;

    /**
     * analyzes header and calls routines to process blob telegrams and statuses
     * @param data binary bytes from UDP packet
     */
    public void parse(byte[] data) {
        // Header layout: byte 0 type, bytes 1-5 stream id, bytes 6-15 skipped, 16-25 route name,
        // 26-39 timestamp; data shorter than 40 bytes makes the relative get throw
        // BufferUnderflowException, which parse does not catch.
        ByteBuffer bb = ByteBuffer.wrap(data);
        // Cleared before decoding so that a blob packet or a failed status parse never leaves a
        // result from an earlier packet.
        statusRecord = null;
        trackSample = null;

        byte[] streamId = new byte[5];
        byte[] routeName = new byte[ROUTE_NAME_SIZE];
        byte[] timeStamp = new byte[14];

        messageType = bb.get(0);
        bb.position(1);

        bb.get(streamId);
        bb.position(16);

        bb.get(routeName);
        bb.position(26);

        bb.get(timeStamp);

        switch(messageType) {
            case 'B':
                try {
                    // A bad length only logs the error, and nothing from this packet is added to
                    // the stream.
                    readBlob(bb);
                } catch(IOException e) {
                    Log.e(tag, "error saving blob info: " + e.getMessage());
                    e.printStackTrace();
                }
                break;
            case 'S':
                readStatus(bb);
                break;
            // Other types update only messageType.
            default: break;
        }

    }

    /**
     * Reinitialize byte streams, error indicators and rate, if valid packet is received
     */
    public void reset() {
        blobStream = new ByteArrayOutputStream();
        // Clamps a zero or negative rate from setRate or parseStatus to 1; positive rates stay as
        // they are.
        if(rate < 1)
            rate = 1;
        hasError = false;
        Log.d(tag, "Parser object was reset");
    }

    public void setRate(int rate) {
        // No range check here; reset raises values below 1 to 1.
        this.rate = rate;
    }

    public int getRate() {
        return rate;
    }

    /**
     * Takes blob telegram information and stores it within byte stream.
     * @param bb byte buffer
     * @throws IOException thrown in case os stream write error
     */
    private void readBlob(ByteBuffer bb) throws IOException {
        // Blob layout: byte 40 blob code, bytes 41-44 length as ASCII digits with padding, payload
        // from byte 45; for example "  12" trims to 12 and 12 bytes are copied.
        blobCode = bb.get(40);
        bb.position(41);
        byte[] dm = new byte[4];
        bb.get(dm);
        String bs = new String(dm);
        int blobLength;
        try {
            blobLength = Integer.parseInt(bs.trim());
        } catch(NumberFormatException e) {
            throw new IOException("invalid blob length: " + bs, e);
        }
        bb.position(45);
        // The length must fit in what the packet still holds, so a short or corrupt packet is
        // rejected rather than read past its end.
        if(blobLength < 0 || blobLength > bb.remaining())
            throw new IOException("invalid blob length: " + blobLength);
        byte[] blob = new byte[blobLength];
        bb.get(blob);
        blobStream.write(blob);
    }

    private void readStatus(ByteBuffer bb) {
        // Status layout: byte 40 status code, 41 subtype, 196 flags, 197-200 length as ASCII
        // digits, XML text from byte 201; the packet must reach at least byte 200.
        statusCode = bb.get(40);
        subType = bb.get(41);
        flags = bb.get(196);
        bb.position(197);
        byte[] dm = new byte[4];
        bb.get(dm);
        String bs = new String(dm);
        bb.position(201);
        int dataLength;
        try {
            dataLength = Integer.parseInt(bs.trim());
        } catch(NumberFormatException e) {
            Log.e(tag, "caught NumberFormatException: " + e.getMessage());
            e.printStackTrace();
            return;
        }
        // A zero length skips XML parsing, so statusRecord and trackSample stay null for this
        // packet.
        if(dataLength == 0)
            return;
        if(dataLength < 0 || dataLength > bb.remaining()) {
            Log.e(tag, "invalid status data length: " + dataLength);
            return;
        }
        byte[] blob = new byte[dataLength];
        bb.get(blob);
        String sOut = new String(blob);

        try {
            // Each parser gets the same text on its own, so an XPath failure in one still lets the
            // other build its result.
            parseStatus(sOut);
        } catch (XPathExpressionException e) {
            Log.e(tag, "caught exception: " + e.getMessage());
            Log.e(tag, sOut);
            e.printStackTrace();
        }

        try {
            parseTrack(sOut);
        } catch (XPathExpressionException e) {
            Log.e(tag, "caught exception: " + e.getMessage());
            Log.e(tag, sOut);
            e.printStackTrace();
        }

    }

    /**
     * Returns NaN when the node is missing, the number when its text is numeric, and negative
     * infinity when it is present but not numeric; for example a missing slip gives NaN and slip
     * text "abc" gives negative infinity. Both count as non-finite for valuesFinite.
     */
    private Double readNumber(XPath xpath, Document document, String query) throws XPathExpressionException {

        XPathExpression expr = xpath.compile(query);
        Node infoNode = (Node) expr.evaluate(document, XPathConstants.NODE);
        if (infoNode == null) return Double.NaN;

        // The compiled expression is evaluated a second time, now as a number.
        Number numberInfo = (Number) expr.evaluate(document, XPathConstants.NUMBER);
        if (numberInfo != null && !Double.isNaN(numberInfo.doubleValue()))
            return numberInfo.doubleValue();
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Returns null only when the node is missing; a node that is present but empty gives an empty
     * string, so callers can tell the two apart.
     */
    private String readString(XPath xpath, Document document, String query) throws XPathExpressionException {

        XPathExpression expr = xpath.compile(query);
        Node infoNode = (Node) expr.evaluate(document, XPathConstants.NODE);
        if (infoNode == null) return null;

        return (String) expr.evaluate(document);
    }

    private void parseStatus(String sdata) throws XPathExpressionException {
        StringReader sr = new StringReader(sdata);
        InputSource is = new InputSource(sr);
        XPath xpath = XPathFactory.newInstance().newXPath();
        StatusRecord sRecord = new StatusRecord();
        Document document = (Document) xpath.evaluate("/", is, XPathConstants.NODE);

        // A missing attribute evaluates to an empty string, which leaves errorCode and rate as
        // they were.
        String errCode = (String) xpath.evaluate("/livestream/error/@value", document);

        if(errCode != null && !errCode.equals("")) {
            hasError = true;
            try {
                int errorInt = Integer.parseInt(errCode.trim());
                // A negative value both sets the error and sets the rate to its magnitude, for
                // example "-5" gives errorCode -5 and rate 5. Zero or a positive value clears the
                // error and leaves the rate alone.
                if(errorInt < 0) {
                    rate = -errorInt;
                    errorCode = errorInt;
                } else {
                    errorCode = 0;
                    hasError = false;
                }
            } catch (NumberFormatException e) {
                // Text that is not a number clears the error and sets the rate to 3.
                rate = 3;
                errorCode = 0;
                hasError = false;
            }


        } else hasError = false;

        // String evaluation turns missing nodes into empty strings, so these setters never receive
        // null from the lookup.
        sRecord.setTimestamp((String)xpath.evaluate("/livestream/data/@time", document));
        sRecord.setManufacturer((String)xpath.evaluate("/livestream/data/equipment/@manufacturer", document));
        sRecord.setModel((String)xpath.evaluate("/livestream/data/equipment/@model", document));
        sRecord.setVersion((String)xpath.evaluate("/livestream/data/equipment/@version", document));
        sRecord.setType((String)xpath.evaluate("/livestream/data/@type", document));

        // A missing number evaluates to NaN, and intValue turns NaN into 0, so a missing axle or
        // packet number is stored as 0.
        sRecord.setAxle( ((Number)xpath.evaluate("/livestream/data/@axle", document, XPathConstants.NUMBER)).intValue());
        sRecord.setPacketNo( ((Number)xpath.evaluate("/livestream/data/@no", document, XPathConstants.NUMBER)).intValue());


        sRecord.setPedalForce((String)xpath.evaluate("/livestream/data/pedalforce", document));
        sRecord.setPressurePz((String)xpath.evaluate("/livestream/data/pressure_pz", document));
        sRecord.setPressurePm((String)xpath.evaluate("/livestream/data/pressure_pm", document));
        sRecord.setAxleWeight((String)xpath.evaluate("/livestream/data/axle_weight", document));

        sRecord.setLeftBrakeForce((String)xpath.evaluate("/livestream/data/left/brakeforce", document));
        sRecord.setRightBrakeForce((String)xpath.evaluate("/livestream/data/right/brakeforce", document));
        sRecord.setLeftSpeed((String)xpath.evaluate("/livestream/data/left/speed", document));
        sRecord.setRightSpeed((String)xpath.evaluate("/livestream/data/right/speed", document));
        sRecord.setLeftSlip((String)xpath.evaluate("/livestream/data/left/slip", document));
        sRecord.setRightSlip((String)xpath.evaluate("/livestream/data/right/slip", document));
        sRecord.setLeftWheelWeight((String)xpath.evaluate("/livestream/data/left/wheel_weight", document));
        sRecord.setRightWheelWeight((String)xpath.evaluate("/livestream/data/right/wheel_weight", document));

        sRecord.setPressurePz2(((String)xpath.evaluate("/livestream/data/pressure_pz2", document)));
        sRecord.setPressurePz3(((String)xpath.evaluate("/livestream/data/pressure_pz3", document)));
        sRecord.setPressurePz4(((String)xpath.evaluate("/livestream/data/pressure_pz4", document)));
        sRecord.setPressurePz5(((String)xpath.evaluate("/livestream/data/pressure_pz5", document)));

        sRecord.setPressurePz6((String)xpath.evaluate("/livestream/data/pressure_pz6", document));
        sRecord.setPressurePz7((String)xpath.evaluate("/livestream/data/pressure_pz7", document));
        sRecord.setPressurePz8((String)xpath.evaluate("/livestream/data/pressure_pz8", document));
        sRecord.setPressurePz9((String)xpath.evaluate("/livestream/data/pressure_pz9", document));
        // Assigned only after every lookup succeeds, so an exception part way through leaves
        // statusRecord null.
        statusRecord = sRecord;
    }


    private void parseTrack(String sdata) throws XPathExpressionException {
        StringReader sr = new StringReader(sdata);
        InputSource is = new InputSource(sr);
        XPath xPath = XPathFactory.newInstance().newXPath();
        TrackSample sample = new TrackSample();
        // The timestamp is when this packet was parsed on the device; the device time text goes
        // through setDateText.
        sample.createdAt = new Date();
        Document document = (Document) xPath.evaluate("/", is, XPathConstants.NODE);

        if(document != null) {
            sample.livestreamVersion = readString(xPath, document, "/livestream/@version");
            sample.livestreamVersionNumber = readNumber(xPath, document, "/livestream/@version");
            sample.errorText = readString(xPath, document, "/livestream/error/@value");
            sample.errorValue = readNumber(xPath, document, "/livestream/error/@value");
            sample.setDateText(readString(xPath, document, "/livestream/data/@time"));
            sample.type = readString(xPath, document, "/livestream/data/@type");
            // The type is matched without regard to case; a missing or unknown type gives
            // INCORRECT, which makes the sample invalid.
            if(sample.type == null)
                sample.mode = TrackSample.BrakeMode.INCORRECT;
            else if(sample.type.compareToIgnoreCase("BRAKE") == 0)
                sample.mode = TrackSample.BrakeMode.BRAKE;
            else if(sample.type.compareToIgnoreCase("BRAKE_PLATE") == 0)
                sample.mode = TrackSample.BrakeMode.BRAKE_PLATE;
            else
                sample.mode = TrackSample.BrakeMode.INCORRECT;
            // intValue turns NaN into 0 and negative infinity into Integer.MIN_VALUE, so a missing
            // axle passes the range check in valid while non-numeric text fails it; packetNo
            // behaves the same way through longValue.
            sample.axle = readNumber(xPath, document, "/livestream/data/@axle").intValue();
            sample.packetNo = readNumber(xPath, document, "/livestream/data/@no").longValue();
            sample.manufacturer = readString(xPath, document, "/livestream/data/equipment/@manufacturer");
            sample.model = readString(xPath, document, "/livestream/data/equipment/@model");
            sample.version = readString(xPath, document, "/livestream/data/equipment/@version");

            sample.left.brakeForce = readNumber(xPath, document, "/livestream/data/left/brakeforce");
            sample.left.slip = readNumber(xPath, document, "/livestream/data/left/slip");
            sample.left.speed = readNumber(xPath, document, "/livestream/data/left/speed");
            sample.left.wheelWeight = readNumber(xPath, document, "/livestream/data/left/wheel_weight");

            sample.right.brakeForce = readNumber(xPath, document, "/livestream/data/right/brakeforce");
            sample.right.slip = readNumber(xPath, document, "/livestream/data/right/slip");
            sample.right.speed = readNumber(xPath, document, "/livestream/data/right/speed");
            sample.right.wheelWeight = readNumber(xPath, document, "/livestream/data/right/wheel_weight");

            sample.axleWeight = readNumber(xPath, document, "/livestream/data/axle_weight");
            sample.pedalForce = readNumber(xPath, document, "/livestream/data/pedalforce");
            sample.pressurePm = readNumber(xPath, document, "/livestream/data/pressure_pm");
            sample.pressurePz = readNumber(xPath, document, "/livestream/data/pressure_pz");
            sample.pressurePz2 = readNumber(xPath, document, "/livestream/data/pressure_pz2");
            sample.pressurePz3 = readNumber(xPath, document, "/livestream/data/pressure_pz3");
            sample.pressurePz4 = readNumber(xPath, document, "/livestream/data/pressure_pz4");
            sample.pressurePz5 = readNumber(xPath, document, "/livestream/data/pressure_pz5");
            sample.pressurePz6 = readNumber(xPath, document, "/livestream/data/pressure_pz6");
            sample.pressurePz7 = readNumber(xPath, document, "/livestream/data/pressure_pz7");
            sample.pressurePz8 = readNumber(xPath, document, "/livestream/data/pressure_pz8");
            sample.pressurePz9 = readNumber(xPath, document, "/livestream/data/pressure_pz9");

            // Covers only the six per-wheel brake force, slip and speed values; weights and
            // pressures may be NaN or infinite in a sample that still counts as finite.
            sample.valuesFinite = Double.isFinite(sample.left.brakeForce) && Double.isFinite(sample.right.brakeForce)
                    && Double.isFinite(sample.left.slip) && Double.isFinite(sample.right.slip)
                    && Double.isFinite(sample.left.speed) && Double.isFinite(sample.right.speed);

            // Valid needs axle 0 to 2, a known mode, a non-negative packet number and the version
            // and equipment strings present.
            sample.valid = !(sample.axle < 0 || sample.axle > 2 || sample.livestreamVersion == null || sample.mode == TrackSample.BrakeMode.INCORRECT || sample.packetNo < 0
                    || sample.manufacturer == null || sample.model == null || sample.version == null);

            sample.parsed = true;
        } else sample.parsed = false;

        trackSample = sample;
    }

    public boolean hasError() { return hasError; }

    public int getErrorCode() { return errorCode; }

    public byte getFlags() { return flags; }

    /**
     * Reads the built-up blob bytes without consuming them, so calling it twice before reset
     * returns the same telegrams again.
     */
    public ArrayList getTelegrams() {
        final String ASAHEAD = "LIVESTREAM";
        final int HEAD_OFFSET = 37;
        final int CODE_OFFSET = 11;
        final int CODE_LENGTH = 10;
        final int telegramLength = recordLength;

        byte[] cp = ASAHEAD.getBytes();
        byte[] streamData = blobStream.toByteArray();
        ArrayList codes = new ArrayList();
        ArrayList telegrams = new ArrayList();
        int initial = 0;
        // Runs only while a full 180-byte record fits from the current position; any shorter tail
        // is left unread.
        while (initial + telegramLength <= streamData.length) {
            byte[] check = new byte[cp.length];
            System.arraycopy(streamData, initial, check, 0, cp.length);
            byte bcf = streamData[initial + HEAD_OFFSET];
            // A record counts only when it starts with "LIVESTREAM" and byte 37, the type field,
            // is '9'; other records are stepped over by the same length.
            if(Arrays.equals(cp, check) && bcf == '9') {
                byte[] name = new byte[CODE_LENGTH];
                System.arraycopy(streamData, initial + CODE_OFFSET, name, 0, CODE_LENGTH);
                String code;
                try {
                    // The code bytes are decoded as Windows-1252, which standard Java runtimes
                    // include, so the failure branch treats a missing charset as impossible.
                    code = new String(name, "Windows-1252");
                } catch (UnsupportedEncodingException e) {
                    throw new AssertionError("Windows-1252 not supported");
                }
                codes.add(code);
                telegrams.add(Telegram.parse(streamData, initial));
            }
            // records end with a line feed, otherwise one extra separator byte is skipped
            int is = initial + lineFeedOffset;
            // The loop condition keeps this index below the stream length. Example: two 180-byte
            // records each ending in a line feed give starts 0 and 180, then stop at 360; without
            // line feeds the second record is read from 181 and needs 361 bytes.
            if(is < streamData.length && streamData[is] == '\n')
                initial += telegramLength;
            else
                initial += telegramLength + 1;
        }
        return telegrams;
    }

    public byte getMessageType() { return messageType; }

    public byte getStatusCode() { return statusCode; }

    public StatusRecord getStatusRecord() { return statusRecord; }

    public TrackSample getTrackSample() { return trackSample; }

    public byte getSubType() { return subType; }

    public byte getBlobCode() { return blobCode; }
}
