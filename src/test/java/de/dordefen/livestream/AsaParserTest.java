/*
 * Feeds AsaParser hand-built byte records and checks what it reports. The cases are a DLOC list
 * assembled from blob chunks, a livestream XML message turned into a status record and a track
 * sample, device error values, and records whose length fields are unreadable. The helpers build
 * the three layouts the tests use: 180-byte DLOC records, S status records and B blob chunks, each
 * padded with spaces.
 */
package de.dordefen.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsaParserTest {

    /** A record of the DLOC list: fields at the offsets of the blob's 180-byte records. */
    static byte[] dlocRecord(String service, String name, String id, String type, String servInfo, boolean lineFeed) {
        // Space padding lets Telegram.parse trim unset fields to ""; byte 179 holds the optional
        // linefeed.
        byte[] r = new byte[180];
        Arrays.fill(r, (byte) ' ');
        put(r, 0, service);
        put(r, 11, name);
        put(r, 22, id);
        put(r, 37, type);
        put(r, 43, "WERKSTATT");
        put(r, 58, "Bremse");
        put(r, 73, servInfo);
        put(r, 154, "02.00");
        put(r, 164, "Rollenbremse");
        if (lineFeed) {
            r[179] = '\n';
        }
        return r;
    }

    /**
     * Copies the text without any bounds handling, so text running past the array end throws, and
     * it never clears what lies after the text.
     */
    static void put(byte[] record, int offset, String text) {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, record, offset, b.length);
    }

    /**
     * Lays out the same 201-byte head that AsaWriter builds, plus a flag byte at 196; an empty
     * payload gives the length "0000" and a record of exactly 201 bytes.
     */
    static byte[] statusRecord(char operation, char reference, char flag, String payload) {
        byte[] p = payload.getBytes(StandardCharsets.ISO_8859_1);
        byte[] r = new byte[201 + p.length];
        Arrays.fill(r, 0, 201, (byte) ' ');
        r[0] = 'S';
        r[40] = (byte) operation;
        r[41] = (byte) reference;
        r[196] = (byte) flag;
        put(r, 197, String.format("%04d", p.length));
        System.arraycopy(p, 0, r, 201, p.length);
        return r;
    }

    /**
     * A 45-byte head holds B, the chunk code at 40 and a four-digit length at 41; a 300-byte chunk
     * gives "0300" and 345 bytes in all.
     */
    static byte[] blobRecord(char code, byte[] chunk) {
        byte[] r = new byte[45 + chunk.length];
        Arrays.fill(r, 0, 45, (byte) ' ');
        r[0] = 'B';
        r[40] = (byte) code;
        put(r, 41, String.format("%04d", chunk.length));
        System.arraycopy(chunk, 0, r, 45, chunk.length);
        return r;
    }

    @Test
    public void blobChunksGiveTheLivestreamDlocs() throws Exception {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(dlocRecord("LIVESTREAM", "Rolle 1", "BB-ALS-BOX", "92", "01.2;Examplo;BB-ALS-BOX;3.4.1;ROLLERBRAKE;25", true));
        blob.write(dlocRecord("DIAGNOSIS", "Diagnose", "DIAG-1", "92", "", true));
        // This record lacks its linefeed and a single extra space follows it, so the fourth record
        // starts at byte 541 instead of 540; the test expects it to be found anyway.
        blob.write(dlocRecord("LIVESTREAM", "Alt", "OLD-1", "91", "", false));
        blob.write(' ');
        blob.write(dlocRecord("LIVESTREAM", "Platte", "PLATE-2", "92", "01.2;Examplo;PB;1.0;PLATEBRAKE4;10", true));
        byte[] all = blob.toByteArray();

        AsaParser parser = new AsaParser();
        // The chunks come after a parsed Q status record and a reset; the assertions cover only
        // what the chunks yield.
        parser.parse(statusRecord('Q', 'V', 'F', ""));
        parser.reset();
        // Byte 300 falls inside the second record (bytes 180 to 359), so that record is split
        // across the N chunk and the E chunk.
        parser.parse(blobRecord('N', Arrays.copyOfRange(all, 0, 300)));
        parser.parse(blobRecord('E', Arrays.copyOfRange(all, 300, all.length)));
        assertEquals('E', parser.getBlobCode());

        ArrayList dlocs = parser.getTelegrams();
        // Three of the four records remain: the DIAGNOSIS entry is left out, while the
        // incompatible LIVESTREAM entry stays.
        assertEquals(3, dlocs.size());
        Telegram roller = (Telegram) dlocs.get(0);
        assertEquals("Rolle 1", roller.name);
        assertEquals("BB-ALS-BOX", roller.targetId);
        assertTrue(roller.isCompatible && roller.hasValidFields);
        assertEquals("01.2", roller.guidelineVersion);
        assertEquals("ROLLERBRAKE", roller.service);
        assertEquals("25", roller.maxRate);
        assertEquals("02.00", roller.protocolVersion);
        assertEquals("Rollenbremse", roller.description);
        Telegram old = (Telegram) dlocs.get(1);
        // Type 91 and an empty ServInfo give false for isCompatible and hasValidFields and leave
        // the six parts at "".
        assertFalse(old.isCompatible || old.hasValidFields);
        assertEquals("", old.manufacturer);
        assertEquals("PLATE-2", ((Telegram) dlocs.get(2)).targetId);
    }

    @Test
    public void livestreamDataFillsRecordAndSample() {
        AsaParser parser = new AsaParser();
        parser.parse(statusRecord('U', 'L', ' ', "<livestream version=\"1.2\"><data time=\"2026-12-16T10:00:00.000\" type=\"BRAKE\" axle=\"2\" no=\"7\">"
                + "<equipment manufacturer=\"Examplo\" model=\"BB-ALS-BOX\" version=\"3.4.1\"/>"
                + "<left><brakeforce>1200</brakeforce><speed>5.1</speed><slip>2.25</slip><wheel_weight>400</wheel_weight></left>"
                + "<right><brakeforce>1100</brakeforce><speed>5.0</speed><slip>2.5</slip><wheel_weight>410</wheel_weight></right>"
                + "<pressure_pm>6.5</pressure_pm></data></livestream>"));
        assertEquals('U', parser.getStatusCode());
        assertEquals('L', parser.getSubType());
        assertFalse(parser.hasError());
        StatusRecord record = parser.getStatusRecord();
        assertEquals(7, record.getPacketNo());
        assertEquals("1200", record.getLeftBrakeForce());
        assertEquals("6.5", record.getPressurePm());
        TrackSample sample = parser.getTrackSample();
        assertEquals(7, sample.packetNo);
        assertEquals(TrackSample.BrakeMode.BRAKE, sample.mode);
        assertEquals(2.25, sample.left.slip, 0);
        assertEquals(410, sample.right.wheelWeight, 0);
        // The XML has no pressure_pz element, and the sample reports NaN for it.
        assertTrue(Double.isNaN(sample.pressurePz));
        assertTrue(sample.valid && sample.valuesFinite);
    }

    @Test
    public void deviceErrorSetsTheRateAndAPositiveOneDoesNot() {
        AsaParser parser = new AsaParser();
        parser.parse(statusRecord('U', 'L', ' ', "<livestream version=\"1.2\"><error value=\"-25\"/></livestream>"));
        assertTrue(parser.hasError());
        // For a value of -25 the rate reads 25, while the error code keeps the sign.
        assertEquals(25, parser.getRate());
        assertEquals(-25, parser.getErrorCode());
        parser.parse(statusRecord('U', 'L', ' ', "<livestream version=\"1.2\"><error value=\"4\"/></livestream>"));
        assertFalse(parser.hasError());
        // A positive value clears the error but leaves the rate from the earlier error.
        assertEquals(25, parser.getRate());
    }

    @Test
    public void unreadableLengthsLeaveNoRecord() {
        AsaParser parser = new AsaParser();
        byte[] status = statusRecord('U', 'L', ' ', "<livestream/>");
        // Non-digits in the length field must leave no status record at all.
        put(status, 197, "xx12");
        parser.parse(status);
        assertNull(parser.getStatusRecord());
        byte[] badChunk = blobRecord('N', "efgh".getBytes(StandardCharsets.ISO_8859_1));
        // The chunk claims 99 bytes but carries 4; the following E chunk, which holds one whole
        // record, must still give exactly one DLOC.
        put(badChunk, 41, "0099");
        parser.parse(badChunk);
        parser.parse(blobRecord('E', dlocRecord("LIVESTREAM", "Rolle 1", "BB-ALS-BOX", "92", "", true)));
        assertEquals(1, parser.getTelegrams().size());
    }
}
